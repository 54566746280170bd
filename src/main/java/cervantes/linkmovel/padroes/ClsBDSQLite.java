/*
 * Owns the app's local SQLite database linkmovel.db through one shared instance. Carregar must be
 * called with a Context before GetDB, which otherwise returns null; it opens the database through
 * the nested helper, which creates or upgrades it when needed. The helper's onCreate builds the
 * settings table read and written by ClsBDPostgreSQL and local tables for cities, units, products,
 * customers, users, sales with their items and installments, carriers, operation natures and
 * product price tables. onUpgrade rebuilds every table from scratch.
 */
package cervantes.linkmovel.padroes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClsBDSQLite
{	
	private static ClsBDSQLite _instancia = null;
    private SQLiteDatabase _db;  
    /**
     * Raising this number makes existing installs run onUpgrade, which drops every table with its
     * data.
     */
    private static final int DB_VERSION = 2;  
    private static final String DB_NAME = "linkmovel.db";  
    
    /**
     * Private, so the single instance only comes from GetInstancia.
     */
    private ClsBDSQLite()
    {
    	
    }
    
	/**
	 * getWritableDatabase creates the file and runs onCreate on first use, or onUpgrade when the
	 * stored version is lower than DB_VERSION; each call builds a new helper and replaces _db.
	 */
	public void Carregar(Context pContext) 
	{
		DatabaseHelper helper = new DatabaseHelper(pContext);
        _db = helper.getWritableDatabase();
	}
	
	public SQLiteDatabase GetDB()
	{
		return _db;
	} 
    
    public static ClsBDSQLite GetInstancia() 
    {
    	if (_instancia == null)
    		_instancia = new ClsBDSQLite();
    	
		return _instancia;
	}
    
    private static class DatabaseHelper extends SQLiteOpenHelper {  
    	  
        DatabaseHelper(Context context) {  
            super(context, DB_NAME, null, DB_VERSION);  
        }  
          
        @Override  
        public void onCreate(SQLiteDatabase db) 
        {
        	// Settings table with no key, meant to hold one row; porta, both hosts, database and
        	// user have no default, so an insert must give them non-null values or fail. SQLite
        	// stores the BOOLEAN columns as integers.
        	db.execSQL("CREATE TABLE config_postgresql(" + 
        			"porta CHARACTER VARYING NOT NULL, " +
        			"local_interno CHARACTER VARYING NOT NULL, " +
        			"local_externo CHARACTER VARYING NOT NULL, " +
        			"database CHARACTER VARYING NOT NULL, " +
        			"user CHARACTER VARYING NOT NULL, " +  
        			"password CHARACTER VARYING NOT NULL DEFAULT 'CHANGE_ME', " +      
        			"busca_equal BOOLEAN NOT NULL DEFAULT FALSE, " +        			
        			"confirma_usuario BOOLEAN NOT NULL DEFAULT FALSE, " +
        			"transmissao_automatica BOOLEAN NOT NULL DEFAULT TRUE, " +
        			"placa_veiculo CHARACTER VARYING, " +    
        			"id_produto_movimentacao BIGINT, "+
        			"id_cliente_movimentacao BIGINT, "+
        			"layout_print_nt INTEGER NOT NULL DEFAULT 0, " +
        			"desconto_item_vendido BOOLEAN NOT NULL DEFAULT TRUE, " +
        			"pesquisa_produto_live BOOLEAN NOT NULL DEFAULT FALSE " +          			
        			");"); 	        	       			
        	
        	  db.execSQL("CREATE TABLE cidade ( " +
        	  			"id_cidade bigint NOT NULL PRIMARY KEY, " +
        			  	"descricao character varying NOT NULL, " +
        			  	"sigla_estado character(2) NOT NULL " +
        				");");
        	
        	  db.execSQL("CREATE TABLE prod_unidade (" +
        	  			"id_prod_unidade bigint NOT NULL PRIMARY KEY, " +
        	  			"descricao character varying NOT NULL, " +
        	  			"numero_casas_decimais integer NOT NULL" + 
        				");");
        	  
	        	// In SQLite only a column declared exactly INTEGER PRIMARY KEY gets automatic ids,
	        	// so id_produto, typed BIGSERIAL, must be supplied on every insert.
	        	db.execSQL("CREATE TABLE produto( " +
        			  "id_produto BIGSERIAL NOT NULL PRIMARY KEY," +
        			  "produto_codigo CHARACTER VARYING NOT NULL," +
        			  "descricao CHARACTER VARYING NOT NULL," +
        			  "id_prod_unidade BIGINT NOT NULL," +
        			  "perc_desconto decimal NOT NULL," +
        			  "possui_acrescimo BOOLEAN NOT NULL," +
        			  "qtd_estoque DECIMAL NOT NULL, " +
        			  "aliquota_icms DECIMAL, " +
        			  "perc_red_bc_icms DECIMAL, " +
        			  "aliquota_st_icms DECIMAL, " +
        			  "perc_red_bc_st_icms DECIMAL, " +
        			  "mva_st_icms DECIMAL, " +
        			  "sit_trib_icms_simples CHARACTER VARYING, " +
        			  "ncm CHARACTER VARYING, " +
        			  "preco_venda DECIMAL NOT NULL, " +
        			  "preco_custo DECIMAL NOT NULL " +
        			");");
        	
	        	// The unique constraint on cliente_codigo makes inserting a second customer with
	        	// the same code fail.
	        	db.execSQL("CREATE TABLE cliente ( " +
  			    			"id_cliente bigint NOT NULL PRIMARY KEY, " +
  			    			"cliente_codigo character varying NOT NULL, " +
				    	  	"nome character varying NOT NULL, " +
				    	  	"fone character varying, " +
				    	  	"logradouro character varying(60), " +
				    	  	"numero character varying(60), " +
				    	  	"complemento character varying(60), " +
				    	  	"bairro character varying(60), " +
				    	  	"cep character varying, " +
				    	  	"ponto_referencia character varying, " +
				    	  	"email character varying, " +
				    	  	"site character varying, " +
				    	  	"razao_social character varying, " +
				    	  	"cnpj character varying, " +
				    	  	"insc_estadual character varying, " +
				    	  	"cpf character varying, " +
				    	  	"rg character varying, " +
				    	  	"data_nascimento date, " +
				    	  	"pessoa_fisica boolean NOT NULL, " +
				    	  	"apelido character varying, " +
				    	  	"cidade character varying, " +
				    	  	"sigla_estado character varying, " +
				    	  	"id_tabela_preco BIGINT NOT NULL DEFAULT 0, " +
							"CONSTRAINT cliente_cliente_codigo_key UNIQUE (cliente_codigo) " +
				    	  	");"); 
	        	
        		// login_usuario is unique and perfil must be Administrador or Vendedor; other
        		// values are rejected on insert or update.
        		db.execSQL("CREATE TABLE usuario(" +
						  "id_usuario bigint NOT NULL PRIMARY KEY," +
						  "login_usuario character varying NOT NULL UNIQUE," +
						  "senha character varying NOT NULL," +
						  "perfil character varying NOT NULL CHECK (perfil IN('Administrador', 'Vendedor'))," +
						  "nome character varying NOT NULL" +
						  ");");
	        	
				// AUTOINCREMENT gives each sale a new local id that is never reused after
				// deletion. The CHECKs reject a negative discount and any payment form other than
				// the three listed; the REFERENCES clauses are enforced only when foreign key
				// support is switched on for the connection.
				db.execSQL("CREATE TABLE negociacao(" +
						  "id_negociacao_local INTEGER PRIMARY KEY AUTOINCREMENT," +
						  "data DATETIME NOT NULL," +
						  "id_cliente bigint REFERENCES cliente(id_cliente) ON UPDATE RESTRICT ON DELETE RESTRICT," +
						  "desconto_percentual DECIMAL NOT NULL CHECK (desconto_percentual >= 0)," +
						  "valor_entrada DECIMAL NOT NULL," +
						  "id_usuario bigint REFERENCES usuario(id_usuario) ON UPDATE RESTRICT ON DELETE RESTRICT," +
						  "valor_total_venda DECIMAL NOT NULL," +
						  "id_negociacao_transmitida BIGINT," +
						  "codigo_negociacao_transmitida BIGINT," +
						  "data_hora_transmissao DATETIME," +
						  "condicao_pagamento CHARACTER VARYING," +
						  "forma_pagamento character varying NOT NULL CHECK (forma_pagamento IN('Boleto', 'Nota_Promissoria', 'Outros'))," +
						  "obs CHARACTER VARYING," +
						  "nro_nt_impressa BIGINT NOT NULL" +
						");");
		        
		        // ON DELETE CASCADE removes a sale's items along with the sale, when foreign key
		        // enforcement is on.
		        db.execSQL("CREATE TABLE negociacao_item_vendido(" +
						  "id_negociacao_item_vendido_local INTEGER PRIMARY KEY AUTOINCREMENT," +
						  "id_negociacao_local INTEGER NOT NULL REFERENCES negociacao(id_negociacao_local) ON UPDATE CASCADE ON DELETE CASCADE," +
						  "id_produto BIGINT NOT NULL REFERENCES produto(id_produto) ON UPDATE RESTRICT ON DELETE RESTRICT," +
						  "qtd DECIMAL NOT NULL," +
						  "qtd_devolvido DECIMAL NOT NULL," +
						  "preco_bruto_unitario DECIMAL NOT NULL," +
						  "desconto_percentual DECIMAL NOT NULL," +
						  "valor_acrescimo_padrao DECIMAL" +
						");");
		        
		        // As with produto, the bigserial key is not filled in by SQLite and must be given;
		        // SQLite does not enforce the numeric(15,2) precision.
		        db.execSQL("CREATE TABLE negociacao_parcela(" +						      
						  "id_negociacao_parcela_local bigserial NOT NULL PRIMARY KEY," +
						  "id_negociacao_local bigint NOT NULL REFERENCES negociacao(id_negociacao_local) ON UPDATE CASCADE ON DELETE CASCADE," +
						  "data_vencimento date NOT NULL," +
						  "forma_pagamento character varying NOT NULL CHECK (forma_pagamento IN('Boleto', 'Nota_Promissoria', 'Outros'))," +
						  "valor numeric(15,2) NOT NULL," +
						  "id_negociacao_parcela_transmitida bigint" +
						");");
		        
		        // No key or constraints, so any number of rows, including duplicates, can be
		        // stored.
		        db.execSQL("CREATE TABLE transportadora (" +
						  "razao_social CHARACTER VARYING," +
						  "cpf_cnpj CHARACTER VARYING," +
						  "insc_estadual CHARACTER VARYING," +
						  "endereco CHARACTER VARYING," +
						  "cidade CHARACTER VARYING," +
						  "uf CHARACTER VARYING" +
						");");
		        
		        db.execSQL("CREATE TABLE natureza_operacao (" +
		        		"cfop_normal INTEGER, " +
		        		"descricao_normal CHARACTER VARYING, " +
		        		"cfop_substituicao INTEGER, " +
		        		"descricao_substituicao CHARACTER VARYING " +
		        		");");
		        
		        // One price per product and price table; with no key, nothing stops two prices for
		        // the same pair.
		        db.execSQL("CREATE TABLE tabela_preco_produto( " +
						  "	id_produto BIGINT NOT NULL, " +
						  "	id_tabela_preco BIGINT NOT NULL, " +
						  "	preco_venda numeric(15,2) NOT NULL " +
						  ");");
        } 
  
        @Override  
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
        	// Every table is dropped whatever the old version was, so all local data is lost on
        	// upgrade.
        	db.execSQL("DROP TABLE IF EXISTS config_postgresql;");
        	db.execSQL("DROP TABLE IF EXISTS cidade;");
        	db.execSQL("DROP TABLE IF EXISTS prod_unidade;");
        	db.execSQL("DROP TABLE IF EXISTS produto;");
        	db.execSQL("DROP TABLE IF EXISTS cliente;");
			db.execSQL("DROP TABLE IF EXISTS usuario;");
			db.execSQL("DROP TABLE IF EXISTS negociacao;");
			db.execSQL("DROP TABLE IF EXISTS negociacao_item_vendido;");
			db.execSQL("DROP TABLE IF EXISTS negociacao_parcela;");
			db.execSQL("DROP TABLE IF EXISTS transportadora;");
			db.execSQL("DROP TABLE IF EXISTS natureza_operacao;");
			db.execSQL("DROP TABLE IF EXISTS tabela_preco_produto;");
        	// Recreates the full schema exactly as on a first install.
        	onCreate(db);
        }       
    }  
}
