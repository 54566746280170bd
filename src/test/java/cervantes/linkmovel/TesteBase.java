/*
 * Base class for Robolectric tests that need both databases. Before every test it clears the app's
 * singletons by reflection and drops and recreates the central test database. It then runs
 * stubs/central.sql on that database one statement at a time, opens the local database and points
 * the PostgreSQL settings at the test server. The static helpers seed central rows, run or query
 * SQL on either database, drive the main looper until a condition holds, and read dialogs and text
 * views.
 */
package cervantes.linkmovel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;


import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers of the tests: a fresh local database and a fresh central database (stubs/central.sql
 * on the PostgreSQL at 127.0.0.1:5432) for every test, with the app's settings pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteBase {
	/**
	 * Name of the central test database, which is dropped and recreated before each test.
	 */
	protected static final String BASE = "linkmovel_teste";

	@Before
	public void prepararBases() throws Exception {
		// Pairs of class and static field. Each field is set to null so that no state from an
		// earlier test is carried over in it.
		String[][] singletons = { { "padroes.ClsBDSQLite", "_instancia" }, { "padroes.ClsBDPostgreSQL", "_instancia" },
				{ "cadastros.ClsProdutoRepositorio", "_instancia" }, { "cadastros.ClsClienteRepositorio", "_instancia" },
				{ "cadastros.ClsClienteRepositorio", "clienteAtual" }, { "cadastros.ClsCidadeRepositorio", "_instancia" },
				{ "cadastros.ClsUsuarioRepositorio", "_instancia" }, { "cadastros.ClsTransportadora", "instance" },
				{ "cadastros.ClsNaturezaOperacao", "instance" } };
		for (String[] s : singletons) {
			Field f = Class.forName("cervantes.linkmovel." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// A static flag outside the list above, reset as well.
		cervantes.linkmovel.cadastros.ClsTabelaPrecoItem.hasTabela = false;

		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
			// WITH (FORCE) ends other sessions on the database, so the drop does not fail on open
			// connections.
			c.createStatement().execute("DROP DATABASE IF EXISTS " + BASE + " WITH (FORCE)");
			c.createStatement().execute("CREATE DATABASE " + BASE);
		}
		// one statement at a time: ALTER SYSTEM runs outside a transaction only
		for (String sql : new String(Files.readAllBytes(Paths.get("stubs/central.sql")), "UTF-8").split(";\\s*\\n"))
			central(sql);

		ClsBDSQLite.GetInstancia().Carregar(RuntimeEnvironment.getApplication());
		ClsBDPostgreSQL bd = ClsBDPostgreSQL.GetInstancia();
		// Both the internal and the external host point at the local test server.
		bd.SetLocalInterno("127.0.0.1");
		bd.SetLocalExterno("127.0.0.1");
		bd.SetPorta("5432");
		bd.SetDatabase(BASE);
		bd.SetUser("postgres");
		bd.Sincronizar();
	}

	/**
	 * Central rows shared by the tests: cities, units, products (one inactive), clients (one with
	 * price table 7), users, a price table, carrier, operation nature and one product movement.
	 */
	protected static void semearCentral() throws Exception {
		central("INSERT INTO cidade VALUES (1, 'Recife', 'PE', FALSE), (2, 'Olinda', 'PE', FALSE), (3, 'Igarassu', 'PE', TRUE)");
		central("INSERT INTO prod_unidade VALUES (1, 'UN', 0), (2, 'KG', 3)");
		// Product 2 has an ST rate of 18 and an MVA of 40, while product 1 has neither. Product 3
		// is inactive and has NULL tax fields.
		central("INSERT INTO produto (id_produto, produto_codigo, descricao, id_prod_unidade, qtd_estoque, preco_venda, preco_custo, "
				+ "cod_ncm, aliquota_icms, sit_trib_icms_simples, aliquota_st_icms, mva_st_icms, inativo) VALUES "
				+ "(1, '101', 'ARROZ TIPO 1 5KG', 1, 50, 20.00, 15.00, '10063021', 18, '102', 0, 0, FALSE), "
				+ "(2, '102', 'FEIJAO CARIOCA 1KG', 1, 30, 8.50, 6.00, '07133319', 18, '102', 18, 40, FALSE), "
				+ "(3, '103', 'OLEO ANTIGO', 1, 1, 1, 1, NULL, NULL, NULL, NULL, NULL, TRUE)");
		central("INSERT INTO config_fiscal VALUES (0, 0, 0, 0, 0, '102')");
		central("INSERT INTO produto_movimentacao (id_produto, operacao) VALUES (1, 'I')");
		// ActPrincipalTest expects this row to give product 1 the price 18.00 for client 1, whose
		// price table is 7.
		central("INSERT INTO tabela_preco_produto VALUES (1, 7, 18.00)");
		// The phone column is a PostgreSQL array literal holding two numbers. Client 2 leaves most
		// optional fields NULL and has no price table.
		central("INSERT INTO cliente (id_cliente, cliente_codigo, nome, fone, logradouro, numero, bairro, razao_social, cnpj, id_cidade, id_tabela_preco) VALUES "
				+ "(1, 'C1', 'MERCADO SILVA', '{8133330000,81999990000}', 'Rua A', '10', 'Centro', 'SILVA LTDA', '12345678000199', 1, 7), "
				+ "(2, 'C2', 'BAR DO ZE', NULL, 'Rua B', NULL, NULL, NULL, NULL, 2, NULL)");
		central("INSERT INTO cliente (id_cliente, cliente_codigo, nome, id_cidade, inativo) VALUES (3, 'C3', 'FECHADO', 1, TRUE)");
		central("INSERT INTO usuario VALUES (1, 'ana', '123', 'Vendedor', 'ANA', FALSE), (2, 'bob', '456', 'Administrador', 'BOB', FALSE), "
				+ "(3, 'eva', '789', 'Vendedor', 'EVA', TRUE)");
		central("INSERT INTO transportadora VALUES (1, 'TRANSPORTES RAPIDO', '11222333000144', '123', 'Av. C', '5', NULL, 1)");
		central("INSERT INTO nfe_config VALUES (1)");
		central("INSERT INTO natureza_operacao VALUES (1, 'VENDA DE MERCADORIA', 5102), (2, 'VENDA COM ST', 5405), (3, 'COMPRA', 1102)");
		central("INSERT INTO config_cfop VALUES (1, 1), (2, 2), (3, 1)");
		central("INSERT INTO config_negociacao VALUES (FALSE)");
	}

	/** Runs SQL on the central database, values as parameters. */
	protected static void central(String sql, Object... valores) throws Exception {
		// Opens a new connection on each call with the driver's default autocommit, so each
		// statement is committed before the call returns.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + BASE, "postgres", "")) {
			PreparedStatement p = c.prepareStatement(sql);
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < valores.length; i++)
				p.setObject(i + 1, valores[i]);
			p.execute();
		}
	}

	/** The first column of the first row of a central query. */
	protected static Object centralValor(String sql, Object... valores) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + BASE, "postgres", "")) {
			PreparedStatement p = c.prepareStatement(sql);
			for (int i = 0; i < valores.length; i++)
				p.setObject(i + 1, valores[i]);
			ResultSet r = p.executeQuery();
			// Returns null when the query gives no row.
			return r.next() ? r.getObject(1) : null;
		}
	}

	/** The first column of the first row of a local query. */
	protected static String local(String sql) {
		Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(sql, new String[] {});
		// Precondition: the query returns at least one row.
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		return v;
	}

	/** Runs the main looper until the condition holds (worker threads post to it). */
	protected static void esperar(BooleanSupplier condicao) {
		// 20-second deadline. Each pass idles the looper, checks the condition and then sleeps 20
		// ms, so a condition that is true at once costs a single idle.
		long fim = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.getAsBoolean())
				return;
			// fail throws an AssertionError, which ends both the loop and the test.
			if (System.currentTimeMillis() > fim)
				fail("tempo esgotado");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Title and message of the latest dialog, or "" when none is showing. */
	protected static String dialogo() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing())
			return "";
		ShadowAlertDialog s = shadowOf(d);
		// Example: the title Erro and the message Falha give Erro|Falha.
		return s.getTitle() + "|" + s.getMessage();
	}

	/**
	 * Text of the view with that id; the view must be a TextView.
	 */
	protected static String texto(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
