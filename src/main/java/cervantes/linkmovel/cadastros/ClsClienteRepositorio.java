/*
 * Keeps an in-memory list of clients that mirrors the local SQLite "cliente" table, loaded once,
 * ordered by name, when the singleton is first built by GetInstancia. Save, Update and Delete
 * write to SQLite first and change the list only when the database reports success. Sincronizar
 * pulls clients from the central PostgreSQL base. While the movement watermark held on
 * ClsBDPostgreSQL is 0, it does a full comparison through ClsSincronizaLista, which calls back
 * into the ISincronizaLista overloads at the end of the class. Once the watermark is set, it
 * applies only "cliente_movimentacao" rows newer than it and advances it row by row.
 */
package cervantes.linkmovel.cadastros;

import android.content.ContentValues;
import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;
import cervantes.linkmovel.padroes.ClsSincronizaLista;
import cervantes.linkmovel.padroes.ISincronizaLista;
import cervantes.linkmovel.padroes.ISincronizaListaItem;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ClsClienteRepositorio implements ISincronizaLista {
    /**
     * Created lazily by GetInstancia and then reused, so every caller shares the same client list.
     */
    private static ClsClienteRepositorio _instancia;

    public static ClsCliente clienteAtual;

    /**
     * Ordered by name only right after loading, because Save appends new clients at the end of the
     * list.
     */
    private List<ClsCliente> _clientes;
    /**
     * Private so instances come only from GetInstancia; building one reads the whole table
     * immediately.
     */
    private ClsClienteRepositorio() {
        CarregarClientes();
    }

    /**
     * Replaces the list instead of appending to it. The selected column names must match the ones
     * FillCliente looks up by name.
     */
    private void CarregarClientes() {
        _clientes = new ArrayList<ClsCliente>();

        Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(
                "SELECT id_cliente, cliente_codigo, nome, logradouro, numero, complemento, bairro, cep, ponto_referencia, email, site, razao_social, cnpj, insc_estadual, cpf, rg, data_nascimento, pessoa_fisica, apelido, cidade, sigla_estado, fone, id_tabela_preco FROM cliente ORDER BY nome ASC;"
                ,new String[]{});

        if(c != null) {
            while (c.moveToNext())
                _clientes.add(FillCliente(c));
            c.close();
        }
    }

    /**
     * Builds one client from the cursor's current row. Nullable text columns become "" rather than
     * null, which matches Save and Update leaving out empty strings, so an empty field round-trips
     * as "". The birth date is parsed with Date.valueOf, which accepts the yyyy-mm-dd text that
     * Save writes via Date.toString. Any pessoa_fisica value above 0 counts as true.
     */
    private ClsCliente FillCliente(Cursor c){
        return new ClsCliente(c.getLong(c.getColumnIndex("id_cliente"))
                ,c.getString(c.getColumnIndex("cliente_codigo"))
                ,c.getString(c.getColumnIndex("nome"))
                ,(c.isNull(c.getColumnIndex("fone")) ? "" : c.getString(c.getColumnIndex("fone")))
                ,(c.isNull(c.getColumnIndex("logradouro")) ? "" : c.getString(c.getColumnIndex("logradouro")))
                ,(c.isNull(c.getColumnIndex("numero")) ? "" : c.getString(c.getColumnIndex("numero")))
                ,(c.isNull(c.getColumnIndex("complemento")) ? "" : c.getString(c.getColumnIndex("complemento")))
                ,(c.isNull(c.getColumnIndex("bairro")) ? "" : c.getString(c.getColumnIndex("bairro")))
                ,(c.isNull(c.getColumnIndex("cep")) ? "" : c.getString(c.getColumnIndex("cep")))
                ,(c.isNull(c.getColumnIndex("ponto_referencia")) ? "" : c.getString(c.getColumnIndex("ponto_referencia")))
                ,(c.isNull(c.getColumnIndex("email")) ? "" : c.getString(c.getColumnIndex("email")))
                ,(c.isNull(c.getColumnIndex("site")) ? "" : c.getString(c.getColumnIndex("site")))
                ,(c.isNull(c.getColumnIndex("razao_social")) ? "" : c.getString(c.getColumnIndex("razao_social")))
                ,(c.isNull(c.getColumnIndex("cnpj")) ? "" : c.getString(c.getColumnIndex("cnpj")))
                ,(c.isNull(c.getColumnIndex("insc_estadual")) ? "" : c.getString(c.getColumnIndex("insc_estadual")))
                ,(c.isNull(c.getColumnIndex("cpf")) ? "" : c.getString(c.getColumnIndex("cpf")))
                ,(c.isNull(c.getColumnIndex("rg")) ? "" : c.getString(c.getColumnIndex("rg")))
                ,(c.isNull(c.getColumnIndex("data_nascimento")) ? null : Date.valueOf(c.getString(c.getColumnIndex("data_nascimento"))))
                ,(c.getInt(c.getColumnIndex("pessoa_fisica")) > 0)
                ,(c.isNull(c.getColumnIndex("apelido")) ? "" : c.getString(c.getColumnIndex("apelido")))
                ,(c.isNull(c.getColumnIndex("cidade")) ? "" : c.getString(c.getColumnIndex("cidade")))
                ,(c.isNull(c.getColumnIndex("sigla_estado")) ? "" : c.getString(c.getColumnIndex("sigla_estado")))
                ,c.getLong(c.getColumnIndex("id_tabela_preco")));
    }

    /**
     * Inserts the client and returns the new row id, or -1 when the insert fails. Only id, code,
     * name, price table and pessoa_fisica are always written. Null or empty optional text, and a
     * null birth date, are left out of the insert, so those columns take the table's default.
     */
    public long Save(ClsCliente pCliente){
        ContentValues cv = new ContentValues();
        cv.put("id_cliente", pCliente.GetId());
        cv.put("cliente_codigo", pCliente.GetCodigo());
        cv.put("nome", pCliente.GetNome());
        cv.put("id_tabela_preco", pCliente.idTabelaPreco);

        if(pCliente.GetFones() != null && pCliente.GetFones().length() > 0)
            cv.put("fone", pCliente.GetFones());

        if(pCliente.GetLogradouro() != null && pCliente.GetLogradouro().length() > 0)
            cv.put("logradouro", pCliente.GetLogradouro());

        if(pCliente.GetNumero() != null && pCliente.GetNumero().length() > 0)
            cv.put("numero", pCliente.GetNumero());

        if(pCliente.GetComplemento() != null && pCliente.GetComplemento().length() > 0)
            cv.put("complemento", pCliente.GetComplemento());

        if(pCliente.GetBairro() != null && pCliente.GetBairro().length() > 0)
            cv.put("bairro", pCliente.GetBairro());

        if(pCliente.GetCep() != null && pCliente.GetCep().length() > 0)
            cv.put("cep", pCliente.GetCep());

        if(pCliente.GetPontoReferencia() != null && pCliente.GetPontoReferencia().length() > 0)
            cv.put("ponto_referencia", pCliente.GetPontoReferencia());

        if(pCliente.GetEmail() != null && pCliente.GetEmail().length() > 0)
            cv.put("email", pCliente.GetEmail());

        if(pCliente.GetSite() != null && pCliente.GetSite().length() > 0)
            cv.put("site", pCliente.GetSite());

        if(pCliente.GetRazaoSocial() != null && pCliente.GetRazaoSocial().length() > 0)
            cv.put("razao_social", pCliente.GetRazaoSocial());

        if(pCliente.GetCnpj() != null && pCliente.GetCnpj().length() > 0)
            cv.put("cnpj", pCliente.GetCnpj());

        if(pCliente.GetInscEstadual() != null && pCliente.GetInscEstadual().length() > 0)
            cv.put("insc_estadual", pCliente.GetInscEstadual());

        if(pCliente.GetCpf() != null && pCliente.GetCpf().length() > 0)
            cv.put("cpf", pCliente.GetCpf());

        if(pCliente.GetRg() != null && pCliente.GetRg().length() > 0)
            cv.put("rg", pCliente.GetRg());

        if(pCliente.GetDataNascimento() != null)
            cv.put("data_nascimento", pCliente.GetDataNascimento().toString());

        // Stored as a boolean value; FillCliente reads it back as an int and treats anything
        // greater than 0 as true.
        cv.put("pessoa_fisica", pCliente.GetPessoaFisica());

        if(pCliente.GetApelido() != null && pCliente.GetApelido().length() > 0)
            cv.put("apelido", pCliente.GetApelido());

        if(pCliente.cidade != null && pCliente.cidade.length() > 0)
            cv.put("cidade", pCliente.cidade);

        if(pCliente.uf != null && pCliente.uf.length() > 0)
            cv.put("sigla_estado", pCliente.uf);

        // The client joins the cache only after the row exists. A failed insert (-1) leaves the
        // list unchanged.
        long retorno = ClsBDSQLite.GetInstancia().GetDB().insert("cliente", null, cv);

        if(retorno > 0){
            _clientes.add(pCliente);
        }

        return retorno;
    }

    /**
     * Uses the same column mapping as Save but updates the row matched by id. Optional fields that
     * are null or empty are not put in the values, so an update leaves the stored text in place
     * instead of clearing it. The return value is the number of rows changed, so 0 means no row
     * had that id.
     */
    public long Update(ClsCliente pCliente){
        ContentValues cv = new ContentValues();
        cv.put("id_cliente", pCliente.GetId());
        cv.put("cliente_codigo", pCliente.GetCodigo());
        cv.put("nome", pCliente.GetNome());
        cv.put("id_tabela_preco", pCliente.idTabelaPreco);

        if(pCliente.GetFones() != null && pCliente.GetFones().length() > 0)
            cv.put("fone", pCliente.GetFones());

        if(pCliente.GetLogradouro() != null && pCliente.GetLogradouro().length() > 0)
            cv.put("logradouro", pCliente.GetLogradouro());

        if(pCliente.GetNumero() != null && pCliente.GetNumero().length() > 0)
            cv.put("numero", pCliente.GetNumero());

        if(pCliente.GetComplemento() != null && pCliente.GetComplemento().length() > 0)
            cv.put("complemento", pCliente.GetComplemento());

        if(pCliente.GetBairro() != null && pCliente.GetBairro().length() > 0)
            cv.put("bairro", pCliente.GetBairro());

        if(pCliente.GetCep() != null && pCliente.GetCep().length() > 0)
            cv.put("cep", pCliente.GetCep());

        if(pCliente.GetPontoReferencia() != null && pCliente.GetPontoReferencia().length() > 0)
            cv.put("ponto_referencia", pCliente.GetPontoReferencia());

        if(pCliente.GetEmail() != null && pCliente.GetEmail().length() > 0)
            cv.put("email", pCliente.GetEmail());

        if(pCliente.GetSite() != null && pCliente.GetSite().length() > 0)
            cv.put("site", pCliente.GetSite());

        if(pCliente.GetRazaoSocial() != null && pCliente.GetRazaoSocial().length() > 0)
            cv.put("razao_social", pCliente.GetRazaoSocial());

        if(pCliente.GetCnpj() != null && pCliente.GetCnpj().length() > 0)
            cv.put("cnpj", pCliente.GetCnpj());

        if(pCliente.GetInscEstadual() != null && pCliente.GetInscEstadual().length() > 0)
            cv.put("insc_estadual", pCliente.GetInscEstadual());

        if(pCliente.GetCpf() != null && pCliente.GetCpf().length() > 0)
            cv.put("cpf", pCliente.GetCpf());

        if(pCliente.GetRg() != null && pCliente.GetRg().length() > 0)
            cv.put("rg", pCliente.GetRg());

        if(pCliente.GetDataNascimento() != null)
            cv.put("data_nascimento", pCliente.GetDataNascimento().toString());

        cv.put("pessoa_fisica", pCliente.GetPessoaFisica());

        if(pCliente.GetApelido() != null && pCliente.GetApelido().length() > 0)
            cv.put("apelido", pCliente.GetApelido());

        if(pCliente.cidade != null && pCliente.cidade.length() > 0)
            cv.put("cidade", pCliente.cidade);

        if(pCliente.uf != null && pCliente.uf.length() > 0)
            cv.put("sigla_estado", pCliente.uf);

        long retorno = ClsBDSQLite.GetInstancia().GetDB().update("cliente", cv, "id_cliente = ?", new String[] { String.valueOf(pCliente.GetId()) });

        // The cached object with the same id is kept and passed to Atualizar instead of being
        // replaced, so references already handed out by Find or GetClientes stay in the list.
        if(retorno > 0){
            for (ClsCliente cli : _clientes)
            {
                if (cli.GetId() == pCliente.GetId())
                {
                    cli.Atualizar(pCliente);
                    break;
                }
            }
        }

        return retorno;
    }

    /**
     * Deletes by id and returns the number of rows removed. The cache entry is removed with
     * List.remove(Object), which matches through ClsCliente's equals.
     */
    public int Delete(ClsCliente pCliente){
        int retorno = ClsBDSQLite.GetInstancia().GetDB().delete("cliente", "id_cliente = ?", new String[]{ String.valueOf(pCliente.GetId()) });

        if(retorno > 0){
            _clientes.remove(pCliente);
        }

        return retorno;
    }

    /**
     * Returns the live cached list, not a copy. Sincronizar relies on this when it removes entries
     * directly from it.
     */
    public List<ClsCliente> GetClientes(){
        return _clientes;
    }

    /**
     * Keeps a client only if every space-separated token appears in the upper-cased name. For
     * example, "jo sil" matches "JOAO SILVA" but not "JOAO SOUZA". An empty filter or a doubled
     * space yields an empty token, which every name contains.
     */
    public List<ClsCliente> GetClientes(String pFiltro){
        String[] filtros = pFiltro.split(" ");
        String filtro = "";

        List<ClsCliente> clientesFiltrados = new ArrayList<ClsCliente>();
        for (ClsCliente cli : _clientes)
        {
            Boolean filtrado = true;

            for (int i = 0 ; i < filtros.length ; i++)
            {
                filtro = filtros[i].toUpperCase();

                if (!cli.GetNome().toUpperCase().contains(filtro))
                {
                    filtrado = false;
                    break;
                }
            }

            if (filtrado)
                clientesFiltrados.add(cli);
        }

        return clientesFiltrados;
    }

    /**
     * Linear search of the cache by id; returns null when no client has that id.
     */
    public ClsCliente Find(long pId) {
        for (ClsCliente cli : _clientes) {

            if (cli.GetId() == pId)
                return cli;
        }

        return null;
    }

    /**
     * Upserts or removes clients in SQLite and in the cache, then advances the watermark held in
     * ClsBDPostgreSQL.idClienteMovimentacao. That watermark decides between a full and an
     * incremental sync on the next call.
     */
    public void Sincronizar() throws ClassNotFoundException, SQLException, Exception{
        String sql;
        ResultSet r;

        if (ClsBDPostgreSQL.GetInstancia().idClienteMovimentacao == 0) {
            // The old items are copied into a separate list because ClsSincronizaLista writes back
            // through Save and Delete, which change _clientes during the comparison.
            List<ISincronizaListaItem> clientesAtualizados = BuscarClientesBaseCentral();
            List<ISincronizaListaItem> clientesAntigos = new ArrayList<ISincronizaListaItem>();
            for (ISincronizaListaItem it: GetClientes()) {
                clientesAntigos.add(it);
            }

            ClsSincronizaLista sinc = new ClsSincronizaLista(this);
            sinc.Sincronizar(clientesAtualizados, clientesAntigos);

            //Atualiza o Id_Cliente_Movimentacao
            sql = "SELECT MAX(id_cliente_movimentacao) AS id FROM cliente_movimentacao";
            // If the movement table is empty, MAX returns NULL, the watermark stays 0 and the next
            // call runs a full sync again.
            r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
            while (r.next()) {
                ClsBDPostgreSQL.GetInstancia().idClienteMovimentacao = ( r.getObject("id") == null ? 0 : r.getLong("id") );
            }
            r.close();
        } else {
            // Joins each movement newer than the watermark with the client's current data and
            // city. Grouping by client, operation and every attribute collapses repeated movements
            // into their highest id. The ascending order lets the watermark be advanced row by
            // row.
            sql = "SELECT  " +
                    "\tinativo, MAX(id_cliente_movimentacao) AS id_cliente_movimentacao, " +
                    "\tcliente_movimentacao.id_cliente, operacao, " +
                    "\tcliente_codigo, nome, logradouro,  " +
                    "\tnumero, complemento, bairro, cep, ponto_referencia,  " +
                    "\temail, site, razao_social, cnpj, insc_estadual, cpf,  " +
                    "\trg, data_nascimento, pessoa_fisica, apelido,    " +
                    "cidade, sigla_estado, fone, id_tabela_preco FROM cliente_movimentacao INNER JOIN ( " +
                    "\tSELECT   " +
                    "\t\tid_cliente, cliente_codigo, nome, cliente.inativo, " +
                    "\t\tlogradouro, numero, complemento, bairro, cep, ponto_referencia, " +
                    "\t\temail, site, razao_social, cnpj, insc_estadual, cpf,  " +
                    "\t\trg, data_nascimento, pessoa_fisica, apelido, " +
                    "\t\tcidade.descricao AS cidade, cidade.sigla_estado, " +
                    "\t\tARRAY_TO_STRING(fone, ', ') AS fone, id_tabela_preco " +
                    "\tFROM cliente " +
                    "\tINNER JOIN cidade USING (id_cidade)) AS c " +
                    " ON c.id_cliente = cliente_movimentacao.id_cliente " +
                    "WHERE id_cliente_movimentacao >  " + ClsBDPostgreSQL.GetInstancia().idClienteMovimentacao + " " +
                    "GROUP BY cliente_movimentacao.id_cliente, operacao, inativo, " +
                    "\tcliente_codigo, nome, fone, logradouro,  " +
                    "\tnumero, complemento, bairro, cep, ponto_referencia,  " +
                    "\temail, site, razao_social, cnpj, insc_estadual, cpf,  " +
                    "\trg, data_nascimento, pessoa_fisica, apelido, " +
                    "\tcidade, sigla_estado, id_tabela_preco ORDER BY id_cliente_movimentacao ASC;";
            r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);

            while (r.next()) {
                // A row with a code that is not marked inactive is upserted. A row with a null
                // code or marked inactive removes the client locally.
                if (!(r.getObject("cliente_codigo") == null || r.getBoolean("inativo"))) {
                    ClsCliente cli = null;
                    long idCli = r.getLong("id_cliente");

                    for (ClsCliente c : GetClientes()) {
                        if (c.GetId() == idCli) {
                            cli = c;
                            break;
                        }
                    }

                    // Unlike FillCliente, these values can be null. Save and Update skip null
                    // text, so such fields are simply not written.
                    ClsCliente novoCliente = new ClsCliente(
                            r.getLong("id_cliente")
                            , r.getString("cliente_codigo")
                            , r.getString("nome")
                            , r.getString("fone")
                            , r.getString("logradouro")
                            , r.getString("numero")
                            , r.getString("complemento")
                            , r.getString("bairro")
                            , r.getString("cep")
                            , r.getString("ponto_referencia")
                            , r.getString("email")
                            , r.getString("site")
                            , r.getString("razao_social")
                            , r.getString("cnpj")
                            , r.getString("insc_estadual")
                            , r.getString("cpf")
                            , r.getString("rg")
                            , r.getDate("data_nascimento")
                            , r.getBoolean("pessoa_fisica")
                            , r.getString("apelido")
                            , r.getString("cidade")
                            , r.getString("sigla_estado")
                            , r.getLong("id_tabela_preco"));

                    // Chooses Update when the id is already cached and Save otherwise, so a client
                    // that appears for the first time is inserted.
                    if (cli != null) {
                        Update(novoCliente);
                    } else {
                        Save(novoCliente);
                    }
                } else {
                    ClsCliente cli = null;
                    long idCli = r.getLong("id_cliente");

                    for (ClsCliente c : GetClientes()) {
                        if (c.GetId() == idCli) {
                            cli = c;
                            break;
                        }
                    }

                    // Removal bypasses Delete: the cache entry goes first, then the SQLite row is
                    // deleted by id. An id that is not cached is ignored.
                    if (cli != null) {
                        GetClientes().remove(cli);

                        ClsBDSQLite.GetInstancia().GetDB().delete("cliente"
                                , "id_cliente= ?"
                                , new String[]{ String.valueOf(cli.GetId()) });
                    }
                }

                // Advanced after each row, so if an exception stops the loop, the rows already
                // applied are not fetched again.
                ClsBDPostgreSQL.GetInstancia().idClienteMovimentacao = r.getLong("id_cliente_movimentacao");
            }
            r.close();
        }

        // Runs on both the full and the incremental path once the client rows have been handled.
        ClsBDPostgreSQL.GetInstancia().Sincronizar();
    }

    /**
     * Only clients not flagged inactive are returned, and the inner join drops clients without a
     * matching city. The fone array is flattened into one comma-separated string.
     */
    public List<ISincronizaListaItem> BuscarClientesBaseCentral() throws Exception, ClassNotFoundException, SQLException {
        String sql = "SELECT id_cliente, cliente_codigo, nome, logradouro, numero, complemento, bairro, cep, ponto_referencia, email, site, razao_social, cnpj, insc_estadual, cpf, rg, data_nascimento, pessoa_fisica, apelido, cidade.descricao AS cidade, cidade.sigla_estado, ARRAY_TO_STRING(fone, ', ') AS fone, id_tabela_preco FROM cliente INNER JOIN cidade USING (id_cidade) WHERE cliente.inativo IS FALSE ORDER BY cliente.nome ASC;";
        ResultSet r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
        List<ISincronizaListaItem> clientesAtualizados = new ArrayList<ISincronizaListaItem>();
        while (r.next())
        {
            ClsCliente novoCliente = new ClsCliente(
                    r.getLong("id_cliente")
                    ,r.getString("cliente_codigo")
                    ,r.getString("nome")
                    ,r.getString("fone")
                    ,r.getString("logradouro")
                    ,r.getString("numero")
                    ,r.getString("complemento")
                    ,r.getString("bairro")
                    ,r.getString("cep")
                    ,r.getString("ponto_referencia")
                    ,r.getString("email")
                    ,r.getString("site")
                    ,r.getString("razao_social")
                    ,r.getString("cnpj")
                    ,r.getString("insc_estadual")
                    ,r.getString("cpf")
                    ,r.getString("rg")
                    ,r.getDate("data_nascimento")
                    ,r.getBoolean("pessoa_fisica")
                    ,r.getString("apelido")
                    ,r.getString("cidade")
                    ,r.getString("sigla_estado")
                    ,r.getLong("id_tabela_preco"));

            clientesAtualizados.add(novoCliente);
        }

        r.close();

        return clientesAtualizados;
    }

    /**
     * Lazily builds the singleton on first use, which also loads the whole client table.
     */
    public static ClsClienteRepositorio GetInstancia(){
        if(_instancia == null){
            _instancia = new ClsClienteRepositorio();
        }

        return _instancia;
    }

    /**
     * These overloads serve ClsSincronizaLista. Each casts the item to ClsCliente, so any other
     * item type fails with ClassCastException.
     */
    @Override
    public long Save(ISincronizaListaItem pItem){
        return Save((ClsCliente)pItem);
    }

    @Override
    public long Update(ISincronizaListaItem pItem){
        return Update((ClsCliente)pItem);
    }

    @Override
    public int Delete(ISincronizaListaItem pItem){
        return Delete((ClsCliente)pItem);
    }
}
