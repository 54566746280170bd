-- Stand-in for the ERP's central PostgreSQL database (the ERP itself can't be had): only the
-- tables, columns, view and settings that the app's SQL names. No rows; tests put in their own.
-- Load into an empty database: psql -d DATABASE -f stubs/central.sql

-- The reports send their dates as dd/MM/yyyy text, so the dates are read day first. The JDBC
-- driver asks for DateStyle ISO on every connection, which keeps the server's order: the order
-- is set on the server, as initdb does for a day-first locale.
ALTER SYSTEM SET DateStyle = 'ISO, DMY';
SELECT pg_reload_conf();

CREATE TABLE cidade (
    id_cidade bigint PRIMARY KEY,
    descricao varchar NOT NULL,
    sigla_estado char(2) NOT NULL,
    inativo boolean NOT NULL DEFAULT FALSE
);

CREATE TABLE prod_unidade (
    id_prod_unidade bigint PRIMARY KEY,
    descricao varchar NOT NULL,
    numero_casas_decimais integer NOT NULL
);

CREATE TABLE produto (
    id_produto bigint PRIMARY KEY,
    produto_codigo varchar NOT NULL,
    descricao varchar NOT NULL,
    id_prod_unidade bigint NOT NULL REFERENCES prod_unidade,
    perc_desconto numeric NOT NULL DEFAULT 0,
    possui_acrescimo_padrao boolean NOT NULL DEFAULT FALSE,
    qtd_estoque numeric NOT NULL DEFAULT 0,
    preco_venda numeric NOT NULL,
    preco_custo numeric NOT NULL DEFAULT 0,
    cod_ncm varchar,
    aliquota_icms numeric,
    perc_red_bc_icms numeric,
    aliquota_st_icms numeric,
    perc_red_bc_st_icms numeric,
    mva_st_icms numeric,
    sit_trib_icms_simples varchar,
    inativo boolean NOT NULL DEFAULT FALSE
);

-- Fiscal defaults for products whose own fields are NULL.
CREATE TABLE config_fiscal (
    aliquota_icms numeric,
    perc_red_bc_icms numeric,
    aliquota_st_icms numeric,
    perc_red_bc_st_icms numeric,
    mva_st_icms numeric,
    sit_trib_icms_simples varchar
);

-- One row per change of a product; the app syncs the ones after its last id.
CREATE TABLE produto_movimentacao (
    id_produto_movimentacao bigserial PRIMARY KEY,
    id_produto bigint NOT NULL,
    operacao char(1) NOT NULL
);

CREATE TABLE tabela_preco_produto (
    id_produto bigint NOT NULL,
    id_tabela_preco bigint NOT NULL,
    preco_venda numeric(15,2) NOT NULL
);

CREATE TABLE cliente (
    id_cliente bigint PRIMARY KEY,
    cliente_codigo varchar NOT NULL UNIQUE,
    nome varchar NOT NULL,
    fone varchar[],
    logradouro varchar,
    numero varchar,
    complemento varchar,
    bairro varchar,
    cep varchar,
    ponto_referencia varchar,
    email varchar,
    site varchar,
    razao_social varchar,
    cnpj varchar,
    insc_estadual varchar,
    cpf varchar,
    rg varchar,
    data_nascimento date,
    pessoa_fisica boolean NOT NULL DEFAULT FALSE,
    apelido varchar,
    id_cidade bigint NOT NULL REFERENCES cidade,
    id_tabela_preco bigint,
    inativo boolean NOT NULL DEFAULT FALSE
);

CREATE TABLE cliente_movimentacao (
    id_cliente_movimentacao bigserial PRIMARY KEY,
    id_cliente bigint NOT NULL,
    operacao char(1) NOT NULL
);

CREATE TABLE usuario (
    id_usuario bigint PRIMARY KEY,
    login_usuario varchar NOT NULL UNIQUE,
    senha varchar NOT NULL,
    perfil varchar NOT NULL,
    nome varchar NOT NULL,
    inativo boolean NOT NULL DEFAULT FALSE
);

CREATE TABLE transportadora (
    id_transportadora bigint PRIMARY KEY,
    razao_social varchar,
    cpf_cnpj varchar,
    insc_estadual varchar,
    logradouro varchar,
    numero varchar,
    complemento varchar,
    id_cidade bigint NOT NULL REFERENCES cidade
);

-- The carrier that the notes name.
CREATE TABLE nfe_config (
    id_transportadora bigint REFERENCES transportadora
);

CREATE TABLE natureza_operacao (
    id_natureza_operacao bigint PRIMARY KEY,
    descricao varchar NOT NULL,
    cfop integer NOT NULL
);

-- tipo 1: normal operation; tipo 2: tax substitution.
CREATE TABLE config_cfop (
    id_natureza_operacao bigint NOT NULL REFERENCES natureza_operacao,
    tipo integer NOT NULL
);

CREATE TABLE config_negociacao (
    confirma_usuario boolean NOT NULL DEFAULT FALSE
);

-- Registered devices (ANDROID_ID as serial).
CREATE TABLE pc_users (
    serial varchar NOT NULL,
    nome_estacao varchar
);

-- Sales received from the devices.
CREATE TABLE negociacao (
    id_negociacao bigserial PRIMARY KEY,
    codigo_negociacao bigserial,
    senha_atendimento serial,
    data timestamp NOT NULL,
    id_cliente bigint,
    id_usuario bigint,
    desconto_percentual numeric NOT NULL DEFAULT 0,
    valor_entrada numeric NOT NULL DEFAULT 0,
    valor_total numeric,
    forma_pagamento varchar NOT NULL,
    condicao_pagamento varchar,
    obs varchar,
    serial varchar
);

CREATE TABLE negociacao_item_vendido (
    id_negociacao_item_vendido bigserial PRIMARY KEY,
    id_negociacao bigint NOT NULL REFERENCES negociacao,
    venda boolean NOT NULL,
    id_produto bigint NOT NULL,
    qtd numeric NOT NULL,
    preco_bruto_unitario numeric NOT NULL,
    desconto_percentual numeric NOT NULL,
    valor_acrescimo_padrao numeric NOT NULL DEFAULT 0,
    preco_custo_produto numeric,
    outros_custos_produto numeric,
    preco_venda_produto numeric,
    comissao_produto numeric,
    numero_item integer
);

CREATE TABLE negociacao_item_devolvido (
    id_negociacao_item_devolvido bigserial PRIMARY KEY,
    id_negociacao bigint NOT NULL REFERENCES negociacao,
    venda boolean NOT NULL,
    id_produto bigint NOT NULL,
    qtd numeric NOT NULL,
    preco_liquido_unitario numeric NOT NULL,
    comissao_produto numeric,
    preco_custo_produto numeric,
    outros_custos_produto numeric,
    preco_venda_produto numeric
);

-- Cash entries (entrada_ou_saida: TRUE in, FALSE out); a NULL station is the single cash desk.
CREATE TABLE pc_lancamentos (
    id_pc_lancamento bigserial PRIMARY KEY,
    data_emissao date NOT NULL,
    id_caixa_estacao integer,
    nome_estacao varchar,
    forma_pagamento varchar NOT NULL,
    entrada_ou_saida boolean NOT NULL,
    valor numeric NOT NULL
);

CREATE VIEW vw_pc_lancamentos AS
    SELECT id_caixa_estacao, nome_estacao, data_emissao, forma_pagamento, entrada_ou_saida, valor
    FROM pc_lancamentos;
