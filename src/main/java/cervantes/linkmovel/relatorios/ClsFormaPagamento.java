/*
 * Payment-form totals for the reports. Each query sums vw_pc_lancamentos values in a date range,
 * counting rows where entrada_ou_saida is true as positive and the rest as negative. Rows are
 * grouped by payment form and, in one query, also by station. Both queries use the same retry on
 * the singleton connection: internoOuExterno false first, then true.
 */
package cervantes.linkmovel.relatorios;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ClsFormaPagamento implements Serializable {
	private String _formaPagamento;
	private BigDecimal _total;
	private int _idCaixaEstacao;
	
	public ClsFormaPagamento() { }
	
	/**
	 * Leaves the station id at 0; used for totals that are not split by station.
	 */
	public ClsFormaPagamento(String pFormaPagamento, BigDecimal pTotal) {
		_formaPagamento = pFormaPagamento;
		_total = pTotal;
	}
	
	public ClsFormaPagamento(String pFormaPagamento, BigDecimal pTotal, int pIdCaixaEstacao) {
		_formaPagamento = pFormaPagamento;
		_total = pTotal;
		_idCaixaEstacao = pIdCaixaEstacao;
	}
	
	public String getFormaPagamento() {
		return _formaPagamento;
	}
	public void setFormaPagamento(String pFormaPagamento) {
		_formaPagamento = pFormaPagamento;
	}
	public BigDecimal getTotal() {
		return _total;
	}
	public void setTotal(BigDecimal pTotal) {
		_total = pTotal;
	}

	public int getIdCaixaEstacao() {
		return _idCaixaEstacao;
	}

	public void setIdCaixaEstacao(int pIdCaixaEstacao) {
		_idCaixaEstacao = pIdCaixaEstacao;
	}

	/**
	 * Returns the net total per payment form over the whole range. For example, an entrada of 100
	 * and a saida of 30 in the same form give one row with total 70. If the second attempt also
	 * fails, its exception is rethrown to the caller.
	 */
	public List<ClsFormaPagamento> BuscarTotaisPorFormaPagamento(String pDataInicial, String pDataFinal) throws ClassNotFoundException, SQLException, Exception {
		ResultSet t;
		String sql = " SELECT forma_pagamento, SUM(CASE WHEN entrada_ou_saida THEN valor ELSE valor * -1 END) as total FROM vw_pc_lancamentos " +
				     " WHERE data_emissao BETWEEN '"+ pDataInicial+"' AND '"+ pDataFinal+"' " + 
					 " GROUP BY forma_pagamento";
		try {
			ClsBDPostgreSQL.GetInstancia().internoOuExterno = false;
			t = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);	
		} catch (Exception e) {			
			try {
				ClsBDPostgreSQL.GetInstancia().internoOuExterno = true;
				t = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
		List<ClsFormaPagamento> formaPagamentoList = new ArrayList<ClsFormaPagamento>();			 
		
		if (t != null) {
			while (t.next()) {	
				formaPagamentoList.add(new ClsFormaPagamento(t.getString("forma_pagamento"), t.getBigDecimal("total")));		
			}
			t.close();	
		}
		
		return formaPagamentoList;
	}
	
	/**
	 * Returns one row per station and payment form, with a null station id turned into -1 so rows
	 * can be matched to the "Caixa Único" station from ClsEstacao.BuscarEstacaoPeriodo. If both
	 * attempts fail, the trace is printed and an empty list is returned.
	 */
	public List<ClsFormaPagamento> BuscarFormaPagamentoPorEstacao(String pDataInicial, String pDataFinal) throws ClassNotFoundException, SQLException, Exception {
		ResultSet t = null;
		String sql = " SELECT CASE WHEN id_caixa_estacao IS NULL THEN -1 ELSE id_caixa_estacao END as id_caixa_estacao, forma_pagamento, SUM(CASE WHEN entrada_ou_saida THEN valor ELSE valor * -1 END) as total FROM vw_pc_lancamentos " +
				     " WHERE data_emissao BETWEEN '"+ pDataInicial+"' AND '"+ pDataFinal+"' " + 
					 " GROUP BY id_caixa_estacao, forma_pagamento";
		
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
		
		List<ClsFormaPagamento> formaPagamentoList = new ArrayList<ClsFormaPagamento>();
		
		if (t != null) {
			while (t.next()) {	
				formaPagamentoList.add(new ClsFormaPagamento(t.getString("forma_pagamento"), t.getBigDecimal("total"), t.getInt("id_caixa_estacao")));		
			}
			t.close();	
		}
		
		return formaPagamentoList;
	}
}
