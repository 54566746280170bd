/*
 * Drives the product search, client search and client detail screens under Robolectric, using data
 * copied from the central database into the local repository singletons before each test. Each
 * test builds its activity and waits in esperar until the count label shows the loaded list. It
 * then edits the filter field, clicks rows, menu items or dialog entries, and reads back the count
 * text, dialog fields, started intents and result codes. Every "de 2" total depends on the two
 * products and two clients that semearCentral seeds.
 */
package cervantes.linkmovel.cadastros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Product search, client search and the client screen, on synced local data. */
public class BuscaTest extends TesteBase {

	/**
	 * Runs before every test. The central is seeded first, then products and clients are synced,
	 * so each search screen opens with its repository already filled.
	 */
	@Before
	public void cadastros() throws Exception {
		semearCentral();
		ClsProdutoRepositorio.GetInstancia().Sincronizar();
		ClsClienteRepositorio.GetInstancia().Sincronizar();
	}

	/**
	 * Opens the product search and returns only once the count label starts with "Exibindo", which
	 * shows the list has been filled. Asserting earlier could race the load.
	 */
	private static ActProdutoBusca abrirProdutos() {
		ActProdutoBusca act = Robolectric.setupActivity(ActProdutoBusca.class);
		esperar(() -> texto(act, R.id.txtMensagemNumeroProdutos).startsWith("Exibindo"));
		return act;
	}

	/**
	 * Reads the count label. For example, "Exibindo 1 de 2 produto(s)" means one product is shown
	 * out of the two loaded.
	 */
	private static String contagem(Activity act) {
		return texto(act, R.id.txtMensagemNumeroProdutos);
	}

	@Test
	public void produtosFiltroAoDigitarLimparECusto() throws Exception {
		// Enabled before abrirProdutos so the setting is already in place when the screen is
		// created.
		ClsProdutoRepositorio.GetInstancia().SetHabilitarInformarQtd(true);
		ActProdutoBusca act = abrirProdutos();
		assertEquals("Exibindo 2 de 2 produto(s)", contagem(act));
		EditText filtro = (EditText) act.findViewById(R.id.txtFiltro);

		// Each setText filters as the text changes. A code fragment, "102", matches one product.
		filtro.setText("102");
		assertEquals("Exibindo 1 de 2 produto(s)", contagem(act));
		// In the default mode the words may come in any order. Every word must appear in the same
		// product, and "5kg arroz" still finds one.
		filtro.setText("5kg arroz");
		assertEquals("Exibindo 1 de 2 produto(s)", contagem(act));
		// The count drops to zero because "arroz" and "feijao" each match a product on its own
		// (see the other tests) but no single product holds both.
		filtro.setText("arroz feijao");
		assertEquals("Exibindo 0 de 2 produto(s)", contagem(act));

		// The clear button empties the field, and the list returns to the full two.
		act.findViewById(R.id.btnLimpaCampo).performClick();
		assertEquals("", filtro.getText().toString());
		assertEquals("Exibindo 2 de 2 produto(s)", contagem(act));

		ListView lista = (ListView) act.findViewById(R.id.lstProdutos);
		// Selects the first row, then ShowCusto shows the selected product's cost as the dialog
		// title, 15.00 for the seeded product.
		lista.performItemClick(null, 0, lista.getItemIdAtPosition(0));
		act.ShowCusto(null);
		assertEquals("15.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// OK returns RESULT_OK to the caller and finishes the screen.
		act.findViewById(R.id.btnOkProdutos).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertTrue(act.isFinishing());
	}

	@Test
	public void produtosTextoIdenticoPeloMenu() throws Exception {
		ActProdutoBusca act = abrirProdutos();
		// A RoboMenu stands in for the options panel. Calling onCreateOptionsMenu and then
		// onMenuOpened lets the activity set the toggle item's title as it would on screen.
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		// The title names the mode a click switches to, not the current mode. The default mode
		// matched words in any order above, and the title offers "Texto idêntico".
		assertEquals("Texto idêntico", menu.findItem(R.menu.ConfigBuscaProduto).getTitle());

		shadowOf(act).clickMenuItem(R.menu.ConfigBuscaProduto);
		act.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		// After the click the mode is identical text, and the title now offers the other mode.
		assertEquals("Qualquer Palavra", menu.findItem(R.menu.ConfigBuscaProduto).getTitle());

		EditText filtro = (EditText) act.findViewById(R.id.txtFiltro);
		// In this mode "arroz" still matches one product, but "5kg" matches none because the typed
		// text must match from the start.
		filtro.setText("arroz");
		assertEquals("Exibindo 1 de 2 produto(s)", contagem(act));
		filtro.setText("5kg");
		assertEquals("the start of the text only", "Exibindo 0 de 2 produto(s)", contagem(act));
	}

	@Test
	public void produtosFiltroNoEnter() throws Exception {
		// With live search off, filtering waits for Enter. The flag is set on the singleton before
		// the screen is built.
		ClsBDPostgreSQL.GetInstancia().pesquisaProdutoLive = false;
		ActProdutoBusca act = abrirProdutos();
		EditText filtro = (EditText) act.findViewById(R.id.txtFiltro);
		filtro.setText("feijao");
		assertEquals("typing alone does not filter", "Exibindo 2 de 2 produto(s)", contagem(act));
		// The Enter key-down runs the filter. The count then changes asynchronously, so the test
		// waits for it instead of asserting at once.
		filtro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		esperar(() -> contagem(act).equals("Exibindo 1 de 2 produto(s)"));
	}

	/**
	 * Reads the text of a TextView inside the client detail dialog, looked up by id.
	 */
	private static String campo(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void clientesFiltroEDetalhes() throws Exception {
		ActClienteBusca act = Robolectric.setupActivity(ActClienteBusca.class);
		// The client screen has its own count label. The test waits until both synced clients are
		// listed.
		esperar(() -> texto(act, R.id.txtMensagemNumeroClientes).equals("Exibindo 2 de 2 cliente(s)"));
		((EditText) act.findViewById(R.id.txtFiltroCliente)).setText("silva merc");
		// Two partial words, both found in one client, narrow the list to one.
		assertEquals("Exibindo 1 de 2 cliente(s)", texto(act, R.id.txtMensagemNumeroClientes));

		ListView lista = (ListView) act.findViewById(R.id.lstClientes);
		// Opened without a BuscaCliente extra, a row click shows the client's details in a dialog
		// rather than returning a result.
		lista.performItemClick(null, 0, lista.getItemIdAtPosition(0));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("C1", campo(d, R.id.txtCodigo));
		assertEquals("SILVA LTDA", campo(d, R.id.txtRazaoSocial));
		assertEquals("MERCADO SILVA", campo(d, R.id.txtNomeFantasia));
		// Street, number, district and city/state are joined with ", ", and city and state are
		// joined with "/".
		assertEquals("Rua A, 10, Centro, Recife/PE", campo(d, R.id.txtEndereco));
		assertEquals("12345678000199", campo(d, R.id.txtCpfCnpj));
		// Both phone numbers appear in one field, joined with ", ".
		assertEquals("8133330000, 81999990000", campo(d, R.id.txtTelefone));
	}

	@Test
	public void clientesEscolhaDevolveOId() throws Exception {
		// A BuscaCliente extra in the starting intent makes the screen act as a picker.
		Intent it = new Intent().putExtra("BuscaCliente", "x");
		ActClienteBusca act = Robolectric.buildActivity(ActClienteBusca.class, it).setup().get();
		esperar(() -> texto(act, R.id.txtMensagemNumeroClientes).equals("Exibindo 2 de 2 cliente(s)"));
		ListView lista = (ListView) act.findViewById(R.id.lstClientes);
		// Picking row 1 finishes with RESULT_OK and returns that row's id, 1, as a long under the
		// same BuscaCliente key.
		lista.performItemClick(null, 1, lista.getItemIdAtPosition(1));
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(1L, shadowOf(act).getResultIntent().getLongExtra("BuscaCliente", 0));
	}

	@Test
	public void clienteAbertoPeloMenuDaLinha() throws Exception {
		ActClienteBusca busca = Robolectric.setupActivity(ActClienteBusca.class);
		esperar(() -> texto(busca, R.id.txtMensagemNumeroClientes).equals("Exibindo 2 de 2 cliente(s)"));
		ListView lista = (ListView) busca.findViewById(R.id.lstClientes);
		// Row 0 holds client id 2, the client that the row menu opens below.
		assertEquals(2L, lista.getItemIdAtPosition(0));
		// A long press on the row's view opens a dialog of actions. Item 0 starts ActCliente for
		// that row.
		lista.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// Robolectric records the next started activity without launching it, so its intent is fed
		// into a new ActCliente by hand.
		Intent it = shadowOf(busca).getNextStartedActivity();
		assertEquals(ActCliente.class.getName(), it.getComponent().getClassName());
		ActCliente act = Robolectric.buildActivity(ActCliente.class, it).setup().get();
		assertEquals("C2", texto(act, R.id.txtCodigo));
		assertEquals("BAR DO ZE", texto(act, R.id.txtNomeFantasia));
		// Client 2's address shows only street and city/state, with no empty pieces between
		// commas.
		assertEquals("Rua B, Olinda/PE", texto(act, R.id.txtEndereco));
	}
}
