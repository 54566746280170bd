package cervantes.linkmovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ActPrincipalTest extends TesteBase {

	/** J1: the launcher opens the local database and each button opens its screen. */
	@Test
	public void abreCadaTela() throws Exception {
		ActPrincipal act = Robolectric.setupActivity(ActPrincipal.class);
		assertNotNull(cervantes.linkmovel.padroes.ClsBDSQLite.GetInstancia().GetDB());
		ViewGroup botoes = (ViewGroup) act.findViewById(android.R.id.content);
		botoes = (ViewGroup) botoes.getChildAt(0);
		assertEquals(8, botoes.getChildCount());
		for (int i = 0; i < botoes.getChildCount(); i++) {
			((Button) botoes.getChildAt(i)).performClick();
			Intent it = shadowOf(act).getNextStartedActivity();
			ActivityController<?> tela = Robolectric.buildActivity(
					Class.forName(it.getComponent().getClassName()).asSubclass(android.app.Activity.class), it).setup();
			esperar(() -> true);
			assertNotNull(tela.get().getWindow().getDecorView());
			tela.pause().stop().destroy();
		}
	}

	/** After a restart the prices follow the client's price table without a new sync. */
	@Test
	public void tabelasDePrecoCarregadasNoInicio() throws Exception {
		semearCentral();
		cervantes.linkmovel.cadastros.ClsProdutoRepositorio.GetInstancia().Sincronizar();
		cervantes.linkmovel.cadastros.ClsClienteRepositorio.GetInstancia().Sincronizar();
		cervantes.linkmovel.cadastros.ClsTabelaPrecoItem.Sincronizar();
		java.lang.reflect.Field f = cervantes.linkmovel.cadastros.ClsProdutoRepositorio.class.getDeclaredField("_instancia");
		f.setAccessible(true);
		f.set(null, null);

		Robolectric.setupActivity(ActPrincipal.class);
		cervantes.linkmovel.venda.ClsNegociacaoFull venda = new cervantes.linkmovel.venda.ClsNegociacaoFull();
		venda.SetCliente(cervantes.linkmovel.cadastros.ClsClienteRepositorio.GetInstancia().Find(1));
		assertEquals(new java.math.BigDecimal("18.00"), cervantes.linkmovel.cadastros.ClsProdutoRepositorio.GetInstancia().Find(1).GetPrecoVenda());
	}
}
