package cervantes.linkmovel.venda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.cadastros.ActClienteBusca;
import cervantes.linkmovel.cadastros.ActProdutoBusca;
import cervantes.linkmovel.cadastros.ClsClienteRepositorio;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.cadastros.ClsTabelaPrecoItem;
import cervantes.linkmovel.cadastros.ClsUsuarioRepositorio;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The sale jobs J11-J16, from the sale screen, on synced data and the central stand-in. */
public class NegociacaoTest extends TesteBase {

	@Before
	public void cadastros() throws Exception {
		semearCentral();
		ClsProdutoRepositorio.GetInstancia().Sincronizar();
		ClsClienteRepositorio.GetInstancia().Sincronizar();
		ClsUsuarioRepositorio.GetInstancia().Sincronizar();
		ClsTabelaPrecoItem.Sincronizar();
		ClsBDPostgreSQL.GetInstancia().transmissaoAutomatica = false;
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	static ActNegociacao abrir(Intent it) {
		ActNegociacao act = Robolectric.buildActivity(ActNegociacao.class, it).setup().get();
		esperar(() -> act.findViewById(R.negociacao.lstProdutos) != null && act.findViewById(R.negociacao.txtObs) != null);
		return act;
	}

	static ClsNegociacaoFull negociacao(ActNegociacao act) throws Exception {
		Field f = ActNegociacao.class.getDeclaredField("_negociacao");
		f.setAccessible(true);
		return (ClsNegociacaoFull) f.get(act);
	}

	static AlertDialog ultimo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
		ActProdutoBusca busca = Robolectric.buildActivity(ActProdutoBusca.class, it).setup().get();
		esperar(() -> texto(busca, R.id.txtMensagemNumeroProdutos).startsWith("Exibindo"));
		ListView lista = (ListView) busca.findViewById(R.id.lstProdutos);

		lista.performItemClick(null, 0, lista.getItemIdAtPosition(0));
		AlertDialog d = ultimo();
		busca.UpQtdProduto(null);
		busca.UpQtdDevolvido(null);
		assertEquals("2", campo(d, R.id.edtQtdInformadaProduto));
		ok(d);

		lista.performItemClick(null, 1, lista.getItemIdAtPosition(1));
		d = ultimo();
		campo(d, R.id.edtDescontoPercentual, "10");
		assertEquals("7.65", campo(d, R.id.edtValorFinal));
		campo(d, R.id.edtValorFinal, "8.00");
		assertEquals("5.8824", campo(d, R.id.edtDescontoPercentual));
		campo(d, R.id.edtDescontoPercentual, "10");
		ok(d);

		busca.findViewById(R.id.btnOkProdutos).performClick();
		shadowOf(act).receiveResult(it, shadowOf(busca).getResultCode(), shadowOf(busca).getResultIntent());
	}

	static int contar(String sql) {
		Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(sql, new String[] {});
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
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

		// a typed total becomes the discount
		((EditText) act.findViewById(R.id.edtTotal)).setText("20");
		assertEquals(new BigDecimal("20.00"), neg.GetValorTotalVenda());

		// tapping an item reopens its dialog; zero quantities remove it
		ListView itens = (ListView) act.findViewById(R.negociacao.lstProdutos);
		itens.getAdapter().getView(1, null, itens).performClick();
		AlertDialog d = ultimo();
		campo(d, R.id.edtQtdInformadaProduto, "0");
		campo(d, R.id.edtQtdDevolvido, "0");
		ok(d);
		assertEquals(1, neg.GetItensVendidos().size());
		assertEquals("1 produtos", texto(act, R.negociacao.txtMensagemNumeroProdutos));

		// the client picker: prices follow the client's table (ARROZ 18.00 in table 7)
		act.findViewById(R.negociacao.imgBuscarCliente).performClick();
		Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(ActClienteBusca.class.getName(), it.getComponent().getClassName());
		shadowOf(act).receiveResult(it, android.app.Activity.RESULT_OK, new Intent().putExtra("BuscaCliente", 1L));
		assertEquals("MERCADO SILVA", texto(act, R.negociacao.txtNomeCliente));
		inserirProdutos(act);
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
		act.Cancelar(null);
		assertEquals("Cancelar negociação?|", dialogo());
	}
}
