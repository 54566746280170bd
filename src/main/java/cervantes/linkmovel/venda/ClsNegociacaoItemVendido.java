/*
 * Models one product line of a sale and derives every money figure from its gross price,
 * surcharge, discount and quantities. Net unit price feeds the net, sold and returned totals, and
 * the net total in turn feeds the ICMS and ICMS-ST tax values and bases. Save validates the line
 * and inserts it into the local SQLite table, then reads back its local id. Transmitir sends the
 * sold and returned quantities to the PostgreSQL server and refreshes the product's stock from the
 * values the server reports. Almost every quantity figure reads the product's unit, so a product
 * must be set first.
 */
package cervantes.linkmovel.venda;

import android.content.ContentValues;
import android.database.Cursor;

import cervantes.linkmovel.cadastros.ClsProduto;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;
import cervantes.linkmovel.padroes.ExcPrecoBrutoUnitarioMenorZero;
import cervantes.linkmovel.padroes.ExcProdutoNaoInformado;
import cervantes.linkmovel.padroes.ExcQtdMenorZero;
import cervantes.linkmovel.padroes.ExcValorAcrescimoPadraoMenorZero;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClsNegociacaoItemVendido {
	public ClsNegociacaoItemVendido(){

	}

	/**
	 * Routes the discount through SetDescontoPercentual, so a value above 100 is ignored and the
	 * default of zero stays.
	 */
	public ClsNegociacaoItemVendido(long pIdLocal, ClsNegociacaoFull pOwner,
									ClsProduto pProduto, BigDecimal pQtd,
									BigDecimal pPrecoBrutoUnitario, BigDecimal pValorAcrescimoPadrao, BigDecimal pDescontoPercentual, BigDecimal pQtdDevolvido) {
		_idLocal = pIdLocal;
		_owner = pOwner;
		_produto = pProduto;
		_qtd = pQtd;
		qtdDevolvido = pQtdDevolvido;
		_precoBrutoUnitario = pPrecoBrutoUnitario;
		_valorAcrescimoPadrao = pValorAcrescimoPadrao;
		SetDescontoPercentual(pDescontoPercentual);

	}

	// Private vars
	private long _idLocal;
	private ClsNegociacaoFull _owner;
	private ClsProduto _produto;
	/**
	 * Ordered quantity, returns included; the default of one applies only to the no-argument
	 * constructor.
	 */
	private BigDecimal _qtd = new BigDecimal(1);
	private long _idTransmitido;
	/**
	 * Quantity given back; it is subtracted from _qtd for the net figures and is sent separately
	 * on transmission.
	 */
	public BigDecimal qtdDevolvido = new BigDecimal(0);
	private BigDecimal _precoBrutoUnitario;
	private BigDecimal _valorAcrescimoPadrao;
	private BigDecimal _descontoPercentual = new BigDecimal(0);

	/**
	 * Price that the discount applies to: gross price plus the default surcharge.
	 */
	public BigDecimal GetBaseCalculoUnitario (){return GetPrecoBrutoUnitario().add(GetValorAcrescimoPadrao()); }

	public BigDecimal GetPrecoLiquidoUnitario (){

		// The percentage becomes a fraction with four decimals, the base is reduced by that share,
		// and the result is rounded to cents. Example: base 9.99 and discount 3.33 give 0.0333,
		// then 9.99 - 0.332667 = 9.657333, which rounds to 9.66.
		return GetBaseCalculoUnitario().subtract(GetBaseCalculoUnitario().multiply(GetDescontoPercentual().divide(new BigDecimal(100), 4, RoundingMode.HALF_UP))).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Net line total over the quantity left after returns. Example: qtd 5, returned 2 and net unit
	 * 10.50 give 3 x 10.50 = 31.50, while the sold total is 52.50 and the returned total 21.00.
	 */
	public BigDecimal GetPrecoLiquidoTotal(){
		return GetPrecoLiquidoUnitario().multiply(GetQtdConsiderandoDevolucao()).setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal GetPrecoLiquidoDevolvidoTotal(){
		return GetPrecoLiquidoUnitario().multiply(qtdDevolvido).setScale(2, RoundingMode.HALF_UP);
	}

	public BigDecimal GetPrecoLiquidoVendidoTotal(){
		return GetPrecoLiquidoUnitario().multiply(GetQtd()).setScale(2, RoundingMode.HALF_UP);
	}

	// Getters and Setters
	public long GetIdLocal() {
		return _idLocal;
	}

	public void SetIdLocal(long pIdLocal) {
		_idLocal = pIdLocal;
	}

	public ClsNegociacaoFull GetOwner() {
		return _owner;
	}


	public ClsProduto GetProduto(){
		return _produto;
	}

	public void SetProduto(ClsProduto pProduto){
		_produto = pProduto;
	}

	public BigDecimal GetQtd() {
		// The scale comes from the unit's decimal places, or zero with no unit. setScale without a
		// rounding mode throws ArithmeticException when digits would be lost, so 2.5 with zero
		// places fails. A null product throws NullPointerException.
		return this._produto.GetUnidade() != null ? _qtd.setScale(this._produto.GetUnidade().GetNumeroCasasDecimais()) : _qtd.setScale(0);
	}

	public BigDecimal GetQtdConsiderandoDevolucao() {
		// Same scaling rule as GetQtd, applied to quantity minus returns. A return larger than the
		// quantity gives a negative result.
		return this._produto.GetUnidade() != null ? _qtd.subtract(qtdDevolvido).setScale(this._produto.GetUnidade().GetNumeroCasasDecimais()) : _qtd.subtract(qtdDevolvido).setScale(0);
	}

	public void SetQtd(BigDecimal pQtd) {
		_qtd = pQtd;
	}

	public BigDecimal GetPrecoBrutoUnitario() {
		return _precoBrutoUnitario;
	}

	public void SetPrecoBrutoUnitario(BigDecimal pPrecoBrutoUnitario) {
		_precoBrutoUnitario = pPrecoBrutoUnitario;
	}

	private BigDecimal GetValorAcrescimoPadrao() {
		return _valorAcrescimoPadrao;
	}

	public void SetValorAcrescimoPadrao(BigDecimal pValorAcrescimoPadrao) {
		_valorAcrescimoPadrao = pValorAcrescimoPadrao;
	}

	public BigDecimal GetDescontoPercentual() {
		return _descontoPercentual;
	}

	public BigDecimal GetValorDoIcms(){

		BigDecimal vReturn;

		try{

			// These six tax situation codes carry no own ICMS on the line. Any exception, such as
			// a null code or rate, falls to the catch and yields zero.
			if (GetProduto().sit_trib_icms_simples.equals("010") || GetProduto().sit_trib_icms_simples.equals("500") || GetProduto().sit_trib_icms_simples.equals("202") || GetProduto().sit_trib_icms_simples.equals("201") || GetProduto().sit_trib_icms_simples.equals("070") || GetProduto().sit_trib_icms_simples.equals("060")){
				vReturn = new BigDecimal(0);
			}else{

				BigDecimal vT = GetPrecoLiquidoTotal();
				BigDecimal cem = new BigDecimal(100);

				// A zero or negative rate gives no tax. Example: net total 100.00 at rate 18 gives
				// 18.
				if(_produto.aliquota_icms.compareTo( new BigDecimal(0)) == 1){
					vReturn = vT.multiply(this._produto.aliquota_icms).divide(cem);
				}else{
					vReturn = new BigDecimal(0);
				}
			}

			return vReturn;

		} catch (Exception e) {
			return new BigDecimal(0);
		}

	}

	/**
	 * Computes the ST tax from the ST rate and MVA on the net line total. The same six codes, and
	 * any exception, yield zero.
	 */
	public BigDecimal GetValorDoIcmsSt(){

		BigDecimal vReturn;

		try{

			if (GetProduto().sit_trib_icms_simples.equals("010") || GetProduto().sit_trib_icms_simples.equals("500") || GetProduto().sit_trib_icms_simples.equals("202") || GetProduto().sit_trib_icms_simples.equals("201") || GetProduto().sit_trib_icms_simples.equals("070") || GetProduto().sit_trib_icms_simples.equals("060")){
				vReturn = new BigDecimal(0);
			}else{

				BigDecimal vT = GetPrecoLiquidoTotal();
				BigDecimal cem = new BigDecimal(100);

				BigDecimal vRedStIcms = this._produto.perc_red_bc_st_icms;
				BigDecimal vIcms = this._produto.aliquota_st_icms;
				BigDecimal vMva = this._produto.mva_st_icms;

				// With a base reduction, ST on the raised and reduced base minus own ICMS on the
				// reduced net total. Example: total 100, MVA 40, reduction 10, rate 18 gives base
				// 140, reduced 126, ST 22.68, own 90 x 18% = 16.2, result 6.48.
				if(vRedStIcms.compareTo( new BigDecimal(0)) == 1){

					BigDecimal vBC = vT.add(vT.multiply(vMva).divide(cem));

					BigDecimal vBCProprio = vBC.subtract(vBC.multiply(vRedStIcms).divide(cem));
					BigDecimal vICMSST = vBCProprio.multiply(vIcms).divide(cem);

					BigDecimal vBCICMSProprio = vT.subtract(vT.multiply(vRedStIcms).divide(cem));
					BigDecimal vICMSProprio = vBCICMSProprio.multiply(vIcms).divide(cem);

					vReturn = vICMSST.subtract(vICMSProprio);

				}else{
					// Without reduction, only the MVA margin is taxed: 100 x 40% = 40, then 40 x
					// 18% = 7.2.
					BigDecimal val1 = vT.multiply(vMva).divide(new BigDecimal(100));
					vReturn = val1.multiply(vIcms).divide(new BigDecimal(100));
				}
			}

			return vReturn;

		} catch (Exception e) {
			return new BigDecimal(0);
		}

	}

	/**
	 * Own ICMS base: the net total only when the product has no positive ST rate, otherwise zero;
	 * the six codes and any exception also give zero.
	 */
	public BigDecimal GetValorBaseCalcIcms(){

		BigDecimal vReturn;

		try{

           if (GetProduto().sit_trib_icms_simples.equals("010") || GetProduto().sit_trib_icms_simples.equals("500") || GetProduto().sit_trib_icms_simples.equals("202") || GetProduto().sit_trib_icms_simples.equals("201") || GetProduto().sit_trib_icms_simples.equals("070") || GetProduto().sit_trib_icms_simples.equals("060")){
                vReturn = new BigDecimal(0);
			}else{
               if (this._produto.aliquota_st_icms.compareTo(new BigDecimal(0)) <= 0){
				   vReturn = GetPrecoLiquidoTotal();
			   }else{
				   vReturn = new BigDecimal(0);
			   }
			}

			return vReturn;

		} catch (Exception e) {
			return new BigDecimal(0);
		}

	}

	/**
	 * ST base with no tax-situation check, so it is computed for every code; only an exception
	 * yields zero.
	 */
	public BigDecimal GetValorBaseCalcIcmsSt(){

		BigDecimal vReturn;

		try{

					BigDecimal vT = GetPrecoLiquidoTotal();
					BigDecimal cem = new BigDecimal(100);

					BigDecimal vRedStIcms = this._produto.perc_red_bc_st_icms;
					BigDecimal vMva = this._produto.mva_st_icms;

					// With total 100, MVA 40 and reduction 10 the base is 140 reduced to 126; with
					// no reduction it is 100 + 40 = 140.
					if(vRedStIcms.compareTo( new BigDecimal(0)) == 1){

						BigDecimal vBC = vT.add(vT.multiply(vMva).divide(cem));

						BigDecimal vBCProprio = vBC.subtract(vBC.multiply(vRedStIcms).divide(cem));

						vReturn = vBCProprio;
					}else{
						BigDecimal val1 = vT.multiply(vMva).divide(cem);
						vReturn = vT.add(val1);
					}


			return vReturn;

		} catch (Exception e) {
			return new BigDecimal(0);
		}

	}

	public void SetDescontoPercentual(BigDecimal pDescontoPercentual) {
		// Discounts above 100 percent are silently ignored and the previous value kept; negative
		// values are accepted.
		if (pDescontoPercentual.compareTo(new BigDecimal(100)) <= 0){
			_descontoPercentual = pDescontoPercentual;
		}
	}

	// Methods
	public void Save() throws Exception{
		// The product check must come first because GetQtd dereferences the product's unit.
		if (this.GetProduto() == null)
			throw new ExcProdutoNaoInformado();

		if (this.GetQtd().compareTo(new BigDecimal(0)) == -1)
			throw new ExcQtdMenorZero();

		if (this.GetPrecoBrutoUnitario().compareTo(new BigDecimal(0)) == -1)
			throw new ExcPrecoBrutoUnitarioMenorZero();

		if (this.GetValorAcrescimoPadrao().compareTo(new BigDecimal(0)) == -1)
			throw new ExcValorAcrescimoPadraoMenorZero();

		ContentValues cv = new ContentValues();

		// The owning sale must already have its local id from its own save, since this is the link
		// column.
		cv.put("id_negociacao_local", this.GetOwner().GetIdLocal());
		cv.put("id_produto", this.GetProduto().GetId());
		cv.put("qtd", this.GetQtd().toString());
		cv.put("qtd_devolvido", this.qtdDevolvido.toString());
		cv.put("preco_bruto_unitario", this.GetPrecoBrutoUnitario().toString());
		cv.put("desconto_percentual", this.GetDescontoPercentual().toString());

		// The surcharge column is written only for products flagged as having a surcharge.
		if (this.GetProduto().GetPossuiAcrescimo()){
			cv.put("valor_acrescimo_padrao", this.GetValorAcrescimoPadrao().toString());
		}

		// insert returns -1 on failure, which turns into an exception here.
		long returnInsert = ClsBDSQLite.GetInstancia().GetDB().insert("negociacao_item_vendido", null, cv);

		if (returnInsert < 0){
			throw new Exception("Negociação não inserida.");
		}
		else {
			// Takes the highest local id in the table as this row's id, so it relies on this
			// insert being the latest one.
			Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(
					"SELECT id_negociacao_item_vendido_local FROM negociacao_item_vendido ORDER BY id_negociacao_item_vendido_local DESC LIMIT 1;", new String[]{});
			if (c.moveToFirst()){
				this.SetIdLocal(c.getLong(c.getColumnIndex("id_negociacao_item_vendido_local")));
			}
			c.close();
		}
	}

	/**
	 * Needs the owner's transmitted id, which fills the id_negociacao column of both inserts.
	 * pNroItem is the item number sent with the sold row.
	 */
	public void Transmitir(int pNroItem) throws ClassNotFoundException, SQLException, Exception {

		String sql;

		// The sold row goes only when the ordered quantity is positive. The quantity sent is the
		// full ordered amount, and returns are posted separately below.
		if (this._qtd.compareTo(new BigDecimal(0)) > 0) {

			String descontoPercentual;
			String preco;
			String acrescimo = String.valueOf(this.GetValorAcrescimoPadrao()).replace(',', '.');

			// With the server flag set, the gross price, surcharge and discount are sent. Otherwise
			// the net unit price, which already holds the surcharge, is sent with a zero discount
			// and surcharge, so neither is applied twice.
			if (ClsBDPostgreSQL.GetInstancia().descontoItemVendido) {

				descontoPercentual = String.valueOf(this.GetDescontoPercentual()).replace(',', '.');
				preco = String.valueOf(this.GetPrecoBrutoUnitario()).replace(',', '.');

			} else {
				descontoPercentual = "0.00";
				preco = String.valueOf(this.GetPrecoLiquidoUnitario()).replace(',', '.');
				acrescimo = "0.00";
			}

			sql = "INSERT INTO negociacao_item_vendido(id_negociacao, venda, id_produto, qtd, preco_bruto_unitario, desconto_percentual, valor_acrescimo_padrao, preco_custo_produto, outros_custos_produto, preco_venda_produto, comissao_produto, numero_item)" +
					"VALUES (" + this.GetOwner().GetIdTransmitida() + ", TRUE, " + this.GetProduto().GetId()
					+ ", " + String.valueOf(this.GetQtd()).replace(',', '.') + ", "
					+ preco + ", "
					+ descontoPercentual + ", " + acrescimo
					+ ", 0, 0, 0, 0, " + pNroItem + ") RETURNING (SELECT qtd_estoque FROM produto WHERE produto.id_produto = negociacao_item_vendido.id_produto) AS qtd_estoque;";

			// RETURNING hands back the product's stock after the insert, and that value is copied
			// onto the local product.
			ResultSet r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetornoSameConnection(sql);

			if (r.next()){
				this.GetProduto().SetQtdEstoque(BigDecimal.valueOf(r.getDouble("qtd_estoque")));
			}

			r.close();
		}
		// Returns go to a separate table priced at the net unit price, and then the stock is
		// queried again so the product reflects the return.
		if (this.qtdDevolvido.compareTo(new BigDecimal(0)) > 0) {
			sql = "INSERT INTO negociacao_item_devolvido( id_negociacao, venda, id_produto, qtd, preco_liquido_unitario, comissao_produto, preco_custo_produto, outros_custos_produto, preco_venda_produto) " +
					"VALUES ("+this.GetOwner().GetIdTransmitida()
					+", TRUE, "+this.GetProduto().GetId()+", " +
					this.qtdDevolvido.toString().replace(',', '.') + ", " +
					String.valueOf(this.GetPrecoLiquidoUnitario()).replace(',', '.')
					+", 0, 0, 0, 0);";

			ClsBDPostgreSQL.GetInstancia().ExecutarSqlSemRetornoSameConnection(sql);

			ResultSet r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetornoSameConnection("SELECT qtd_estoque FROM produto WHERE produto.id_produto = " + this.GetProduto().GetId());

			if (r.next()){
				this.GetProduto().SetQtdEstoque(BigDecimal.valueOf(r.getDouble("qtd_estoque")));
			}

			r.close();

		}


	}

}
