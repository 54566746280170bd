/*
 * Walks the reports activity from its start fragment through the filter to the totals by payment
 * form, always reading whichever fragment sits in content_frame. The rows that lancamentos inserts
 * into the central pc_lancamentos give known totals for today. Yesterday's entry falls outside the
 * date filter, which starts on today for both dates. One test checks the single list, one checks
 * the per-station tabs built in a ViewPager, and one checks the date checks, the empty-period
 * message and the server failure message.
 */
package cervantes.linkmovel.relatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reports: the drawer entry opens the filter, which opens the totals by payment form. */
public class ActRelatoriosTest extends TesteBase {

	/**
	 * Set by abrirFiltro and read by atual, so each test must call abrirFiltro first.
	 */
	private ActRelatorios act;

	/**
	 * Returns the fragment currently shown in the content frame, where the report fragments
	 * replace one another.
	 */
	private Fragment atual() {
		return act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * The first drawer entry is the payment-form report. Clicking it replaces FrgInicial with the
	 * filter fragment.
	 */
	private FrgFiltro abrirFiltro() {
		act = Robolectric.setupActivity(ActRelatorios.class);
		esperar(() -> atual() instanceof FrgInicial);
		ListView menu = (ListView) act.findViewById(R.id.left_drawer);
		assertEquals("Total/Forma Pagamento", ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
		menu.performItemClick(null, 0, 0);
		esperar(() -> atual() instanceof FrgFiltro);
		return (FrgFiltro) atual();
	}

	/**
	 * Sets the per-station box and then clicks Filtrar. The box decides whether the single list or
	 * the tabbed per-station view opens.
	 */
	private void filtrar(FrgFiltro filtro, boolean porEstacao) {
		((CheckBox) filtro.getView().findViewById(R.id.chkPorEstacao)).setChecked(porEstacao);
		filtro.getView().findViewById(R.id.btnFiltrar).performClick();
	}

	/** Today and yesterday: Dinheiro 100 in at Caixa 1 and 30 out without a station, Cartao 50 at Caixa 2. */
	private static void lancamentos() throws Exception {
		Calendar c = Calendar.getInstance();
		Date hoje = new Date(c.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, -1);
		Date ontem = new Date(c.getTimeInMillis());
		String sql = "INSERT INTO pc_lancamentos (data_emissao, id_caixa_estacao, nome_estacao, forma_pagamento, entrada_ou_saida, valor) VALUES (?, ?, ?, ?, ?, ?)";
		central(sql, hoje, 1, "Caixa 1", "Dinheiro", true, 100);
		// This outflow has no station, and outflows count as negative, so today's Dinheiro nets
		// 100 - 30 = 70.
		central(sql, hoje, null, null, "Dinheiro", false, 30);
		central(sql, hoje, 2, "Caixa 2", "Cartao", true, 50);
		// The 999 entry is dated yesterday and must not appear in today's totals.
		central(sql, ontem, 1, "Caixa 1", "Dinheiro", true, 999);
	}

	/**
	 * Maps each row's payment form to its total text, plus the overall total under "geral". The
	 * adapter's getView is called directly so the rows are built without a layout pass.
	 */
	private static Map<String, String> totais(View v) {
		ListView l = (ListView) v.findViewById(R.id.lstFormasPagamento);
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View linha = l.getAdapter().getView(i, null, l);
			m.put(((TextView) linha.findViewById(R.id.txtFormaPagamento)).getText().toString(),
					((TextView) linha.findViewById(R.id.txtTotal)).getText().toString());
		}
		m.put("geral", ((TextView) v.findViewById(R.id.txtTotalGeral)).getText().toString());
		return m;
	}

	@Test
	public void totaisDoDiaPorFormaPagamento() throws Exception {
		lancamentos();
		filtrar(abrirFiltro(), false);
		// The report loads in the background, and its pgLoad spinner is GONE once the load has
		// finished.
		esperar(() -> atual() instanceof FrgRelTotaisFormaPagamento && atual().getView().findViewById(R.id.pgLoad).getVisibility() == View.GONE);
		Map<String, String> t = totais(atual().getView());
		assertEquals("R$ 70.00", t.get("Dinheiro"));
		assertEquals("R$ 50.00", t.get("Cartao"));
		// 70 + 50 = 120. Yesterday's 999 is left out.
		assertEquals("R$ 120.00", t.get("geral"));
	}

	@Test
	public void totaisPorEstacaoUmaAbaCada() throws Exception {
		lancamentos();
		filtrar(abrirFiltro(), true);
		esperar(() -> atual() instanceof FrgRelTotaisFormaPagamentoEstacao
				&& ((ViewPager) atual().getView().findViewById(R.id.pager)).getAdapter() != null);
		FrgRelTotaisFormaPagamentoEstacao rel = (FrgRelTotaisFormaPagamentoEstacao) atual();
		Map<String, String> porAba = new HashMap<String, String>();
		// There is one tab per station, each titled with the station's name.
		for (int i = 0; i < rel.mAdapter.getCount(); i++) {
			ClsEstacao e = rel.estacaoList.get(i);
			assertEquals(e.getNomeEstacao(), rel.mAdapter.getPageTitle(i));
			porAba.put(e.getNomeEstacao(), e.getFormaPagamentoList().get(0).getFormaPagamento() + " " + e.getFormaPagamentoList().get(0).getTotal().intValue());
		}
		assertEquals(3, porAba.size());
		assertEquals("Dinheiro 100", porAba.get("Caixa 1"));
		assertEquals("Cartao 50", porAba.get("Caixa 2"));
		// The entries with no station form their own tab, named "Caixa Único", and its single
		// outflow shows as -30.
		assertEquals("Dinheiro -30", porAba.get("Caixa Único"));
		// The visible tab's fragment may not have a view yet, so the test waits before reading its
		// totals.
		FrgFormaPagamentoEstacao aba = (FrgFormaPagamentoEstacao) rel.mAdapter.getItem(rel.mPager.getCurrentItem());
		esperar(() -> aba.getView() != null);
		assertTrue(totais(aba.getView()).get("geral").startsWith("R$ "));
	}

	@Test
	public void datasInvalidasSemDadosESemServidor() throws Exception {
		FrgFiltro filtro = abrirFiltro();
		TextView inicial = (TextView) filtro.getView().findViewById(R.id.txtDataInicial);
		TextView fim = (TextView) filtro.getView().findViewById(R.id.txtDataFinal);
		// Both date fields start on today's date.
		String hoje = inicial.getText().toString();
		Calendar amanha = Calendar.getInstance();
		amanha.add(Calendar.DAY_OF_MONTH, 1);
		inicial.performClick();
		// Picking tomorrow as the start date is rejected with a toast.
		shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback()
				.onDateSet(null, amanha.get(Calendar.YEAR), amanha.get(Calendar.MONTH), amanha.get(Calendar.DAY_OF_MONTH));
		assertEquals("A data inicial não pode ser maior que a data final.", ShadowToast.getTextOfLatestToast());
		Calendar ontem = Calendar.getInstance();
		ontem.add(Calendar.DAY_OF_MONTH, -1);
		fim.performClick();
		shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback()
				.onDateSet(null, ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DAY_OF_MONTH));
		assertEquals("A data final não pode ser menor que a data inicial.", ShadowToast.getTextOfLatestToast());
		// Both fields still read today, so the rejected dates were not applied.
		assertEquals(hoje, inicial.getText().toString());
		assertEquals(hoje, fim.getText().toString());

		// No entries were inserted in this test, so today's period comes back empty.
		filtrar(filtro, false);
		esperar(() -> atual() instanceof FrgRelTotaisFormaPagamento
				&& "Nenhuma informação encontrada para o período informado.".equals(texto(act, R.id.txtMsgNadaEncontrado)));

		// Port 1 breaks the connection. Popping the back stack returns to the filter so the same
		// query can run again and fail.
		ClsBDPostgreSQL.GetInstancia().SetPorta("1");
		act.getSupportFragmentManager().popBackStack();
		esperar(() -> atual() instanceof FrgFiltro);
		filtrar((FrgFiltro) atual(), false);
		esperar(() -> atual() instanceof FrgRelTotaisFormaPagamento
				&& "Não foi possível realizar a consulta.".equals(texto(act, R.id.txtMsgNadaEncontrado)));
	}
}
