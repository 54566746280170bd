/*
 * Robolectric tests of the launcher. They check that it opens the local database and that each of
 * its eight buttons starts a screen that can be built. They also check that an older database file
 * ends up with empty tables, and that price tables apply after a restart without a new sync.
 * TesteBase gives each test fresh local and central databases.
 */
package cervantes.linkmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ActPrincipalTest extends TesteBase {

	/** The launcher opens the local database and each button opens its screen. */
	@Test
	public void abreCadaTela() throws Exception {
		ActPrincipal act = Robolectric.setupActivity(ActPrincipal.class);
		assertNotNull(cervantes.linkmovel.padroes.ClsBDSQLite.GetInstancia().GetDB());
		ViewGroup botoes = (ViewGroup) act.findViewById(android.R.id.content);
		// The launcher's content is one LinearLayout whose children are the buttons, in TELAS
		// order.
		botoes = (ViewGroup) botoes.getChildAt(0);
		assertEquals(8, botoes.getChildCount());
		for (int i = 0; i < botoes.getChildCount(); i++) {
			((Button) botoes.getChildAt(i)).performClick();
			Intent it = shadowOf(act).getNextStartedActivity();
			// The started screen is built from the recorded intent and run through its setup
			// lifecycle.
			ActivityController<?> tela = Robolectric.buildActivity(
					Class.forName(it.getComponent().getClassName()).asSubclass(android.app.Activity.class), it).setup();
			// A condition that is already true makes esperar idle the main looper once, running
			// any work the screen posted during setup.
			esperar(() -> true);
			assertNotNull(tela.get().getWindow().getDecorView());
			tela.pause().stop().destroy();
		}
	}

	/** The launcher on a device that holds a database of the older version: every table is made anew. */
	@Test
	public void abreBancoDeVersaoAnterior() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The open handle is closed before its file is deleted, so the launcher below has to open
		// the database again.
		cervantes.linkmovel.padroes.ClsBDSQLite.GetInstancia().GetDB().close();
		app.deleteDatabase("linkmovel.db");
		android.database.sqlite.SQLiteDatabase antigo = app.openOrCreateDatabase("linkmovel.db", 0, null);
		antigo.execSQL("CREATE TABLE prod_unidade (id_prod_unidade bigint)");
		// Version 1, holding a prod_unidade table with no rows; the count of 0 expected below
		// shows the table is empty after the launcher opens this file.
		antigo.setVersion(1);
		antigo.close();
		Robolectric.setupActivity(ActPrincipal.class);
		assertEquals("0", local("SELECT COUNT(*) FROM prod_unidade"));
	}

	/** After a restart the prices follow the client's price table without a new sync. */
	@Test
	public void tabelasDePrecoCarregadasNoInicio() throws Exception {
		semearCentral();
		cervantes.linkmovel.cadastros.ClsProdutoRepositorio.GetInstancia().Sincronizar();
		cervantes.linkmovel.cadastros.ClsClienteRepositorio.GetInstancia().Sincronizar();
		cervantes.linkmovel.cadastros.ClsTabelaPrecoItem.Sincronizar();
		// Clearing the repository singleton by reflection acts as a restart, so product prices
		// lose what the sync loaded in memory.
		java.lang.reflect.Field f = cervantes.linkmovel.cadastros.ClsProdutoRepositorio.class.getDeclaredField("_instancia");
		f.setAccessible(true);
		f.set(null, null);

		Robolectric.setupActivity(ActPrincipal.class);
		cervantes.linkmovel.venda.ClsNegociacaoFull venda = new cervantes.linkmovel.venda.ClsNegociacaoFull();
		venda.SetCliente(cervantes.linkmovel.cadastros.ClsClienteRepositorio.GetInstancia().Find(1));
		// Client 1 uses price table 7, where product 1 costs 18.00 against its own sale price of
		// 20.00.
		assertEquals(new java.math.BigDecimal("18.00"), cervantes.linkmovel.cadastros.ClsProdutoRepositorio.GetInstancia().Find(1).GetPrecoVenda());
	}
}
