/*
 * Holds one product's catalogue data (code, description, unit, stock, prices, discount and tax
 * fields) and derives display values from it. Quantities are returned rounded to the unit's
 * decimal places, and prices to two places. The sale price depends on the client currently set in
 * ClsProdutoRepositorio's singleton. GetPrecoVenda looks that client's price up in tabelaPrecoItem
 * and caches the result, and getPrecoLiquidoUnitario applies descontoAplicado on top of it.
 */
package cervantes.linkmovel.cadastros;

import cervantes.linkmovel.padroes.ISincronizaListaItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class ClsProduto implements ISincronizaListaItem
{
	private long _id;             
	private String _codigo;        
	private String _descricao;        
	private ClsProdutoUnidade _unidade;
	private BigDecimal _percDesconto; 
	private Boolean _possuiAcrescimo;  
    private BigDecimal _qtdEstoque;  
    private BigDecimal _precoVenda;  
    private BigDecimal _qtdInformada = new BigDecimal(0);
    public BigDecimal qtdDevolvido = new BigDecimal(0);
    private BigDecimal _precoCusto;  
	/**
	 * Percentage discount, for example 12.5 for 12.5%. ClsProdutoQtd writes it directly and
	 * getPrecoLiquidoUnitario reads it.
	 */
	public  BigDecimal descontoAplicado = new BigDecimal(0);

	public BigDecimal aliquota_icms = new BigDecimal(0);
	public BigDecimal perc_red_bc_icms = new BigDecimal(0);
	public BigDecimal aliquota_st_icms = new BigDecimal(0);
	public BigDecimal perc_red_bc_st_icms = new BigDecimal(0);
	public BigDecimal mva_st_icms = new BigDecimal(0);
	public String sit_trib_icms_simples = "";
	public String ncm = "";

	/**
	 * Per-table prices; GetPrecoVenda takes the first item whose idTabelaPreco equals the current
	 * client's.
	 */
	public List<ClsTabelaPrecoItem> tabelaPrecoItem = new ArrayList<ClsTabelaPrecoItem>();

	public ClsProduto(long pId,
			          String pCodigo,
			          String pDescricao,
			          ClsProdutoUnidade pUnidade,
		              BigDecimal pPercDesconto,
		              Boolean pPossuiAcrescimo, 
		              BigDecimal pQtdEstoque,
		              BigDecimal pPrecoVenda,
		              BigDecimal pPrecoCusto, 
					  BigDecimal p_aliquota_icms, 
					  BigDecimal p_perc_red_bc_icms, 
					  BigDecimal p_aliquota_st_icms, 
					  BigDecimal p_perc_red_bc_st_icms, 
					  BigDecimal p_mva_st_icms, 
					  String p_sit_trib_icms_simples, 
					  String p_ncm)
	{
		_id = pId;                                   
		_codigo = pCodigo;                        
		SetDescricao(pDescricao);                                
		SetUnidade(pUnidade);
		SetPercDesconto(pPercDesconto);             
		SetPossuiAcrescimo(pPossuiAcrescimo);  
		SetQtdEstoque(pQtdEstoque);
		SetPrecoVenda(pPrecoVenda);
		_precoCusto = pPrecoCusto;

		// A tax argument replaces its zero or empty default only when it is non-null, so these
		// fields never start as null; the other arguments are stored as given, nulls included.
		if (p_aliquota_icms != null) {
			this.aliquota_icms = p_aliquota_icms;
		}
		if (p_perc_red_bc_icms != null) {
			this.perc_red_bc_icms = p_perc_red_bc_icms;
		}
		if (p_aliquota_st_icms != null) {
			this.aliquota_st_icms = p_aliquota_st_icms;
		}
		if (p_perc_red_bc_st_icms != null) {
			this.perc_red_bc_st_icms = p_perc_red_bc_st_icms;
		}
		if (p_mva_st_icms != null) {
			this.mva_st_icms = p_mva_st_icms;
		}
		if (p_sit_trib_icms_simples != null) {
			this.sit_trib_icms_simples = p_sit_trib_icms_simples;
		}
		if (p_ncm != null) {
			this.ncm = p_ncm;
		}
	} 
	
	
	public long GetId()
	{
		return _id;
	}
	
	public String GetDescricao()
	{
		return _descricao;
	}
	
	public String GetCodigoDescricao()
	{
		return _codigo+" - "+_descricao;
	}

	/**
	 * Subtracts the discount only when it is above zero; zero or negative returns GetPrecoVenda
	 * unchanged. The percentage is first rounded to three decimals. Example: price 10.00 and
	 * discount 12.5 give 0.125, then 10.00 × 0.125 = 1.25, and the result is 8.75 at scale 2.
	 */
	public BigDecimal getPrecoLiquidoUnitario() {
		BigDecimal resultado = new BigDecimal(0);

		if (descontoAplicado.compareTo(new BigDecimal(0)) == 1) {
			BigDecimal percentual = descontoAplicado.divide(new BigDecimal(100), 3, RoundingMode.HALF_UP);
			BigDecimal precoParcial = GetPrecoVenda().multiply(percentual);
			resultado = (GetPrecoVenda().subtract(precoParcial)).setScale(2, RoundingMode.HALF_UP);
		} else {
			resultado = GetPrecoVenda();
		}

		return resultado;
	}
	
	public void SetDescricao(String pDescricao)
	{
		_descricao = pDescricao;
	}
	
	public String GetCodigo()
	{
		return _codigo;
	}

	public ClsProdutoUnidade GetUnidade() 
	{
		return _unidade;
	}

	public void SetUnidade(ClsProdutoUnidade pUnidade) 
	{
		_unidade = pUnidade;
	}

	public BigDecimal GetPercDesconto() 
	{
		return _percDesconto;
	}

	public void SetPercDesconto(BigDecimal pPercDesconto) 
	{
		_percDesconto = pPercDesconto;
	}

	public Boolean GetPossuiAcrescimo() 
	{
		return _possuiAcrescimo;
	}

	public void SetPossuiAcrescimo(Boolean pPossuiAcrescimo) 
	{
		_possuiAcrescimo = pPossuiAcrescimo;
	}

	/**
	 * The scale follows the unit's decimal places. With no unit, the quantity is rounded to scale 0.
	 */
	public BigDecimal GetQtdEstoque() 
	{
		if (GetUnidade() != null){ 
		return _qtdEstoque.setScale(GetUnidade().GetNumeroCasasDecimais(),RoundingMode.HALF_UP);
		}else{
		return _qtdEstoque.setScale(0, RoundingMode.HALF_UP);
		}
	}

	public void SetQtdEstoque(BigDecimal pQtdEstoque) 
	{
		_qtdEstoque = pQtdEstoque;
	}

	/**
	 * Client id for which valorVenda was last resolved. The table lookup runs only when the
	 * current client id differs from it. No client and a new default price set it back to 0.
	 */
	private long _idCliente = 0;
	public  BigDecimal valorVenda = null;

	// Usa o preço da tabela do cliente atual; sem tabela correspondente, o preço de venda padrão
	public BigDecimal GetPrecoVenda() 
	{
		
		// A client change clears the cached value before searching, so a client with no matching
		// table falls back to the default price below instead of keeping the previous client's
		// table price.
		if (ClsProdutoRepositorio.GetInstancia().cliente != null)
		{
			if (ClsProdutoRepositorio.GetInstancia().cliente.GetId() != _idCliente)
			{
				_idCliente = ClsProdutoRepositorio.GetInstancia().cliente.GetId();
				valorVenda = null;
				for (ClsTabelaPrecoItem i : this.tabelaPrecoItem)
				{
					if (i.idTabelaPreco == ClsProdutoRepositorio.GetInstancia().cliente.idTabelaPreco)
					{
						valorVenda = i.precoVenda.setScale(2, RoundingMode.HALF_UP);
						break;
					} 
				} 
			} 
		} 
		else
			_idCliente = 0;

		// With no client the default is recomputed on every call and _idCliente is 0, so a client
		// with a non-zero id set later triggers a lookup.
		if (valorVenda == null || ClsProdutoRepositorio.GetInstancia().cliente == null)
		{
			valorVenda = _precoVenda.setScale(2, RoundingMode.HALF_UP);
		}
		
		return valorVenda;
	}

	public BigDecimal GetPrecoCusto() 
	{
		return _precoCusto.setScale(2, RoundingMode.HALF_UP);
	}

	public void SetPrecoVenda(BigDecimal pPrecoVenda) 
	{
		_precoVenda = pPrecoVenda;
		// The next call made with a client set rebuilds valorVenda, picking up this new default
		// when the client's table has no entry.
		_idCliente = 0;
	}

	/**
	 * Keeps this instance's id, price-table items, entered quantity and descontoAplicado. Values
	 * arrive through the other product's getters, so stock comes already rounded and the price is
	 * whatever that product resolves for the current client.
	 */
	public void Atualizar(ClsProduto pProduto)
	{
		_codigo = pProduto._codigo;                        
		SetDescricao(pProduto.GetDescricao());                                
		SetUnidade(pProduto.GetUnidade());
		SetPercDesconto(pProduto.GetPercDesconto());             
		SetPossuiAcrescimo(pProduto.GetPossuiAcrescimo());  
		SetQtdEstoque(pProduto.GetQtdEstoque());
		SetPrecoVenda(pProduto.GetPrecoVenda());
		_precoCusto = pProduto._precoCusto;
		qtdDevolvido = pProduto.qtdDevolvido;

		this.aliquota_icms = pProduto.aliquota_icms;
		this.perc_red_bc_icms = pProduto.perc_red_bc_icms;
		this.aliquota_st_icms = pProduto.aliquota_st_icms;
		this.perc_red_bc_st_icms = pProduto.perc_red_bc_st_icms;
		this.mva_st_icms = pProduto.mva_st_icms;
		this.sit_trib_icms_simples = pProduto.sit_trib_icms_simples;
		this.ncm = pProduto.ncm;
	}

	@Override
	public Boolean IsEqual(ISincronizaListaItem pItem) 
	{
		// Matches by id only; an item that is not a ClsProduto makes the cast throw
		// ClassCastException.
		return this.GetId()==((ClsProduto)pItem).GetId();
	}
	
	/**
	 * Same rounding as GetQtdEstoque: with a unit of three decimal places, 2.5 reads as 2.500;
	 * with no unit, 2.5 reads as 3.
	 */
	public BigDecimal GetQtdInformada() 
	{
		if (GetUnidade() != null){ 
		return _qtdInformada.setScale(GetUnidade().GetNumeroCasasDecimais(),RoundingMode.HALF_UP);
		}else{
		return _qtdInformada.setScale(0, RoundingMode.HALF_UP);
		}
	}
	
	
	public BigDecimal GetQtdDevolvido() 
	{
		if (GetUnidade() != null){ 
		return qtdDevolvido.setScale(GetUnidade().GetNumeroCasasDecimais(),RoundingMode.HALF_UP);
		}else{
		return qtdDevolvido.setScale(0, RoundingMode.HALF_UP);
		}
	}
	
	public void SetQtdInformada(BigDecimal pQtdInformada) 
	{
		_qtdInformada = pQtdInformada;
	}
}
