/*
 * Exercises the connection settings screen, device registration and the sync screen, with the
 * ClsBDPostgreSQL singleton as the state they all read and write. Settings saved by
 * ActConfigPostgreSQL are checked in the local config_postgresql table and through a freshly built
 * ClsBDPostgreSQL that reads them back. The sync tests tick checkboxes and call Sincronizar, then
 * compare the local repositories and tables with the seeded central. They include a run whose
 * screen is destroyed while the sync is going and runs that point at an unreachable port.
 */
package cervantes.linkmovel.padroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.cadastros.ClsCidadeRepositorio;
import cervantes.linkmovel.cadastros.ClsClienteRepositorio;
import cervantes.linkmovel.cadastros.ClsNaturezaOperacao;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.cadastros.ClsTransportadora;
import cervantes.linkmovel.cadastros.ClsUsuarioRepositorio;
import cervantes.linkmovel.transmissao.ActTransmissao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, device registration and the sync screen. */
public class ConfigSincronizacaoTest extends TesteBase {

	@Test
	public void configuracoesSalvasVoltamAposReinicio() throws Exception {
		// A password is stored and synced before the screen opens. The screen then shows the
		// database name BASE held by the singleton.
		ClsBDPostgreSQL.GetInstancia().SetPassword("segredo");
		ClsBDPostgreSQL.GetInstancia().Sincronizar();
		ActConfigPostgreSQL act = Robolectric.setupActivity(ActConfigPostgreSQL.class);
		assertEquals(BASE, ((EditText) act.findViewById(R.id.edtDatabase)).getText().toString());

		((EditText) act.findViewById(R.id.edtLocalExterno)).setText("localhost");
		((EditText) act.findViewById(R.id.edtPlaca)).setText("ABC1234");
		((ToggleButton) act.findViewById(R.id.tgbTransmissaoAutomatica)).setChecked(false);
		// Saving finishes the activity, and the test waits on isFinishing before reading storage.
		act.SalvarConfigPostgreSQL(null);
		esperar(act::isFinishing);

		assertEquals("localhost", local("SELECT local_externo FROM config_postgresql"));
		// A new ClsBDPostgreSQL is built rather than using GetInstancia, so the values come from
		// storage and not from the object the screen changed.
		ClsBDPostgreSQL relida = new ClsBDPostgreSQL();
		assertEquals("localhost", relida.GetLocalExterno());
		assertEquals("ABC1234", relida.placaVeiculo);
		assertFalse(relida.transmissaoAutomatica);
		// the password field was left empty: the stored one stays
		assertEquals("segredo", relida.GetPassword());

		ActConfigPostgreSQL outra = Robolectric.setupActivity(ActConfigPostgreSQL.class);
		// Cancel finishes the screen at once, with no wait needed.
		outra.CancelarConfigPostgreSQL(null);
		assertTrue(outra.isFinishing());
	}

	@Test
	public void registrarGravaOAparelhoOuMostraOErro() throws Exception {
		// ANDROID_ID is set so registration has a known serial to write into pc_users.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ActConfigPostgreSQL act = Robolectric.setupActivity(ActConfigPostgreSQL.class);
		act.findViewById(R.id.btnRegistrar).performClick();
		assertEquals("Registrado.|", dialogo());
		assertEquals("a1b2c3", centralValor("SELECT serial FROM pc_users"));

		// Port 1 breaks the connection, and the second registration shows the connection error in
		// its dialog.
		ClsBDPostgreSQL.GetInstancia().SetPorta("1");
		act.findViewById(R.id.btnRegistrar).performClick();
		assertEquals("Erro.\nNão foi possível conectar ao banco de dados.|", dialogo());
	}

	@Test
	public void sincronizacaoTrazCadastrosEConfirmaUsuario() throws Exception {
		semearCentral();
		// Turning confirma_usuario on in the central lets the test check that the flag reaches the
		// local settings after the sync.
		central("UPDATE config_negociacao SET confirma_usuario = TRUE");
		ActSincronizacao act = Robolectric.setupActivity(ActSincronizacao.class);

		// With no box ticked, Sincronizar only warns in a toast.
		act.Sincronizar(null);
		assertEquals("Selecione algum item para ser sincronizado.", ShadowToast.getTextOfLatestToast());

		CheckBox todos = (CheckBox) act.findViewById(R.id.chkSincSelecionarTodos);
		todos.setChecked(true);
		// SelecionarTodos is called by hand with the checked box, and it ticks the product and
		// client boxes to match.
		act.SelecionarTodos(todos);
		assertTrue(((CheckBox) act.findViewById(R.id.chkSincProdutos)).isChecked());
		assertTrue(((CheckBox) act.findViewById(R.id.chkSincClientes)).isChecked());

		act.Sincronizar(null);
		// Success shows in the dialog text, and the counts below then match the two seeded rows of
		// each kind.
		esperar(() -> dialogo().contains("Sincronizado com sucesso!"));
		assertEquals(2, ClsProdutoRepositorio.GetInstancia().GetProdutos().size());
		assertEquals(2, ClsClienteRepositorio.GetInstancia().GetClientes().size());
		assertEquals(2, ClsUsuarioRepositorio.GetInstancia().GetUsuarios().size());
		assertEquals("TRANSPORTES RAPIDO", local("SELECT razao_social FROM transportadora"));
		assertEquals("Av. C 5", ClsTransportadora.GetInstancia().endereco);
		assertEquals(5102, ClsNaturezaOperacao.GetInstancia().cfopNormal);
		assertEquals(5405, ClsNaturezaOperacao.GetInstancia().cfopSubstituicao);
		// Price table 7, the table seeded for client 1, comes down with its product prices.
		assertEquals("18", local("SELECT preco_venda FROM tabela_preco_produto WHERE id_tabela_preco = 7"));
		// A fresh instance again, so confirmaUsuario is read from storage.
		assertTrue(new ClsBDPostgreSQL().confirmaUsuario);

		((RadioButton) act.findViewById(R.id.rdbExterno)).setChecked(true);
		// Choosing the external radio button sets internoOuExterno to false on the singleton right
		// away.
		assertFalse(ClsBDPostgreSQL.GetInstancia().internoOuExterno);

		act.findViewById(R.id.btnTransmitirVendas).performClick();
		assertEquals(ActTransmissao.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sincronizacaoCanceladaAoSairNaoMostraResultado() throws Exception {
		semearCentral();
		central("UPDATE config_negociacao SET confirma_usuario = TRUE");
		// The controller is kept so the test can drive pause, stop and destroy itself.
		ActivityController<ActSincronizacao> tela = Robolectric.buildActivity(ActSincronizacao.class).setup();
		((CheckBox) tela.get().findViewById(R.id.chkSincProdutos)).setChecked(true);
		tela.get().Sincronizar(null);
		// The progress dialog is cancelled and the activity is torn down while the sync is still
		// running.
		ShadowDialog.getLatestDialog().cancel();
		tela.get().finish();
		tela.pause().stop().destroy();
		// the last step before the result is the settings write
		esperar(() -> "1".equals(local("SELECT confirma_usuario FROM config_postgresql")));
		// The extra pause and the empty esperar give any late result step time to run before the
		// test checks that no result dialog appeared.
		Thread.sleep(200);
		esperar(() -> true);
		assertEquals("", dialogo());
	}

	@Test
	public void sincronizacaoSemServidorMostraOErro() throws Exception {
		// Port 1 fails the connection. The error shows in the dialog, and the city repository is
		// still empty afterwards.
		ClsBDPostgreSQL.GetInstancia().SetPorta("1");
		ActSincronizacao act = Robolectric.setupActivity(ActSincronizacao.class);
		((CheckBox) act.findViewById(R.id.chkSincClientes)).setChecked(true);
		act.Sincronizar(null);
		esperar(() -> dialogo().contains("Não foi possível conectar ao banco de dados."));
		assertEquals(0, ClsCidadeRepositorio.GetInstancia().GetCidades().size());
	}
}
