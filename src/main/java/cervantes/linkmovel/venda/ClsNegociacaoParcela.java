/*
 * Holds one installment of a sale: due date, payment form, amount, the owning sale and the
 * server-side id. Save writes the due date, payment form, amount and the sale's local id into the
 * local SQLite table, then takes the table's highest local id as this installment's id. Save needs
 * the sale, due date and amount to be set first.
 */
package cervantes.linkmovel.venda;

import android.content.ContentValues;
import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDSQLite;

import java.math.BigDecimal;
import java.util.Date;

public class ClsNegociacaoParcela {
	public ClsNegociacaoParcela(){

	}

	public ClsNegociacaoParcela(long pIdLocal, ClsNegociacaoFull pNegociacao,
								Date pDataVencimento, EnumFormaPagamento pFormaPagamento,
								BigDecimal pValor, long pIdTransmitida) {
		this.SetIdLocal(pIdLocal);
		this.SetNegociacao(pNegociacao);
		this.SetDataVencimento(pDataVencimento);
		this.SetFormaPagamento(pFormaPagamento);
		this.SetValor(pValor);
		this.SetIdTransmitida(pIdTransmitida);
	}

	// Enums
	public enum EnumFormaPagamento{
		Boleto,
		Nota_Promissoria,
		Outros
	}

	// Private vars
	private long _idLocal;
	private ClsNegociacaoFull _negociacao;
	private Date _dataVencimento;
	/**
	 * Installments default to the "Outros" payment form unless one is set.
	 */
	private EnumFormaPagamento _formaPagamento = EnumFormaPagamento.Outros;
	private BigDecimal _valor;
	private long _idTransmitida;

	// Getters and Setters
	public long GetIdLocal() {
		return _idLocal;
	}

	public void SetIdLocal(long pIdLocal) {
		this._idLocal = pIdLocal;
	}

	public ClsNegociacaoFull GetNegociacao() {
		return _negociacao;
	}

	public void SetNegociacao(ClsNegociacaoFull pNegociacao) {
		this._negociacao = pNegociacao;
	}

	public Date GetDataVencimento() {
		return _dataVencimento;
	}

	public void SetDataVencimento(Date pDataVencimento) {
		this._dataVencimento = pDataVencimento;
	}

	public EnumFormaPagamento GetFormaPagamento() {
		return _formaPagamento;
	}

	public void SetFormaPagamento(EnumFormaPagamento pFormaPagamento) {
		this._formaPagamento = pFormaPagamento;
	}

	public BigDecimal GetValor() {
		return _valor;
	}

	public void SetValor(BigDecimal pValor) {
		this._valor = pValor;
	}

	public long GetIdTransmitida() {
		return _idTransmitida;
	}

	public void SetIdTransmitida(long pIdTransmitida) {
		this._idTransmitida = pIdTransmitida;
	}

	// Methods
	public void Save(){
		// No validation happens here, so a null sale, date or amount throws NullPointerException
		// while the values are built.
		ContentValues cv = new ContentValues();

		cv.put("id_negociacao_local", this.GetNegociacao().GetIdLocal());
		// The due date is stored as Date.toString text, and the payment form as the enum
		// constant's name.
		cv.put("data_vencimento", this.GetDataVencimento().toString());
		cv.put("forma_pagamento", this.GetFormaPagamento().toString());
		cv.put("valor", this.GetValor().toString());

		ClsBDSQLite.GetInstancia().GetDB().insert("negociacao_parcela", null, cv);

		// The highest id in the table is read back as this row's local id.
		Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(
				"SELECT id_negociacao_parcela_local FROM negociacao_parcela ORDER BY id_negociacao_parcela_local DESC LIMIT 1;", new String[]{});
		if (c.moveToFirst()){
			this.SetIdLocal(c.getLong(c.getColumnIndex("id_negociacao_parcela_local")));
		}
		c.close();
	}

}
