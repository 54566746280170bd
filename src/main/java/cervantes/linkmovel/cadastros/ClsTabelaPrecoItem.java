/*
 * Represents one product's price in one price table, and keeps each product's list of these prices
 * in step with the databases. Sincronizar copies the positive prices from the central PostgreSQL
 * database into the local SQLite table tabela_preco_produto and then calls UpdateTabelas.
 * UpdateTabelas clears every product's price list and sale value in ClsProdutoRepositorio, then
 * rebuilds the lists from the local table.
 */
package cervantes.linkmovel.cadastros;

import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ClsTabelaPrecoItem {

    public long idTabelaPreco;
    public ClsProduto produto;
    public BigDecimal precoVenda;
    /**
     * Set to true by the constructor and reset to false by Sincronizar, so it tells whether any
     * item has been built since the last reload began.
     */
    public static boolean hasTabela = false;

    public ClsTabelaPrecoItem(long pIdTabelaPreco, ClsProduto pProduto, BigDecimal pPrecoVenda){
        this.idTabelaPreco = pIdTabelaPreco;
        this.produto = pProduto;
        this.precoVenda = pPrecoVenda;
        hasTabela = true;
    }

    /**
     * Rows are attached only to products that Find returns, so the products must already be in
     * ClsProdutoRepositorio before this runs.
     */
    public static void UpdateTabelas(){
        String sql = "SELECT id_produto, id_tabela_preco, preco_venda FROM tabela_preco_produto ORDER BY id_produto;";
        Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(sql, new String[]{});
        // The repository's cliente and each product's valorVenda are cleared, so no value derived
        // from the old prices survives the rebuild.
        ClsProdutoRepositorio.GetInstancia().cliente = null;
        for(ClsProduto p :  ClsProdutoRepositorio.GetInstancia().GetProdutos()){
            p.tabelaPrecoItem = new ArrayList<ClsTabelaPrecoItem>();
            p.valorVenda = null;
        }

        ClsProduto produto = null;
        while(c.moveToNext()){
            // Rows arrive ordered by id_produto, so Find runs only when the id changes; for
            // example, rows for products 5, 5 and 7 cause two Find calls.
            if(produto == null || produto.GetId() != c.getLong(0)){
                produto = ClsProdutoRepositorio.GetInstancia().Find(c.getLong(0));
            }
            // Rows for products missing from the repository are skipped.
            if(produto != null){
                // The price is read as a double and converted with BigDecimal.valueOf.
                produto.tabelaPrecoItem.add(new ClsTabelaPrecoItem(c.getLong(1), produto, BigDecimal.valueOf(c.getDouble(2))));
            }
        }

        c.close();
    }

    public static void Sincronizar() throws ClassNotFoundException, SQLException, Exception{
        String sql = "SELECT id_produto, id_tabela_preco, preco_venda FROM tabela_preco_produto " +
                "WHERE preco_venda > 0 ORDER BY id_produto, id_tabela_preco;";

        ResultSet rTa = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
        // Local rows are deleted only after the remote query has returned, so a failing query
        // leaves the local table as it was.
        ClsBDSQLite.GetInstancia().GetDB().execSQL("DELETE FROM tabela_preco_produto;");
        hasTabela = false;
        while (rTa.next()) {
            // Each row is inserted with its own execSQL call.
            ClsBDSQLite.GetInstancia().GetDB()
                    .execSQL("INSERT INTO tabela_preco_produto(id_produto, id_tabela_preco, preco_venda) VALUES ("
                            + rTa.getLong("id_produto") + ", " + rTa.getLong("id_tabela_preco") + ", " +
                            rTa.getBigDecimal("preco_venda").toString() + "); ");
        }
        rTa.close();

        UpdateTabelas();
    }
}
