/*
 * Holds one cash station and its per-payment-form totals, and loads the stations that have entries
 * in a date range from vw_pc_lancamentos. A station with no id comes back as id -1 named "Caixa
 * Único". This matches the -1 that ClsFormaPagamento.BuscarFormaPagamentoPorEstacao gives such
 * rows, so the two results can be paired by id.
 */
package cervantes.linkmovel.relatorios;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ClsEstacao implements Serializable {
	private int _idEstacao;
	private String _nomeEstacao;
	private List<ClsFormaPagamento> _formaPagamentoList;
	
	/**
	 * Leaves the payment list null; only the two-argument constructor creates an empty list.
	 */
	public ClsEstacao() { }
	
	public ClsEstacao(int pIdEstacao, String pNomeEstacao) {
		_idEstacao = pIdEstacao;
		_nomeEstacao = pNomeEstacao;
		_formaPagamentoList = new ArrayList<ClsFormaPagamento>();
	}
	
	public int getIdEstacao() {
		return _idEstacao;
	}
	public void setIdEstacao(int pIdEstacao) {
		_idEstacao = pIdEstacao;
	}
	public String getNomeEstacao() {
		return _nomeEstacao;
	}
	public void setNomeEstacao(String pNomeEstacao) {
		_nomeEstacao = pNomeEstacao;
	}
	public List<ClsFormaPagamento> getFormaPagamentoList() {
		return _formaPagamentoList;
	}
	public void setFormaPagamentoList(List<ClsFormaPagamento> pFormaPagamentoList) {
		_formaPagamentoList = pFormaPagamentoList;
	}
	
	/**
	 * Uses no field of this instance, and each returned station starts with an empty payment list.
	 */
	public List<ClsEstacao> BuscarEstacaoPeriodo(String pDataInicial, String pDataFinal) throws Exception {
		ResultSet t = null;
		
		String sql = " SELECT CASE WHEN id_caixa_estacao IS NULL THEN -1 ELSE id_caixa_estacao END as id_caixa_estacao, CASE WHEN nome_estacao IS NULL THEN 'Caixa Único' ELSE nome_estacao END as nome_estacao FROM vw_pc_lancamentos " +
				     " WHERE data_emissao BETWEEN '"+ pDataInicial+"' AND '"+ pDataFinal+"' " + 
					 " GROUP BY id_caixa_estacao, nome_estacao";

		// Runs the query on the shared connection singleton with internoOuExterno false and, if
		// that throws, once more with it true; the flag stays as the last attempt set it. If both
		// attempts fail, the trace is printed and an empty list is returned.
		try {
			ClsBDPostgreSQL.GetInstancia().internoOuExterno = false;
			t = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);	
		} catch (Exception e) {
			try {
				ClsBDPostgreSQL.GetInstancia().internoOuExterno = true;
				t = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		List<ClsEstacao> estacaoList = new ArrayList<ClsEstacao>();
		
		if (t != null) {
			while (t.next()) {
				estacaoList.add(new ClsEstacao(t.getInt("id_caixa_estacao"), t.getString("nome_estacao")));
			}
			t.close();
		}
		
		return estacaoList;
	}
}
