/*
 * Starts the app: onCreate opens the local SQLite database through the shared ClsBDSQLite instance
 * and applies the stored price tables to the products. It then builds a vertical column of buttons
 * in code, one per entry of TITULOS and TELAS. Each button starts the activity class at the same
 * index, so the two arrays are read in parallel and their order sets the order on screen.
 */
package cervantes.linkmovel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cervantes.linkmovel.cadastros.ActCidadeBusca;
import cervantes.linkmovel.cadastros.ActClienteBusca;
import cervantes.linkmovel.cadastros.ActProdutoBusca;
import cervantes.linkmovel.cadastros.ClsTabelaPrecoItem;
import cervantes.linkmovel.padroes.ActConfigPostgreSQL;
import cervantes.linkmovel.padroes.ActSincronizacao;
import cervantes.linkmovel.padroes.ClsBDSQLite;
import cervantes.linkmovel.relatorios.ActRelatorios;
import cervantes.linkmovel.transmissao.ActTransmissao;
import cervantes.linkmovel.venda.ActNegociacao;

/**
 * Launcher. Opens the local database before anything else, then offers one button per screen.
 */
public class ActPrincipal extends Activity {
	/**
	 * Captions by position: entry i labels the button that opens TELAS[i]. The loop runs over
	 * TELAS, so this array must be at least as long.
	 */
	private static final String[] TITULOS = { "Negociação", "Produtos", "Clientes", "Cidades",
			"Sincronização", "Caixa de saída", "Relatórios", "Conexão" };
	private static final Class<?>[] TELAS = { ActNegociacao.class, ActProdutoBusca.class,
			ActClienteBusca.class, ActCidadeBusca.class, ActSincronizacao.class,
			ActTransmissao.class, ActRelatorios.class, ActConfigPostgreSQL.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClsBDSQLite.GetInstancia().Carregar(this);
		// Price tables are otherwise loaded into the products only by a sync.
		ClsTabelaPrecoItem.UpdateTabelas();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < TELAS.length; i++) {
			// Copied to a final local on each pass, so every anonymous listener keeps the class of
			// its own button.
			final Class<?> tela = TELAS[i];
			Button btn = new Button(this);
			btn.setText(TITULOS[i]);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ActPrincipal.this, tela));
				}
			});
			layout.addView(btn);
		}
		setContentView(layout);
	}
}
