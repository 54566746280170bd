/*
 * Tests the outbox screen ActTransmissao under Robolectric, on data seeded in the central database
 * and synced locally. Before each test three local sales are saved, and the third is marked as
 * already transmitted, so the list shows two. The helpers find the list, read the
 * ClsTransmissaoVenda behind a row, and press transmit then confirm the dialog. The tests cover
 * toggling a row, opening a sale by long-click, sending only the selected sales, and a failed send
 * that keeps every row.
 */
package cervantes.linkmovel.transmissao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.cadastros.ClsClienteRepositorio;
import cervantes.linkmovel.cadastros.ClsProduto;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.venda.ActNegociacao;
import cervantes.linkmovel.venda.ClsNegociacaoFull;
import cervantes.linkmovel.venda.ClsNegociacaoItemVendido;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The outbox lists the untransmitted sales and transmits the selected ones. */
public class ActTransmissaoTest extends TesteBase {

	@Before
	public void vendas() throws Exception {
		semearCentral();
		ClsProdutoRepositorio.GetInstancia().Sincronizar();
		ClsClienteRepositorio.GetInstancia().Sincronizar();
		ClsProduto arroz = ClsProdutoRepositorio.GetInstancia().Find(1);
		for (long cliente = 1; cliente <= 3; cliente++) {
			ClsNegociacaoFull n = new ClsNegociacaoFull();
			// Pass 3 reuses client 1, so client 1 has two sales and one of them is already
			// transmitted.
			n.SetCliente(ClsClienteRepositorio.GetInstancia().Find(cliente == 3 ? 1 : cliente));
			// GregorianCalendar months are zero-based, so 11 is December: passes 1, 2 and 3 give
			// 11, 12 and 13 December 2026.
			n.SetData(new GregorianCalendar(2026, 11, (int) (10 + cliente)).getTime());
			n.AddItemVendido(new ClsNegociacaoItemVendido(0, n, arroz, BigDecimal.ONE, arroz.GetPrecoVenda(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
			// Any transmitted id hides the sale from the outbox, which is why the list below
			// counts 2 and not 3.
			if (cliente == 3)
				n.SetIdTransmitida(99);
			n.Save();
		}
	}

	private static ListView lista(ActTransmissao act) {
		return (ListView) act.findViewById(R.id.lstCaixaSaida);
	}

	private static ClsTransmissaoVenda venda(ActTransmissao act, int pos) {
		return (ClsTransmissaoVenda) lista(act).getItemAtPosition(pos);
	}

	/**
	 * Reads the newest AlertDialog, so the button click must open the confirmation before this
	 * line, and the message must match exactly.
	 */
	private static void transmitir(ActTransmissao act) {
		act.findViewById(R.id.btnCaixaSaidaTransmitir).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Transmitir vendas selecionadas?", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listaSelecionaETransmite() throws Exception {
		ActTransmissao act = Robolectric.setupActivity(ActTransmissao.class);
		ListView l = lista(act);
		// Row 0 is expected to be the client-2 sale dated 12/12/2026, which is BAR DO ZE.
		assertEquals(2, l.getCount());
		android.view.View linha = l.getAdapter().getView(0, null, l);
		assertEquals("BAR DO ZE", ((TextView) linha.findViewById(R.id.txtCaixaSaidaCliente)).getText().toString());
		assertEquals("12/12/2026", ((TextView) linha.findViewById(R.id.txtCaixaSaidaData)).getText().toString());

		// Each click flips selecionado on the row's object, so two clicks end unselected.
		l.performItemClick(null, 0, l.getItemIdAtPosition(0));
		assertTrue(venda(act, 0).selecionado);
		l.performItemClick(null, 0, l.getItemIdAtPosition(0));
		assertFalse(venda(act, 0).selecionado);

		// Calls the long-click listener directly with a null view; the started ActNegociacao must
		// carry that row's local id.
		l.getOnItemLongClickListener().onItemLongClick(l, null, 1, l.getItemIdAtPosition(1));
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(ActNegociacao.class.getName(), it.getComponent().getClassName());
		assertEquals(venda(act, 1).idNegociacaoLocal, it.getLongExtra("id_negociacao_local", 0));

		// "todos" selects both; only the selected ones go
		((CheckBox) act.findViewById(R.id.chkCaixaSaidaTodos)).setChecked(true);
		l.performItemClick(null, 1, l.getItemIdAtPosition(1));
		transmitir(act);
		// Waits for the success message and for the sent row to leave the list.
		esperar(() -> dialogo().contains("Todas as vendas transmitidas com sucesso.") && lista(act).getCount() == 1);
		// A single central row must exist, and it must belong to client 2.
		assertEquals(2L, centralValor("SELECT id_cliente FROM negociacao"));
		assertEquals("MERCADO SILVA", venda(act, 0).GetNomeFantasia());
	}

	@Test
	public void servidorForaListaAsQueFalharam() throws Exception {
		// Points the database connection at port 1, so both sends fail, as the expected warning
		// shows.
		ClsBDPostgreSQL.GetInstancia().SetPorta("1");
		ActTransmissao act = Robolectric.setupActivity(ActTransmissao.class);
		((CheckBox) act.findViewById(R.id.chkCaixaSaidaTodos)).setChecked(true);
		transmitir(act);
		// Each failed sale gets its own line under the Atenção title, in list order.
		esperar(() -> dialogo().equals("Atenção|BAR DO ZE não transmitido.\nMERCADO SILVA não transmitido."));
		assertEquals(2, lista(act).getCount());
	}
}
