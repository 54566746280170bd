/*
 * Loads, newest first, the negotiations whose transmitted id is still null, each with its date,
 * local id and client name, as the rows the transmission screen lists and selects.
 */
package cervantes.linkmovel.transmissao;

import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDSQLite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClsTransmissaoVenda {
    private ClsTransmissaoVenda() {    
    } 
    
    private Date _data;
    private String _nomeFantasia;
    public long idNegociacaoLocal;
    public Boolean selecionado = false;
    
    public String GetNomeFantasia() {
    	return _nomeFantasia != null ? _nomeFantasia : "";
    }
    
    public Date GetDate() {
    	return _data;
    }
    
    /**
     * The left join keeps sales with no matching client; their null name stays unset, and
     * GetNomeFantasia turns it into an empty string.
     */
    public static List<ClsTransmissaoVenda> GetsNaoTransmitidas() throws Exception {
    	List<ClsTransmissaoVenda> vendas = new ArrayList<ClsTransmissaoVenda>();
		
		String sql = "SELECT "
					 	+ "id_negociacao_local, "
					 	+ "data, "
					 	+ "cliente.nome "
					 + "FROM negociacao "
					 + "LEFT JOIN cliente ON cliente.id_cliente = negociacao.id_cliente "
					 + "WHERE negociacao.id_negociacao_transmitida IS NULL "
					 + "ORDER BY data DESC;";
		
		Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(sql, new String[] {});
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		while(c.moveToNext()) {
			ClsTransmissaoVenda v = new ClsTransmissaoVenda();
			// A stored date not in yyyy-MM-dd HH:mm:ss form makes parse throw, and the whole load
			// fails.
			v._data = sdf.parse(c.getString(c.getColumnIndex("data")));
			
			if(!c.isNull(c.getColumnIndex("nome")))
				v._nomeFantasia = c.getString(c.getColumnIndex("nome"));
			
			v.idNegociacaoLocal = c.getLong(c.getColumnIndex("id_negociacao_local"));
			vendas.add(v);
		}
		
		c.close();
    	return vendas;
    }
}
