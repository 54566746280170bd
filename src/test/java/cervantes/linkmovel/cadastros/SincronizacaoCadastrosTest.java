/*
 * Checks how products, clients and cities move from the central database into the local
 * repositories when a sync is started from each search screen's menu, from a row's context menu,
 * or by calling the repository directly. Tests seed the central with semearCentral, change it
 * through central SQL, and trigger a sync. They then read the repositories, the count label and
 * the movement position kept on the ClsBDPostgreSQL singleton. The first product or client sync
 * loads everything; later ones apply only rows named in the movement tables, so a central change
 * with no movement row is not picked up.
 */
package cervantes.linkmovel.cadastros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Products, clients and cities, synced from their search screens' menus. */
public class SincronizacaoCadastrosTest extends TesteBase {

	@Test
	public void produtosCargaCompletaDepoisMovimentacoes() throws Exception {
		semearCentral();
		// a client without a price table stays selected: the default price follows each sync
		ClsClienteRepositorio.GetInstancia().Sincronizar();
		// Client 2 is made the product repository's current client before the screen opens, so
		// each sync resolves prices for it.
		ClsProdutoRepositorio.GetInstancia().cliente = ClsClienteRepositorio.GetInstancia().Find(2);
		ActProdutoBusca act = Robolectric.setupActivity(ActProdutoBusca.class);
		// The menu sync finishes asynchronously, so the test waits on the count label before
		// reading the repository.
		shadowOf(act).clickMenuItem(R.menu.sincronizar);
		esperar(() -> texto(act, R.id.txtMensagemNumeroProdutos).equals("Exibindo 2 de 2 produto(s)"));
		ClsProduto arroz = ClsProdutoRepositorio.GetInstancia().Find(1);
		// The full load resolves each product's unit into an object that carries its description.
		assertEquals("UN", arroz.GetUnidade().GetDescricao());
		assertEquals(new BigDecimal("20.00"), arroz.GetPrecoVenda());

		// after the first load only the movements are applied
		central("UPDATE produto SET preco_venda = 22.00 WHERE id_produto = 1");
		central("UPDATE produto SET inativo = TRUE WHERE id_produto = 2");
		central("INSERT INTO produto (id_produto, produto_codigo, descricao, id_prod_unidade, preco_venda) VALUES (4, '104', 'ACUCAR 1KG', 2, 4.30)");
		central("INSERT INTO produto (id_produto, produto_codigo, descricao, id_prod_unidade, preco_venda) VALUES (5, '105', 'SAL', 1, 2)");
		// Only products 1, 2 and 4 get movement rows. Product 5 is inserted without one, so the
		// next sync must leave it out.
		central("INSERT INTO produto_movimentacao (id_produto, operacao) VALUES (1, 'U'), (2, 'U'), (4, 'I')");
		shadowOf(act).clickMenuItem(R.menu.sincronizar);
		// The count stays at 2 because product 2 leaves and product 4 arrives. The wait therefore
		// also needs product 4 to exist, or it could pass before the sync ran.
		esperar(() -> texto(act, R.id.txtMensagemNumeroProdutos).equals("Exibindo 2 de 2 produto(s)")
				&& ClsProdutoRepositorio.GetInstancia().Find(4) != null);
		assertEquals(new BigDecimal("22.00"), ClsProdutoRepositorio.GetInstancia().Find(1).GetPrecoVenda());
		// An update that makes a product inactive removes the local copy instead of storing it as
		// inactive.
		assertNull(ClsProdutoRepositorio.GetInstancia().Find(2));
		assertNull("not moved, not synced", ClsProdutoRepositorio.GetInstancia().Find(5));
		// The sync records on the ClsBDPostgreSQL singleton how far it has read the movement
		// table, which is 4 after this round.
		assertEquals(4, ClsBDPostgreSQL.GetInstancia().idProdutoMovimentacao);

		// a vanished product goes too
		central("DELETE FROM produto WHERE id_produto = 4");
		// A 'D' movement removes the local copy. Sincronizar is called directly and asserted on
		// the next line, so this call finishes the sync before returning.
		central("INSERT INTO produto_movimentacao (id_produto, operacao) VALUES (4, 'D')");
		ClsProdutoRepositorio.GetInstancia().Sincronizar();
		assertNull(ClsProdutoRepositorio.GetInstancia().Find(4));

		// one product, from the row's context menu
		central("UPDATE produto SET preco_venda = 25.00 WHERE id_produto = 1");
		// The menu item is faked. Its AdapterContextMenuInfo carries position 0 and row id 1, and
		// the single-product sync works on that id, product 1.
		act.onContextItemSelected(new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 1);
			}
		});
		// compareTo ignores scale, so the stored 25.00 equals 25 here where BigDecimal.equals
		// would not.
		esperar(() -> ClsProdutoRepositorio.GetInstancia().Find(1).GetPrecoVenda().compareTo(new BigDecimal("25")) == 0);
	}

	@Test
	public void produtosCargaCompletaRepetidaNaoDuplica() throws Exception {
		semearCentral();
		// With the movement table emptied, two full loads in a row must not duplicate products.
		// The local count must equal the central count of active products.
		central("DELETE FROM produto_movimentacao");
		ClsProdutoRepositorio.GetInstancia().Sincronizar();
		ClsProdutoRepositorio.GetInstancia().Sincronizar();
		assertEquals(centralValor("SELECT COUNT(*) FROM produto WHERE NOT inativo"),
				(long) ClsProdutoRepositorio.GetInstancia().GetProdutos().size());
	}

	@Test
	public void produtosSemServidorMostraOErro() throws Exception {
		// Port 1 makes the connection fail, and the screen reports the failure in a toast.
		ClsBDPostgreSQL.GetInstancia().SetPorta("1");
		ActProdutoBusca act = Robolectric.setupActivity(ActProdutoBusca.class);
		shadowOf(act).clickMenuItem(R.menu.sincronizar);
		esperar(() -> "Não foi possível conectar ao banco de dados.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void clientesCargaCompletaDepoisMovimentacoes() throws Exception {
		semearCentral();
		// Client 1 is made a natural person and given an 'I' movement before the first load.
		central("UPDATE cliente SET pessoa_fisica = TRUE WHERE id_cliente = 1");
		central("INSERT INTO cliente_movimentacao (id_cliente, operacao) VALUES (1, 'I')");
		ActClienteBusca act = Robolectric.setupActivity(ActClienteBusca.class);
		shadowOf(act).clickMenuItem(R.menu.sincronizarClientes);
		esperar(() -> texto(act, R.id.txtMensagemNumeroClientes).equals("Exibindo 2 de 2 cliente(s)"));
		ClsCliente silva = ClsClienteRepositorio.GetInstancia().Find(1);
		// The full load joins the two phone columns with ", " and fills in the city name and the
		// price table id.
		assertEquals("8133330000, 81999990000", silva.GetFones());
		assertEquals("Recife", silva.cidade);
		assertEquals(7, silva.idTabelaPreco);
		assertTrue(silva.GetPessoaFisica());
		assertFalse(ClsClienteRepositorio.GetInstancia().Find(2).GetPessoaFisica());

		central("UPDATE cliente SET nome = 'MERCADO SILVA E FILHOS' WHERE id_cliente = 1");
		central("UPDATE cliente SET inativo = TRUE WHERE id_cliente = 2");
		central("INSERT INTO cliente (id_cliente, cliente_codigo, nome, id_cidade) VALUES (4, 'C4', 'PADARIA LUZ', 2)");
		// Same pattern as for products: client 1 is renamed, client 2 is made inactive, and client
		// 4 is added, each with a movement row.
		central("INSERT INTO cliente_movimentacao (id_cliente, operacao) VALUES (1, 'U'), (2, 'U'), (4, 'I')");
		shadowOf(act).clickMenuItem(R.menu.sincronizarClientes);
		// The count stays at 2, so the wait also needs client 4 to exist.
		esperar(() -> ClsClienteRepositorio.GetInstancia().Find(4) != null
				&& texto(act, R.id.txtMensagemNumeroClientes).equals("Exibindo 2 de 2 cliente(s)"));
		assertEquals("MERCADO SILVA E FILHOS", ClsClienteRepositorio.GetInstancia().Find(1).GetNome());
		assertNull(ClsClienteRepositorio.GetInstancia().Find(2));
		assertEquals(4, ClsBDPostgreSQL.GetInstancia().idClienteMovimentacao);
		// The update movement for client 1 keeps the pessoa_fisica value set before the first
		// load.
		assertTrue(ClsClienteRepositorio.GetInstancia().Find(1).GetPessoaFisica());

		// after a restart the clients come from the local table
		Field f = ClsClienteRepositorio.class.getDeclaredField("_instancia");
		f.setAccessible(true);
		f.set(null, null);
		assertTrue(ClsClienteRepositorio.GetInstancia().Find(1).GetPessoaFisica());
		// Client 4 was inserted centrally without pessoa_fisica and reads as false after the
		// reload.
		assertFalse(ClsClienteRepositorio.GetInstancia().Find(4).GetPessoaFisica());
	}

	@Test
	public void cidadesAtivasOrdenadas() throws Exception {
		semearCentral();
		ActCidadeBusca act = Robolectric.setupActivity(ActCidadeBusca.class);
		// Cities are not loaded beforehand: the screen shows zero until its own menu sync runs.
		esperar(() -> texto(act, R.id.txtMensagemNumeroCidades).equals("Exibindo 0 cidade(s)"));
		shadowOf(act).clickMenuItem(R.menu.sincronizar_cidades);
		esperar(() -> texto(act, R.id.txtMensagemNumeroCidades).equals("Exibindo 2 cidade(s)"));
		ListView lista = (ListView) act.findViewById(R.id.lstCidades);
		// Olinda comes first and Recife second. The first row also carries its state abbreviation.
		assertEquals("Olinda PE", ((ClsCidade) lista.getItemAtPosition(0)).GetDescricao() + " " + ((ClsCidade) lista.getItemAtPosition(0)).GetSiglaEstado());
		assertEquals("Recife", ((ClsCidade) lista.getItemAtPosition(1)).GetDescricao());
	}
}
