/*
 * Shows the list of cities in a ListView and lets the user re-synchronize them from the options
 * menu. The initial load and the sync follow the same pattern. A modal ProgressDialog is shown, a
 * worker thread calls into ClsCidadeRepositorio, and a Handler created on the UI thread receives
 * either an empty message for success or a message whose obj is the error text. On success the
 * sync handler calls CarregarCidades, so a successful sync ends with a fresh load and a rebuilt
 * list.
 */
package cervantes.linkmovel.cadastros;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.ActConfigPostgreSQL;

import java.util.List;

import org.postgresql.util.PSQLException;

public class ActCidadeBusca extends Activity {

	private ListView lstCidades;
	private TextView txtMensagemNumeroCidades;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cidade_busca);
		IniciarLayout();
	}

	private void IniciarLayout() {
		lstCidades = (ListView) findViewById(R.id.lstCidades);
		txtMensagemNumeroCidades = (TextView) findViewById(R.id.txtMensagemNumeroCidades);
		registerForContextMenu(lstCidades);
		CarregarCidades();
	}

	/**
	 * Kept as a field so the handler, which runs later on the UI thread, can dismiss the dialog
	 * opened by the same call.
	 */
	private ProgressDialog _pdCarregarCidades;

	/**
	 * Called from IniciarLayout at startup and again after each successful sync. The dialog is
	 * indeterminate and not cancelable, so the screen stays blocked until the handler dismisses
	 * it.
	 */
	private void CarregarCidades() {
		// FEdback visual
		_pdCarregarCidades = ProgressDialog.show(this, null,
				"Carregando cidades...", true, false);

		// fico ouvindo uma mensagem para saber se a Thread foi concluida
		// na funçao run da Thread abaixo eu envio uma mensagem para disparar este
		// metodo.
		Handler hdlCarregarCidades = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_pdCarregarCidades.dismiss();
				// Success sends an empty message whose obj is null, so only a String obj means
				// failure. On success the list is read from the repository here, on the UI thread.
				if (msg.obj != null && msg.obj.getClass().equals(String.class))
					Toast.makeText(ActCidadeBusca.this, (String) msg.obj,
							Toast.LENGTH_LONG).show();
				else
					AtualizarListaCidades(ClsCidadeRepositorio.GetInstancia()
							.GetCidades());
			}
		};

		// carregar cidades
		Thread checkUpdate = new Thread() {
			public void run() {
				try {
					// Only the singleton is fetched here. If obtaining it throws, the exception
					// text reaches the handler instead of the success signal.
					ClsCidadeRepositorio.GetInstancia();

					hdlCarregarCidades.sendEmptyMessage(0);
				} catch (Exception e) {
					Message msg = new Message();
					// Falls back to toString() because getMessage() may be null, and a null obj
					// would be read as success.
					msg.obj = e.getMessage() != null ? e.getMessage() : e.toString(); // pego a mensagem de erro
					hdlCarregarCidades.sendMessage(msg);
				}
			}
		};
		checkUpdate.start();
	}

	private void AtualizarListaCidades(List<ClsCidade> pCidades) {
		// A new adapter is built on every call rather than updating the old one. The label follows
		// the list size, e.g. 12 cities gives "Exibindo 12 cidade(s)".
		ClsCidadeAdapter adapter = new ClsCidadeAdapter(pCidades, this);
		lstCidades.setAdapter(adapter);
		txtMensagemNumeroCidades.setText("Exibindo " + pCidades.size()
				+ " cidade(s)");
	}

	private ProgressDialog _pdSincronizarCidades;

	public void Sincronizar() {
		_pdSincronizarCidades = ProgressDialog.show(this, null,
				"Sincronizando cidades...", true, false);
		Handler hdlSincronizarCidades = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_pdSincronizarCidades.dismiss();
				if (msg.obj != null && msg.obj.getClass().equals(String.class))
					Toast.makeText(ActCidadeBusca.this, (String) msg.obj,
							Toast.LENGTH_LONG).show();
				else
					CarregarCidades();
			}
		};
		// inicio a sincronizacao assincrona
		Thread checkUpdate = new Thread() {
			public void run() {
				try {
					// Runs the sync off the UI thread. The handler reloads the list only after
					// this returns without throwing.
					ClsCidadeRepositorio.GetInstancia().Sincronizar();
					hdlSincronizarCidades.sendEmptyMessage(0);
				} catch (PSQLException e) {
					// SQLState 08001 (unable to connect) is replaced by a readable message; any
					// other PostgreSQL error passes its own text through.
					Message msg = new Message();
					// 08001 - nao foi possivel conectar
					if ("08001".equals(e.getSQLState()))
						msg.obj = "Não foi possível conectar ao banco de dados.";
					else
						msg.obj = e.getMessage(); // pego a mensagem de erro
					hdlSincronizarCidades.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					msg.obj = e.getMessage() != null ? e.getMessage() : e.toString(); // pego a mensagem de erro
					hdlSincronizarCidades.sendMessage(msg);
				}
			}
		};
		checkUpdate.start();
	}

	// Menu de opcoes
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_cidades, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Boolean retorno = true;
		// Both items this activity handles return true, and any other item goes to the framework.
		// An exception while starting the connection settings screen is swallowed, and the item
		// still counts as handled.
		switch (item.getItemId()) {
		case R.menu.sincronizar_cidades:
			Sincronizar();
			break;
		case R.menu.conexao_cidades:
			try {
                Intent i = new Intent(this, ActConfigPostgreSQL.class);
                startActivity(i);
			} catch (Exception e) {
			}
			break;
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}

		return retorno;
	}

}
