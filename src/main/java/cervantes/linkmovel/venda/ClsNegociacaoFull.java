/*
 * Holds one sale in memory and moves it between the local SQLite tables, the central PostgreSQL
 * database and a Bluetooth printer. Save writes the header row and then has each item save itself,
 * while Get and Fill rebuild a sale and its items from the local tables. GetFromExterno rebuilds a
 * sale from the central tables and merges returned products into the sold items. Transmitir
 * inserts the header centrally, sends each item with its position, and only then marks the local
 * row as sent. The totals come from the item list and the discount percentage, and both print
 * layouts build their text from one Nota.
 */
package cervantes.linkmovel.venda;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import cervantes.linkmovel.cadastros.ClsCliente;
import cervantes.linkmovel.cadastros.ClsClienteRepositorio;
import cervantes.linkmovel.cadastros.ClsNaturezaOperacao;
import cervantes.linkmovel.cadastros.ClsProduto;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.cadastros.ClsTransportadora;
import cervantes.linkmovel.cadastros.ClsUsuario;
import cervantes.linkmovel.cadastros.ClsUsuarioRepositorio;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;
import cervantes.linkmovel.padroes.ExcDescontoPercentualMenorZero;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A sale: header, items sold and returned. Stored in the local negociacao and
 * negociacao_item_vendido tables, transmitted to the central database and printed as a note.
 */
public class ClsNegociacaoFull {

	/**
	 * Used for every date written to or parsed from the local tables; the year-first, fixed-width
	 * pattern makes text order match time order for the ORDER BY data queries in Get.
	 */
	private static final String FORMATO_DATA = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord when Imprimir connects to the
	 * printer.
	 */
	private static final UUID UUID_SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * 0 until the first successful Save; Save inserts while it is 0 and otherwise updates the row
	 * with this id.
	 */
	private long _idLocal;
	/**
	 * Id of the row in the central database. It stays 0 until Transmitir or a load sets it, and
	 * while it is not positive Save stores NULL for it.
	 */
	private long _idTransmitida;
	private long _codigoNegociacaoTransmitida;
	private ClsCliente _cliente;
	private Date _data = new Date();
	/**
	 * A percentage, not a fraction: 10 means ten percent off the gross total.
	 */
	private BigDecimal _descontoPercentual = new BigDecimal(0);
	private BigDecimal _valorEntrada = new BigDecimal(0);
	private ClsUsuario _usuario;
	private ClsNegociacaoParcela.EnumFormaPagamento _formaPagamento = ClsNegociacaoParcela.EnumFormaPagamento.Nota_Promissoria;
	private List<ClsNegociacaoItemVendido> _itensVendidos = new ArrayList<ClsNegociacaoItemVendido>();
	public String obs = "";
	public String condicaoPagamento = "A Vista";
	/**
	 * Printed in the note header and written to the local row by Imprimir after a successful send.
	 */
	public long nroNtImpressa = 0;
	/**
	 * Filled from the central database by Transmitir and GetFromExterno; Save does not store it
	 * locally.
	 */
	public long senhaAtendimento = 0;

	// Getters and Setters
	public long GetIdLocal() { return _idLocal; }
	public void SetIdLocal(long pIdLocal) { _idLocal = pIdLocal; }
	public long GetIdTransmitida() { return _idTransmitida; }
	public void SetIdTransmitida(long pIdTransmitida) { _idTransmitida = pIdTransmitida; }
	public void SetCodigoNegociacaoTransmitida(long pCodigo) { _codigoNegociacaoTransmitida = pCodigo; }
	public ClsCliente GetCliente() { return _cliente; }
	public Date GetData() { return _data; }
	public void SetData(Date pData) { _data = pData; }
	public BigDecimal GetValorEntrada() { return _valorEntrada; }
	public void SetValorEntrada(BigDecimal pValorEntrada) { _valorEntrada = pValorEntrada; }
	public void SetDescontoPercentual(BigDecimal pDescontoPercentual) { _descontoPercentual = pDescontoPercentual; }
	public ClsUsuario GetUsuario() { return _usuario; }
	public void SetUsuario(ClsUsuario pUsuario) { _usuario = pUsuario; }
	public ClsNegociacaoParcela.EnumFormaPagamento getFormaPagamento() { return _formaPagamento; }
	public void setFormaPagamento(ClsNegociacaoParcela.EnumFormaPagamento pFormaPagamento) { _formaPagamento = pFormaPagamento; }
	/**
	 * Returns the live list, so changes made through it change the totals and what Save and
	 * Transmitir write.
	 */
	public List<ClsNegociacaoItemVendido> GetItensVendidos() { return _itensVendidos; }
	public void AddItemVendido(ClsNegociacaoItemVendido pItem) { _itensVendidos.add(pItem); }

	/**
	 * Also hands the client to the product repository, whose products take their price from the
	 * client's price table.
	 */
	public void SetCliente(ClsCliente pCliente) {
		_cliente = pCliente;
		// The repository holds one client field, so the last sale given a client sets it for later
		// product lookups.
		ClsProdutoRepositorio.GetInstancia().cliente = pCliente;
	}

	/**
	 * Sums each item's net total as given by GetPrecoLiquidoTotal and leaves the sale-level
	 * discount to GetValorTotalVenda. An empty item list gives 0.
	 */
	public BigDecimal GetValorTotalBruto() {
		BigDecimal total = new BigDecimal(0);
		for (ClsNegociacaoItemVendido item : _itensVendidos)
			total = total.add(item.GetPrecoLiquidoTotal());
		return total;
	}

	/**
	 * The gross total less the sale's discount percentage, to 2 decimals.
	 */
	public BigDecimal GetValorTotalVenda() {
		BigDecimal bruto = GetValorTotalBruto();
		// Example: a gross of 33.33 with a 2.5 discount takes off 33.33 x 2.5 / 100 = 0.83325,
		// leaving 32.49675, which rounds half up to 32.50. Dividing by 100 always terminates, so
		// divide() needs no rounding mode here.
		return bruto.subtract(bruto.multiply(_descontoPercentual).divide(new BigDecimal(100)))
				.setScale(2, RoundingMode.HALF_UP);
	}

	// Methods
	/**
	 * Inserts the sale, or updates it when it has a local id, and replaces its items.
	 */
	public void Save() throws Exception {
		// A negative discount is refused before anything is written, so the row and its items stay
		// as they were.
		if (_descontoPercentual.compareTo(new BigDecimal(0)) < 0)
			throw new ExcDescontoPercentualMenorZero();

		ContentValues cv = new ContentValues();
		// Written as text in FORMATO_DATA, the same form that Fill parses back.
		cv.put("data", new SimpleDateFormat(FORMATO_DATA).format(_data));
		cv.put("id_cliente", _cliente != null ? _cliente.GetId() : null);
		cv.put("desconto_percentual", _descontoPercentual.toString());
		cv.put("valor_entrada", _valorEntrada.toString());
		cv.put("id_usuario", _usuario != null ? _usuario.GetId() : null);
		cv.put("valor_total_venda", GetValorTotalVenda().toString());
		// The transmitted id and code are stored only once the sale has a positive transmitted id;
		// otherwise both columns get NULL.
		cv.put("id_negociacao_transmitida", _idTransmitida > 0 ? _idTransmitida : null);
		cv.put("codigo_negociacao_transmitida", _idTransmitida > 0 ? _codigoNegociacaoTransmitida : null);
		cv.put("condicao_pagamento", condicaoPagamento);
		cv.put("forma_pagamento", _formaPagamento.toString());
		cv.put("obs", obs);
		cv.put("nro_nt_impressa", nroNtImpressa);

		if (_idLocal == 0) {
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
			_idLocal = ClsBDSQLite.GetInstancia().GetDB().insert("negociacao", null, cv);
			if (_idLocal < 0) {
				// Reset so the object still counts as unsaved and a later Save tries the insert
				// again instead of updating row -1.
				_idLocal = 0;
				throw new Exception("Negociação não inserida.");
			}
		} else
			ClsBDSQLite.GetInstancia().GetDB().update("negociacao", cv, "id_negociacao_local = ?", new String[] { String.valueOf(_idLocal) });

		// The stored items of this sale are removed first and the loop then saves the current
		// list, so an item dropped from the list does not stay in the table. The header is written
		// before this, so _idLocal is already set when the items save.
		ClsBDSQLite.GetInstancia().GetDB().delete("negociacao_item_vendido", "id_negociacao_local = ?", new String[] { String.valueOf(_idLocal) });
		for (ClsNegociacaoItemVendido item : _itensVendidos)
			item.Save();
	}

	/**
	 * Removes the sale and its items. Foreign keys are off in SQLite, so the items go explicitly.
	 */
	public void Delete() {
		String[] args = new String[] { String.valueOf(_idLocal) };
		ClsBDSQLite.GetInstancia().GetDB().delete("negociacao_item_vendido", "id_negociacao_local = ?", args);
		ClsBDSQLite.GetInstancia().GetDB().delete("negociacao", "id_negociacao_local = ?", args);
	}

	/**
	 * The local sale with that local id, else the one with that transmitted id, else that client's
	 * latest; null when none. A zero argument is not looked up.
	 */
	public static ClsNegociacaoFull Get(long pIdLocal, long pIdTransmitida, long pIdCliente) throws Exception {
		// Columns and values pair by index and are tried in this order. The column name comes from
		// this fixed array, and the value is bound as a parameter.
		String[] colunas = { "id_negociacao_local", "id_negociacao_transmitida", "id_cliente" };
		long[] valores = { pIdLocal, pIdTransmitida, pIdCliente };

		for (int i = 0; i < colunas.length; i++) {
			// Example: Get(0, 55, 3) skips the local id and looks for transmitted id 55. Only if
			// that finds no row does it return client 3's latest sale.
			if (valores[i] == 0)
				continue;
			// Newest date first, with ties broken by the higher local id, and LIMIT 1 picks a
			// single row even when a client has many sales.
			Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery("SELECT * FROM negociacao WHERE " + colunas[i]
					+ " = ? ORDER BY data DESC, id_negociacao_local DESC LIMIT 1;", new String[] { String.valueOf(valores[i]) });
			try {
				if (c.moveToFirst())
					return Fill(c);
			} finally {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Builds a sale from the current cursor row, then loads its items with a second query on the
	 * same local id.
	 */
	private static ClsNegociacaoFull Fill(Cursor c) throws Exception {
		ClsNegociacaoFull neg = new ClsNegociacaoFull();
		neg._idLocal = c.getLong(c.getColumnIndex("id_negociacao_local"));
		neg._data = new SimpleDateFormat(FORMATO_DATA).parse(c.getString(c.getColumnIndex("data")));
		// Goes through SetCliente rather than the field, so the product repository has this client
		// before the item products are looked up below.
		neg.SetCliente(ClsClienteRepositorio.GetInstancia().Find(c.getLong(c.getColumnIndex("id_cliente"))));
		neg._descontoPercentual = new BigDecimal(c.getString(c.getColumnIndex("desconto_percentual")));
		neg._valorEntrada = new BigDecimal(c.getString(c.getColumnIndex("valor_entrada")));
		neg._usuario = ClsUsuarioRepositorio.GetInstancia().Find(c.getLong(c.getColumnIndex("id_usuario")));
		neg._idTransmitida = c.getLong(c.getColumnIndex("id_negociacao_transmitida"));
		neg._codigoNegociacaoTransmitida = c.getLong(c.getColumnIndex("codigo_negociacao_transmitida"));
		neg.condicaoPagamento = c.getString(c.getColumnIndex("condicao_pagamento"));
		// valueOf throws IllegalArgumentException when the stored text is not the name of a
		// constant of the enum.
		neg._formaPagamento = ClsNegociacaoParcela.EnumFormaPagamento.valueOf(c.getString(c.getColumnIndex("forma_pagamento")));
		// A NULL obs reads as an empty string, matching the field's default.
		neg.obs = c.isNull(c.getColumnIndex("obs")) ? "" : c.getString(c.getColumnIndex("obs"));
		neg.nroNtImpressa = c.getLong(c.getColumnIndex("nro_nt_impressa"));

		Cursor ci = ClsBDSQLite.GetInstancia().GetDB().rawQuery(
				"SELECT * FROM negociacao_item_vendido WHERE id_negociacao_local = ? ORDER BY id_negociacao_item_vendido_local;",
				new String[] { String.valueOf(neg._idLocal) });
		// Items come back in the order of their local ids.
		while (ci.moveToNext()) {
			// An item whose product is no longer in the repository is left out.
			ClsProduto produto = ClsProdutoRepositorio.GetInstancia().Find(ci.getLong(ci.getColumnIndex("id_produto")));
			if (produto == null)
				continue;
			// A NULL extra value reads as 0; the other numeric columns are turned into BigDecimal
			// from their text.
			int acrescimo = ci.getColumnIndex("valor_acrescimo_padrao");
			neg.AddItemVendido(new ClsNegociacaoItemVendido(ci.getLong(ci.getColumnIndex("id_negociacao_item_vendido_local")), neg, produto,
					new BigDecimal(ci.getString(ci.getColumnIndex("qtd"))),
					new BigDecimal(ci.getString(ci.getColumnIndex("preco_bruto_unitario"))),
					ci.isNull(acrescimo) ? new BigDecimal(0) : new BigDecimal(ci.getString(acrescimo)),
					new BigDecimal(ci.getString(ci.getColumnIndex("desconto_percentual"))),
					new BigDecimal(ci.getString(ci.getColumnIndex("qtd_devolvido")))));
		}
		ci.close();
		return neg;
	}

	/**
	 * Sends the sale and its items to the central database on one connection, then records the
	 * transmitted id and code locally, which takes the sale out of the outbox.
	 */
	public void Transmitir(Context pContext) throws Exception {
		// The header insert and every item insert go through PrepararSqlSameConnection, on the
		// connection opened by Conectar.
		ClsBDPostgreSQL bd = ClsBDPostgreSQL.GetInstancia();
		bd.Conectar();

		// RETURNING hands back the central id, the sale code and the service number in the same
		// round trip.
		PreparedStatement sent = bd.PrepararSqlSameConnection(
				"INSERT INTO negociacao(data, id_cliente, id_usuario, desconto_percentual, valor_entrada, valor_total, "
						+ "forma_pagamento, condicao_pagamento, obs, serial) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
						+ "RETURNING id_negociacao, codigo_negociacao, senha_atendimento;");
		sent.setTimestamp(1, new Timestamp(_data.getTime()));
		sent.setObject(2, _cliente != null ? _cliente.GetId() : null, Types.BIGINT);
		sent.setObject(3, _usuario != null ? _usuario.GetId() : null, Types.BIGINT);
		sent.setBigDecimal(4, _descontoPercentual);
		sent.setBigDecimal(5, _valorEntrada);
		sent.setBigDecimal(6, GetValorTotalVenda());
		sent.setString(7, _formaPagamento.toString());
		sent.setString(8, condicaoPagamento);
		sent.setString(9, obs);
		// The device, identified as in ClsBDPostgreSQL.Registrar.
		sent.setString(10, Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID));

		// An INSERT of one row with RETURNING yields exactly one row, so next() is called once.
		ResultSet r = sent.executeQuery();
		r.next();
		_idTransmitida = r.getLong("id_negociacao");
		_codigoNegociacaoTransmitida = r.getLong("codigo_negociacao");
		senhaAtendimento = r.getLong("senha_atendimento");
		r.close();

		// Items are numbered 1, 2, 3 and so on, in list order.
		int nroItem = 1;
		for (ClsNegociacaoItemVendido item : _itensVendidos)
			item.Transmitir(nroItem++);

		// The local row is marked only after the header and all items were sent. If an item fails,
		// the exception leaves the local row without a transmitted id, though this object already
		// holds the new one.
		ContentValues cv = new ContentValues();
		cv.put("id_negociacao_transmitida", _idTransmitida);
		cv.put("codigo_negociacao_transmitida", _codigoNegociacaoTransmitida);
		// The transmission time is written in FORMATO_DATA, like the sale date.
		cv.put("data_hora_transmissao", new SimpleDateFormat(FORMATO_DATA).format(new Date()));
		ClsBDSQLite.GetInstancia().GetDB().update("negociacao", cv, "id_negociacao_local = ?", new String[] { String.valueOf(_idLocal) });
	}

	/**
	 * The central sale with that id, or that client's latest when the id is 0, with its sold and
	 * returned items. It is not stored locally here.
	 */
	public static ClsNegociacaoFull GetFromExterno(long pIdNegociacao, long pIdCliente) throws Exception {
		ClsBDPostgreSQL bd = ClsBDPostgreSQL.GetInstancia();
		bd.Conectar();

		// The filter column is chosen in the string and the value is always bound. Example: (0, 3)
		// reads client 3's newest central sale, while (120, 3) reads sale 120 and ignores the
		// client.
		PreparedStatement sent = bd.PrepararSqlSameConnection("SELECT * FROM negociacao WHERE "
				+ (pIdNegociacao != 0 ? "id_negociacao = ?" : "id_cliente = ?") + " ORDER BY data DESC, id_negociacao DESC LIMIT 1;");
		sent.setLong(1, pIdNegociacao != 0 ? pIdNegociacao : pIdCliente);
		ResultSet r = sent.executeQuery();
		// An empty result throws instead of returning null, unlike Get.
		if (!r.next())
			throw new Exception("Negociação não encontrada na base central.");

		ClsNegociacaoFull neg = new ClsNegociacaoFull();
		neg._idTransmitida = r.getLong("id_negociacao");
		neg._codigoNegociacaoTransmitida = r.getLong("codigo_negociacao");
		neg.senhaAtendimento = r.getLong("senha_atendimento");
		neg._data = new Date(r.getTimestamp("data").getTime());
		neg.SetCliente(ClsClienteRepositorio.GetInstancia().Find(r.getLong("id_cliente")));
		neg._usuario = ClsUsuarioRepositorio.GetInstancia().Find(r.getLong("id_usuario"));
		neg._descontoPercentual = r.getBigDecimal("desconto_percentual");
		neg._valorEntrada = r.getBigDecimal("valor_entrada");
		neg._formaPagamento = ClsNegociacaoParcela.EnumFormaPagamento.valueOf(r.getString("forma_pagamento"));
		neg.condicaoPagamento = r.getString("condicao_pagamento");
		neg.obs = r.getString("obs") == null ? "" : r.getString("obs");
		r.close();

		sent = bd.PrepararSqlSameConnection("SELECT id_produto, qtd, preco_bruto_unitario, desconto_percentual, valor_acrescimo_padrao "
				+ "FROM negociacao_item_vendido WHERE id_negociacao = ? ORDER BY numero_item;");
		sent.setLong(1, neg._idTransmitida);
		r = sent.executeQuery();
		while (r.next()) {
			ClsProduto produto = ClsProdutoRepositorio.GetInstancia().Find(r.getLong("id_produto"));
			// Items read from the central database have no local id (0) and no returned quantity
			// yet; the returns are merged in below.
			if (produto != null)
				neg.AddItemVendido(new ClsNegociacaoItemVendido(0, neg, produto, r.getBigDecimal("qtd"), r.getBigDecimal("preco_bruto_unitario"),
						r.getBigDecimal("valor_acrescimo_padrao"), r.getBigDecimal("desconto_percentual"), new BigDecimal(0)));
		}
		r.close();

		// A returned product joins the sold item of the same product, or comes as an item of its own.
		sent = bd.PrepararSqlSameConnection("SELECT id_produto, qtd, preco_liquido_unitario FROM negociacao_item_devolvido WHERE id_negociacao = ?;");
		sent.setLong(1, neg._idTransmitida);
		r = sent.executeQuery();
		while (r.next()) {
			ClsProduto produto = ClsProdutoRepositorio.GetInstancia().Find(r.getLong("id_produto"));
			if (produto == null)
				continue;
			ClsNegociacaoItemVendido item = null;
			// Matches on the same product object from the repository (==), not on its id. When
			// several sold items share the product, the last one gets the returned quantity.
			for (ClsNegociacaoItemVendido iv : neg._itensVendidos)
				if (iv.GetProduto() == produto)
					item = iv;
			// A product that was returned but not sold becomes its own item. It has quantity 0,
			// its net unit price taken as the gross price, no discount or extra, and the returned
			// quantity.
			if (item != null)
				item.qtdDevolvido = r.getBigDecimal("qtd");
			else
				neg.AddItemVendido(new ClsNegociacaoItemVendido(0, neg, produto, new BigDecimal(0), r.getBigDecimal("preco_liquido_unitario"),
						new BigDecimal(0), new BigDecimal(0), r.getBigDecimal("qtd")));
		}
		r.close();
		return neg;
	}

	// Printing
	/**
	 * One more than the highest note number of the local sales, 1 when there is none.
	 */
	public static long GetNextNroNota() {
		// Example: stored note numbers 3 and 7 give 8.
		Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery("SELECT MAX(nro_nt_impressa) FROM negociacao;", new String[] {});
		long nro = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return nro + 1;
	}

	/** Print layout 1: one line an item, values beside it. */
	public void ImprimeNotaZetty() throws Exception {
		Nota n = new Nota();
		StringBuilder sb = new StringBuilder();
		sb.append(n.cabecalho).append(n.natureza).append(n.cliente).append("------------------------------------------------\n");
		// Nota fills itens, valores and impostos with one entry per sold item, so index i of each
		// list is the same item. Each item prints its code and description, two spaces and then
		// quantity x unit = total, followed by the tax line indented by two spaces.
		for (int i = 0; i < n.itens.size(); i++)
			sb.append(n.itens.get(i)).append("  ").append(n.valores.get(i)).append('\n').append("  ").append(n.impostos.get(i)).append('\n');
		sb.append("------------------------------------------------\n").append(n.totaisImpostos).append(n.totais).append(n.transporte).append(n.rodape);
		Imprimir(sb.toString());
	}

	/** Print layout 2: an item's values and taxes under it, totals before the fiscal part. */
	public void ImprimeNotaJosias() throws Exception {
		Nota n = new Nota();
		StringBuilder sb = new StringBuilder();
		// Unlike the other layout, the nature of operation is printed after the totals rather than
		// right after the header.
		sb.append(n.cabecalho).append(n.cliente).append("================================\n");
		for (int i = 0; i < n.itens.size(); i++)
			sb.append(n.itens.get(i)).append('\n').append(n.valores.get(i)).append('\n').append(n.impostos.get(i)).append('\n');
		sb.append("================================\n").append(n.totais).append(n.natureza).append(n.totaisImpostos).append(n.transporte).append(n.rodape);
		Imprimir(sb.toString());
	}

	/**
	 * The parts of the note that both layouts print, each composed once.
	 */
	private class Nota {
		String cabecalho, natureza, cliente, totaisImpostos, totais, transporte, rodape;
		List<String> itens = new ArrayList<String>(), valores = new ArrayList<String>(), impostos = new ArrayList<String>();

		Nota() throws Exception {
			DecimalFormat df = new DecimalFormat("0.00");
			// Reads nroNtImpressa at construction, so the number must be set before an Imprime
			// method is called.
			cabecalho = "NOTA Nº " + nroNtImpressa + "   " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(_data) + "\n";

			ClsCliente cli = _cliente;
			// Without a client, the labels are printed with empty values.
			cliente = "Cliente: " + (cli != null ? cli.GetCodigo() + " - " + cli.GetNome() : "") + "\n"
					+ "CPF/CNPJ: " + (cli != null ? cli.GetCpfCnpj() : "") + "\n"
					+ "Endereço: " + (cli != null ? cli.getEndereco() : "") + "\n";

			BigDecimal bcIcms = new BigDecimal(0), icms = new BigDecimal(0), bcSt = new BigDecimal(0), st = new BigDecimal(0);
			boolean temSt = false;
			for (ClsNegociacaoItemVendido item : _itensVendidos) {
				itens.add(item.GetProduto().GetCodigoDescricao());
				// The quantity comes from GetQtdConsiderandoDevolucao; the unit price and total
				// are formatted with two decimals.
				valores.add(item.GetQtdConsiderandoDevolucao() + " x " + df.format(item.GetPrecoLiquidoUnitario()) + " = " + df.format(item.GetPrecoLiquidoTotal()));
				// An item bears ST when its ST value is positive; only then its ST base counts.
				boolean itemSt = item.GetValorDoIcmsSt().compareTo(new BigDecimal(0)) > 0;
				temSt |= itemSt;
				// Example: an item whose ST value is 0.00 prints BC ST 0.00 and adds nothing to
				// bcSt, whatever its own ST base is.
				BigDecimal itemBcSt = itemSt ? item.GetValorBaseCalcIcmsSt() : new BigDecimal(0);
				impostos.add("NCM " + item.GetProduto().ncm + " BC ICMS " + df.format(item.GetValorBaseCalcIcms()) + " ICMS " + df.format(item.GetValorDoIcms())
						+ " BC ST " + df.format(itemBcSt) + " ST " + df.format(item.GetValorDoIcmsSt()));
				bcIcms = bcIcms.add(item.GetValorBaseCalcIcms());
				icms = icms.add(item.GetValorDoIcms());
				bcSt = bcSt.add(itemBcSt);
				st = st.add(item.GetValorDoIcmsSt());
			}

			ClsNaturezaOperacao nat = ClsNaturezaOperacao.GetInstancia();
			// The ST nature line appears only when at least one item bore ST.
			natureza = "Natureza: " + nat.cfopNormal + " " + nat.naturezaOperacaoNormal + "\n"
					+ (temSt ? "Natureza ST: " + nat.cfopSubstituicao + " " + nat.naturezaOperacaoSubstituicao + "\n" : "");
			totaisImpostos = "BC ICMS: " + df.format(bcIcms) + "  ICMS: " + df.format(icms) + "\n"
					+ "BC ST: " + df.format(bcSt) + "  ST: " + df.format(st) + "\n";
			// The discount is printed as a percentage, and underscores in the payment form's text
			// become spaces.
			totais = "Bruto: " + df.format(GetValorTotalBruto()) + "  Desconto: " + df.format(_descontoPercentual) + "%\n"
					+ "TOTAL: " + df.format(GetValorTotalVenda()) + "  Entrada: " + df.format(_valorEntrada) + "\n"
					+ "Pagamento: " + _formaPagamento.toString().replace('_', ' ') + " - " + condicaoPagamento + "\n";

			ClsTransportadora tr = ClsTransportadora.GetInstancia();
			// The vehicle plate is read from the ClsBDPostgreSQL instance.
			transporte = "Transportadora: " + tr.razaoSocial + " " + tr.cpfCnpj + "\n"
					+ tr.endereco + " " + tr.cidade + "/" + tr.uf + "\n"
					+ "Placa: " + ClsBDPostgreSQL.GetInstancia().placaVeiculo + "\n";
			rodape = "Obs: " + obs + "\n" + "Vendedor: " + (_usuario != null ? _usuario.GetNome() : "") + "\n\n\n";
		}
	}

	/**
	 * Sends the text to the first bonded Bluetooth device, then stores the note number locally.
	 */
	private void Imprimir(String pTexto) throws Exception {
		// Each failed precondition throws with a message before any connection is tried.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new Exception("Bluetooth não disponível.");
		if (!adapter.isEnabled())
			throw new Exception("Bluetooth desligado.");
		Set<BluetoothDevice> pareados = adapter.getBondedDevices();
		if (pareados == null || pareados.isEmpty())
			throw new Exception("Nenhuma impressora pareada.");

		// Takes whichever bonded device the set's iterator returns first; with several paired
		// devices, that need not be the printer.
		BluetoothSocket socket = pareados.iterator().next().createRfcommSocketToServiceRecord(UUID_SERIAL);
		try {
			socket.connect();
			OutputStream out = socket.getOutputStream();
			// Encoded as ISO-8859-1 with one byte per character; characters outside that set
			// become '?'.
			out.write(pTexto.getBytes("ISO-8859-1"));
			out.flush();
		} finally {
			// The socket is closed even when connect or write throws.
			socket.close();
		}

		// Reached only after the text was sent, so a failed print does not store the note number.
		ContentValues cv = new ContentValues();
		cv.put("nro_nt_impressa", nroNtImpressa);
		ClsBDSQLite.GetInstancia().GetDB().update("negociacao", cv, "id_negociacao_local = ?", new String[] { String.valueOf(_idLocal) });
	}
}
