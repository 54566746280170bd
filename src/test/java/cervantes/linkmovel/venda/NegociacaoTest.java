/*
 * Tests the sale screen ActNegociacao under Robolectric, on synced local data and a central
 * database the tests query directly. prepararVendas runs before each test, and ImpressaoTest
 * imports it and the other static helpers. inserirProdutos drives the product search from a
 * separate activity and passes its result back by hand. negociacao reads the screen's private sale
 * by reflection. Checks read the local database through contar and the central one through
 * centralValor. Dialog text from dialogo() is title, a bar and then the message, as the expected
 * strings show.
 */
package cervantes.linkmovel.venda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.cadastros.ActClienteBusca;
import cervantes.linkmovel.cadastros.ActProdutoBusca;
import cervantes.linkmovel.cadastros.ClsClienteRepositorio;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.cadastros.ClsTabelaPrecoItem;
import cervantes.linkmovel.cadastros.ClsUsuarioRepositorio;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sales: edit, save, transmit, outbox, delete and last sale, from the sale screen, on synced data
 * and the central stand-in.
 */
public class NegociacaoTest extends TesteBase {

	@Before
	public void cadastros() throws Exception {
		// Every test starts from the same synced data, with automatic transmission off.
		prepararVendas();
	}

	/** Synced products, clients, users and price tables; transmission on Salvar off. */
	static void prepararVendas() throws Exception {
		semearCentral();
		ClsProdutoRepositorio.GetInstancia().Sincronizar();
		ClsClienteRepositorio.GetInstancia().Sincronizar();
		ClsUsuarioRepositorio.GetInstancia().Sincronizar();
		ClsTabelaPrecoItem.Sincronizar();
		// With this off, Salvar only stores locally; the transmission tests turn it back on.
		ClsBDPostgreSQL.GetInstancia().transmissaoAutomatica = false;
		// The device id set here comes back as the serial column of the transmitted central sale.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	static ActNegociacao abrir(Intent it) {
		// A null intent opens a new, empty sale; an intent with a local id opens that sale.
		ActNegociacao act = Robolectric.buildActivity(ActNegociacao.class, it).setup().get();
		// Waits until the list and notes views exist before any test touches them.
		esperar(() -> act.findViewById(R.negociacao.lstProdutos) != null && act.findViewById(R.negociacao.txtObs) != null);
		return act;
	}

	static ClsNegociacaoFull negociacao(ActNegociacao act) throws Exception {
		// Depends on the private field keeping the name _negociacao; renaming it breaks every
		// helper that uses this.
		Field f = ActNegociacao.class.getDeclaredField("_negociacao");
		f.setAccessible(true);
		return (ClsNegociacaoFull) f.get(act);
	}

	static AlertDialog ultimo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Calls esperar with a condition that holds at once, before the caller reads the next
		// dialog.
		esperar(() -> true);
	}

	static void campo(AlertDialog d, int id, String valor) {
		((EditText) d.findViewById(id)).setText(valor);
	}

	static String campo(AlertDialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	/**
	 * Through the product search: ARROZ quantity 2 (Up from 1) with 1 returned, FEIJAO with 10%
	 * discount, then OK.
	 */
	static void inserirProdutos(ActNegociacao act) {
		act.InserirProdutos(null);
		// Robolectric does not launch the search, so the helper builds it from the intent the
		// screen started for a result.
		Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
		ActProdutoBusca busca = Robolectric.buildActivity(ActProdutoBusca.class, it).setup().get();
		// The product list is ready once the count message begins with "Exibindo".
		esperar(() -> texto(busca, R.id.txtMensagemNumeroProdutos).startsWith("Exibindo"));
		ListView lista = (ListView) busca.findViewById(R.id.lstProdutos);

		lista.performItemClick(null, 0, lista.getItemIdAtPosition(0));
		AlertDialog d = ultimo();
		// Quantity goes from 1 to 2 and the returned quantity from 0 to 1, so the net quantity is
		// 1.
		busca.UpQtdProduto(null);
		busca.UpQtdDevolvido(null);
		assertEquals("2", campo(d, R.id.edtQtdInformadaProduto));
		ok(d);

		lista.performItemClick(null, 1, lista.getItemIdAtPosition(1));
		d = ultimo();
		campo(d, R.id.edtDescontoPercentual, "10");
		// 8.50 less 10% is 7.65.
		assertEquals("7.65", campo(d, R.id.edtValorFinal));
		campo(d, R.id.edtValorFinal, "8.00");
		// A typed final price sets the percentage back: (8.50 - 8.00) / 8.50 = 5.8824%, at four
		// decimals.
		assertEquals("5.8824", campo(d, R.id.edtDescontoPercentual));
		campo(d, R.id.edtDescontoPercentual, "10");
		ok(d);

		busca.findViewById(R.id.btnOkProdutos).performClick();
		// Feeds the search's own result code and intent back to the sale screen, as the system
		// would.
		shadowOf(act).receiveResult(it, shadowOf(busca).getResultCode(), shadowOf(busca).getResultIntent());
	}

	static int contar(String sql) {
		// local returns text, so the count query must yield a single integer value.
		return Integer.parseInt(local(sql));
	}

	@Test
	public void novaVendaComProdutosClienteETotal() throws Exception {
		ActNegociacao act = abrir(null);
		inserirProdutos(act);
		ClsNegociacaoFull neg = negociacao(act);
		assertEquals(2, neg.GetItensVendidos().size());
		assertEquals("2 produtos", texto(act, R.negociacao.txtMensagemNumeroProdutos));
		// ARROZ (2 - 1 returned) x 20.00 + FEIJAO 8.50 less 10%
		assertEquals("27.65", texto(act, R.id.edtTotal));

		// a typed total becomes the discount, also after an entrada that does not parse
		((EditText) act.findViewById(R.negociacao.txtValorEntrada)).setText(".");
		((EditText) act.findViewById(R.id.edtTotal)).setText("20");
		// The entrada "." does not parse, yet the typed total still sets the sale's total at scale
		// 2.
		assertEquals(new BigDecimal("20.00"), neg.GetValorTotalVenda());

		// tapping an item reopens its dialog; zero quantities remove it
		ListView itens = (ListView) act.findViewById(R.negociacao.lstProdutos);
		// Clicking a row view built by the adapter reopens that item's dialog.
		itens.getAdapter().getView(1, null, itens).performClick();
		AlertDialog d = ultimo();
		campo(d, R.id.edtQtdInformadaProduto, "0");
		campo(d, R.id.edtQtdDevolvido, "0");
		ok(d);
		// Zero sold and zero returned drops the item instead of keeping a zero line.
		assertEquals(1, neg.GetItensVendidos().size());
		assertEquals("1 produtos", texto(act, R.negociacao.txtMensagemNumeroProdutos));
		// a decimal comma and an empty returned quantity
		itens.getAdapter().getView(0, null, itens).performClick();
		campo(ultimo(), R.id.edtQtdInformadaProduto, "3,0");
		campo(ultimo(), R.id.edtQtdDevolvido, "");
		ok(ultimo());
		// "3,0" is read as 3, and an empty returned quantity counts as 0.
		assertEquals("3", String.valueOf(neg.GetItensVendidos().get(0).GetQtdConsiderandoDevolucao()));

		// the client picker: prices follow the client's table (ARROZ 18.00 in table 7)
		act.findViewById(R.negociacao.imgBuscarCliente).performClick();
		Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(ActClienteBusca.class.getName(), it.getComponent().getClassName());
		// The picker is skipped by returning client id 1 under the BuscaCliente extra.
		shadowOf(act).receiveResult(it, android.app.Activity.RESULT_OK, new Intent().putExtra("BuscaCliente", 1L));
		assertEquals("MERCADO SILVA", texto(act, R.negociacao.txtNomeCliente));
		inserirProdutos(act);
		// Products inserted after choosing the client take the price from the client's table.
		assertEquals(new BigDecimal("18.00"), neg.GetItensVendidos().get(0).GetPrecoBrutoUnitario());

		act.onBackPressed();
		assertEquals("|Tem certeza que deseja sair?", dialogo());
		ok(ultimo());
		assertTrue(act.isFinishing());
	}

	@Test
	public void novaVendaComFiltroNoEnter() throws Exception {
		ClsBDPostgreSQL.GetInstancia().pesquisaProdutoLive = false;
		ActNegociacao act = abrir(null);
		inserirProdutos(act);
		assertEquals(2, negociacao(act).GetItensVendidos().size());
		// The confirmation has only a title, so the part after the bar is empty.
		act.Cancelar(null);
		assertEquals("Cancelar negociação?|", dialogo());
	}

	/**
	 * Returns the client id straight to the screen without building the picker.
	 */
	static void escolherCliente(ActNegociacao act, long id) {
		act.findViewById(R.negociacao.imgBuscarCliente).performClick();
		Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(it, android.app.Activity.RESULT_OK, new Intent().putExtra("BuscaCliente", id));
	}

	@Test
	public void salvarGuardaAVendaLocalmente() throws Exception {
		ActNegociacao act = abrir(null);
		inserirProdutos(act);
		((EditText) act.findViewById(R.negociacao.txtObs)).setText("fundos");
		((Spinner) act.findViewById(R.id.spnFormaPg)).setSelection(1);
		((Spinner) act.findViewById(R.id.spnOpcaoPg)).setSelection(2);
		act.findViewById(R.negociacao.btnData).performClick();
		// DatePicker months are zero-based, so month 0 is January: the button shows 05/01/2026 and
		// the row stores 2026-01-05 at midnight.
		shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback().onDateSet(null, 2026, 0, 5);
		assertEquals("05/01/2026", texto(act, R.negociacao.btnData));
		((EditText) act.findViewById(R.negociacao.txtValorEntrada)).setText("5,50");
		esperar(() -> true);
		act.Salvar(null);
		assertEquals("|Negociação salva.", dialogo());
		assertEquals(1, contar("SELECT COUNT(*) FROM negociacao WHERE id_negociacao_transmitida IS NULL AND valor_total_venda = 27.65 "
				+ "AND obs = 'fundos' AND valor_entrada = 5.5 AND forma_pagamento = 'Boleto' AND condicao_pagamento = '14 dias' AND data = '2026-01-05 00:00:00'"));
		assertEquals(2, contar("SELECT COUNT(*) FROM negociacao_item_vendido"));
		// Accepting the saved message replaces the sale with a new, empty one.
		ok(ultimo());
		assertEquals("Nova Venda starts an empty sale", 0, negociacao(act).GetItensVendidos().size());
	}

	@Test
	public void novaVendaNaoHerdaVendedorNemPreco() throws Exception {
		ClsBDPostgreSQL.GetInstancia().confirmaUsuario = true;
		ActNegociacao act = abrir(null);
		escolherCliente(act, 1);
		inserirProdutos(act);
		act.Salvar(null);
		campo(ultimo(), R.id.edtVendedorSenha, "123");
		// The first OK sends the password and the second accepts the saved message, which starts a
		// new sale that has never been saved.
		ok(ultimo());
		ok(ultimo());
		shadowOf(act).clickMenuItem(R.menu.negociacao_imprimir);
		assertEquals("Atenção|Salve a venda primeiro.", dialogo());

		// no client: the default price; the same client again: its table price
		inserirProdutos(act);
		// The new sale has no client, so ARROZ returns to its default 20.00 and does not keep
		// table 7's 18.00.
		assertEquals(new BigDecimal("20.00"), negociacao(act).GetItensVendidos().get(0).GetPrecoBrutoUnitario());
		escolherCliente(act, 1);
		inserirProdutos(act);
		assertEquals(new BigDecimal("18.00"), negociacao(act).GetItensVendidos().get(0).GetPrecoBrutoUnitario());
	}

	@Test
	public void totalAcimaDoBrutoNaoSalva() throws Exception {
		ActNegociacao act = abrir(null);
		inserirProdutos(act);
		((EditText) act.findViewById(R.id.edtTotal)).setText("30");
		act.Salvar(null);
		assertEquals("Atenção|Desconto percentual não pode ser menor que zero.", dialogo());
		assertEquals(0, contar("SELECT COUNT(*) FROM negociacao"));
	}

	@Test
	public void salvarPedeVendedorESenha() throws Exception {
		ClsBDPostgreSQL.GetInstancia().confirmaUsuario = true;
		ActNegociacao act = abrir(null);
		inserirProdutos(act);
		act.Salvar(null);
		AlertDialog d = ultimo();
		assertEquals("Vendedor", shadowOf(d).getTitle().toString());
		campo(d, R.id.edtVendedorSenha, "errada");
		ok(d);
		// A wrong password opens a fresh Vendedor dialog and saves nothing.
		assertTrue("asked again", ultimo() != d && shadowOf(ultimo()).getTitle().toString().equals("Vendedor"));
		assertEquals(0, contar("SELECT COUNT(*) FROM negociacao"));

		campo(ultimo(), R.id.edtVendedorSenha, "123");
		ok(ultimo());
		assertEquals("|Negociação salva.", dialogo());
		// Password 123 belongs to user 1, who becomes the sale's seller.
		assertEquals(1, contar("SELECT COUNT(*) FROM negociacao WHERE id_usuario = 1"));
	}

	@Test
	public void salvarTransmiteVendaItensEDevolucoes() throws Exception {
		ClsBDPostgreSQL.GetInstancia().transmissaoAutomatica = true;
		ActNegociacao act = abrir(null);
		escolherCliente(act, 2);
		inserirProdutos(act);
		act.Salvar(null);
		// With automatic transmission, Salvar also sends the sale, and the first central sale gets
		// ticket 1.
		esperar(() -> dialogo().startsWith("Sucesso! Ticket: 1"));

		assertEquals("a1b2c3", centralValor("SELECT serial FROM negociacao WHERE id_cliente = 2"));
		assertEquals(0, new BigDecimal("27.65").compareTo((BigDecimal) centralValor("SELECT valor_total FROM negociacao")));
		// Only the two sold items are flagged as a sale in the central item table.
		assertEquals(2L, centralValor("SELECT COUNT(*) FROM negociacao_item_vendido WHERE venda"));
		assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) centralValor("SELECT desconto_percentual FROM negociacao_item_vendido WHERE id_produto = 2")));
		// The returned ARROZ goes to its own table at its net price of 20.00.
		assertEquals(0, new BigDecimal("20.00").compareTo((BigDecimal) centralValor("SELECT preco_liquido_unitario FROM negociacao_item_devolvido WHERE id_produto = 1 AND qtd = 1")));
		// Locally the sale stores the ticket as its transmitted id and gets a transmission time.
		assertEquals(1, contar("SELECT COUNT(*) FROM negociacao WHERE id_negociacao_transmitida = 1 AND data_hora_transmissao IS NOT NULL"));
	}

	@Test
	public void transmitirPrecoLiquidoSemAcrescimoEmDobro() throws Exception {
		// With this off, the item discount is folded into the price sent.
		ClsBDPostgreSQL.GetInstancia().descontoItemVendido = false;
		ClsNegociacaoFull neg = new ClsNegociacaoFull();
		neg.AddItemVendido(new ClsNegociacaoItemVendido(0, neg, ClsProdutoRepositorio.GetInstancia().Find(1), BigDecimal.ONE,
				new BigDecimal("20.00"), new BigDecimal("2.00"), BigDecimal.TEN, BigDecimal.ZERO));
		// Transmits directly, without a screen and without saving first.
		neg.Transmitir(RuntimeEnvironment.getApplication());
		// (20.00 + 2.00) less 10%, sent whole as the price
		assertEquals(0, new BigDecimal("19.80").compareTo((BigDecimal) centralValor(
				"SELECT preco_bruto_unitario + valor_acrescimo_padrao FROM negociacao_item_vendido")));
	}

	@Test
	public void transmitirSemItensAvisa() throws Exception {
		ClsBDPostgreSQL.GetInstancia().transmissaoAutomatica = true;
		ActNegociacao act = abrir(null);
		act.Salvar(null);
		// An empty sale stops with this progress message and sends nothing.
		esperar(() -> "Negociação sem itens.".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertEquals(0L, centralValor("SELECT COUNT(*) FROM negociacao"));
	}

	@Test
	public void deletarPeloMenu() throws Exception {
		ActNegociacao act = abrir(null);
		inserirProdutos(act);
		act.Salvar(null);
		// The neutral button, unlike OK, keeps the saved sale on screen, so the menu deletes that
		// sale.
		ultimo().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(act).clickMenuItem(R.menu.negociacao_deletar);
		assertEquals("|Negociação Deletada.", dialogo());
		assertEquals(0, contar("SELECT COUNT(*) FROM negociacao"));
		// Deleting the sale also removes its items.
		assertEquals(0, contar("SELECT COUNT(*) FROM negociacao_item_vendido"));
	}

	static AlertDialog detalhesDoCliente(int posicao) {
		ActClienteBusca busca = Robolectric.setupActivity(ActClienteBusca.class);
		// Waits until both synced clients are listed before clicking.
		esperar(() -> texto(busca, R.id.txtMensagemNumeroClientes).startsWith("Exibindo 2"));
		ListView lista = (ListView) busca.findViewById(R.id.lstClientes);
		lista.performItemClick(null, posicao, lista.getItemIdAtPosition(posicao));
		return ultimo();
	}

	@Test
	public void ultimaVendaLocalEExterna() throws Exception {
		// central: the client's latest sale, 3 ARROZ sold and 1 FEIJAO returned; locally an older copy of it
		central("INSERT INTO negociacao (id_negociacao, data, id_cliente, id_usuario, desconto_percentual, valor_entrada, forma_pagamento, condicao_pagamento, obs) "
				+ "VALUES (50, '2026-12-01 10:00', 1, 2, 5, 10, 'Boleto', '30 dias', 'entregar cedo')");
		central("INSERT INTO negociacao_item_vendido (id_negociacao, venda, id_produto, qtd, preco_bruto_unitario, desconto_percentual, numero_item) VALUES (50, TRUE, 1, 3, 20, 0, 1)");
		central("INSERT INTO negociacao_item_devolvido (id_negociacao, venda, id_produto, qtd, preco_liquido_unitario) VALUES (50, TRUE, 2, 1, 8.50)");
		ClsNegociacaoFull copia = new ClsNegociacaoFull();
		// The local copy carries only the central id 50, which lets the later fetch find and
		// replace it.
		copia.SetIdTransmitida(50);
		copia.Save();
		ActNegociacao venda = abrir(null);
		escolherCliente(venda, 1);
		inserirProdutos(venda);
		venda.Salvar(null);

		// the client's latest local sale opens
		AlertDialog d = detalhesDoCliente(1);
		d.findViewById(R.id.btnClienteUltimaVendaLocal).performClick();
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(negociacao(venda).GetIdLocal(), it.getLongExtra("id_negociacao_local", 0));

		// the central one replaces its local copy and opens
		d.findViewById(R.id.btnClienteUltimaVendaExterno).performClick();
		it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fetching from the central database deletes the older local copy with the same central
		// id.
		assertNull(ClsNegociacaoFull.Get(copia.GetIdLocal(), 0, 0));
		ActNegociacao aberta = abrir(it);
		ClsNegociacaoFull externa = negociacao(aberta);
		assertEquals(50, externa.GetIdTransmitida());
		assertEquals("MERCADO SILVA", texto(aberta, R.negociacao.txtNomeCliente));
		assertEquals("entregar cedo", texto(aberta, R.negociacao.txtObs));
		assertEquals(ClsNegociacaoParcela.EnumFormaPagamento.Boleto, externa.getFormaPagamento());
		// The sold ARROZ and the returned FEIJAO both count as items.
		assertEquals(2, externa.GetItensVendidos().size());
		// (3 x 20.00 - 1 x 8.50) less 5%
		assertEquals(new BigDecimal("48.93"), externa.GetValorTotalVenda());
	}

	@Test
	public void ultimaVendaInexistente() throws Exception {
		// The client at position 0 has no sale locally or centrally, so both buttons report
		// failure, and the central one adds the not-found reason.
		AlertDialog d = detalhesDoCliente(0);
		d.findViewById(R.id.btnClienteUltimaVendaLocal).performClick();
		assertTrue(dialogo().startsWith("Não foi possível encontrar a última venda."));
		d.findViewById(R.id.btnClienteUltimaVendaExterno).performClick();
		assertTrue(dialogo().startsWith("Não foi possível encontrar a última venda.\nNegociação não encontrada"));
	}
}
