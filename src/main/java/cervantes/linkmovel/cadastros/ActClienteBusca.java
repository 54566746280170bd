/*
 * Lists clients with a live text filter and shows details for a chosen client, either in a dialog
 * or on the ActCliente screen. Data comes from the ClsClienteRepositorio singleton, which is
 * loaded and synchronized on worker threads whose results reach the UI through Handlers, as in the
 * city search. The selected client is passed around through the static clienteAtual field, which
 * ExibeDadosCliente and onContextItemSelected set before using it. When started with a
 * "BuscaCliente" extra, the screen acts as a picker: a tap returns the client id to the caller and
 * closes.
 */
package cervantes.linkmovel.cadastros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.ActConfigPostgreSQL;
import cervantes.linkmovel.venda.ActNegociacao;
import cervantes.linkmovel.venda.ClsNegociacaoFull;

import java.util.List;

import org.postgresql.util.PSQLException;

public class ActClienteBusca extends Activity {
	private EditText txtFiltro;
	private ListView lstClientes;
	private TextView txtMensagemNumeroClientes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cliente_busca);
		IniciarLayout();
	}

	private void IniciarLayout() {
		txtFiltro = (EditText) findViewById(R.id.txtFiltroCliente);
		lstClientes = (ListView) findViewById(R.id.lstClientes);
		txtMensagemNumeroClientes = (TextView) findViewById(R.id.txtMensagemNumeroClientes);

		// Each edit re-queries the repository with the full filter text and rebuilds the list. The
		// magnifier icon on the right of the field is shown only while the field is empty.
		txtFiltro.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				List<ClsCliente> clientesFiltrados = ClsClienteRepositorio
						.GetInstancia().GetClientes(s.toString());
				AtualizarListaClientes(clientesFiltrados);
				if (s.length() == 0)
					txtFiltro.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.lupa_gray_28, 0);
				else
					txtFiltro.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		registerForContextMenu(lstClientes);

		// Read once here and captured by the click listener, so picker mode is fixed for the life
		// of this activity instance.
		final Boolean hasExtra = getIntent().hasExtra("BuscaCliente");

		lstClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (hasExtra) {
					Intent intent = new Intent();
					// Returns the row id received by the listener under the key "BuscaCliente",
					// the same name checked in hasExtra.
					intent.putExtra("BuscaCliente", id);
					setResult(RESULT_OK, intent);
					finish();
				} else
					ExibeDadosCliente(id);
			}
		});

		lstClientes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				ExibeDadosCliente(arg3);
				// Returning false leaves the long press unconsumed, so the context menu registered
				// for the list opens as well as the dialog.
				return false;
			}
		});

		CarregarClientes();
	}

	/**
	 * Stores the client found for id in clienteAtual and builds an AlertDialog around the cliente
	 * layout, the same layout ActCliente uses. The two buttons read clienteAtual when clicked, not
	 * when built, so they act on whichever client was set last.
	 */
	private void ExibeDadosCliente(long id) {
		ClsClienteRepositorio.clienteAtual = ClsClienteRepositorio
				.GetInstancia().Find(id);

		View vw = LayoutInflater.from(this).inflate(R.layout.cliente, null);

		AlertDialog.Builder dialog = new AlertDialog.Builder(vw.getContext());

		TextView txtCodigo = (TextView) vw.findViewById(R.id.txtCodigo);
		TextView txtRazaoSocial = (TextView) vw
				.findViewById(R.id.txtRazaoSocial);
		TextView txtNomeFantasia = (TextView) vw
				.findViewById(R.id.txtNomeFantasia);
		TextView txtEndereco = (TextView) vw.findViewById(R.id.txtEndereco);
		TextView txtCpfCnpj = (TextView) vw.findViewById(R.id.txtCpfCnpj);
		TextView txtTelefone = (TextView) vw.findViewById(R.id.txtTelefone);

		txtCodigo.setText(ClsClienteRepositorio.clienteAtual.GetCodigo());
		txtRazaoSocial.setText(ClsClienteRepositorio.clienteAtual
				.GetRazaoSocial());
		txtNomeFantasia.setText(ClsClienteRepositorio.clienteAtual.GetNome());
		txtEndereco.setText(ClsClienteRepositorio.clienteAtual.getEndereco());
		txtCpfCnpj.setText(ClsClienteRepositorio.clienteAtual.GetCpfCnpj());
		txtTelefone.setText(ClsClienteRepositorio.clienteAtual.GetTelefone());

		Button btnVendaExterno = (Button) vw
				.findViewById(R.id.btnClienteUltimaVendaExterno);

		Button btnVendaLocal = (Button) vw
				.findViewById(R.id.btnClienteUltimaVendaLocal);

		btnVendaExterno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Fetches the client's last sale from the external source and deletes any
					// local record that Get finds for its transmitted id. It then resets the local
					// id to 0, saves, and passes the local id read after Save to ActNegociacao.
					// Any failure shows the error dialog with the exception text.
					ClsNegociacaoFull lastNego = ClsNegociacaoFull
							.GetFromExterno(0,
									ClsClienteRepositorio.clienteAtual.GetId());

					ClsNegociacaoFull negoLocal = ClsNegociacaoFull.Get(0L,
							lastNego.GetIdTransmitida(), 0L);
					if (negoLocal != null)
						negoLocal.Delete();

					lastNego.SetIdLocal(0L);
					lastNego.Save();

					Intent it = new Intent(ActClienteBusca.this,
							ActNegociacao.class);

					it.putExtra("id_negociacao_local", lastNego.GetIdLocal());
					startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							ActClienteBusca.this);
					dialog.setTitle("Não foi possível encontrar a última venda."
							+ "\n" + e.getMessage());
					dialog.show();
				}
			}
		});

		btnVendaLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Get is called with only the client id set. A null result makes GetIdLocal
					// throw, which lands in the catch and shows the same error dialog.
					ClsNegociacaoFull negoLocal = ClsNegociacaoFull.Get(0L, 0L,
							ClsClienteRepositorio.clienteAtual.GetId());

					Intent it = new Intent(ActClienteBusca.this,
							ActNegociacao.class);

					it.putExtra("id_negociacao_local", negoLocal.GetIdLocal());
					startActivity(it);

				} catch (Exception e) {
					e.printStackTrace();
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							ActClienteBusca.this);
					dialog.setTitle("Não foi possível encontrar a última venda."
							+ "\n" + e.getMessage());
					dialog.show();
				}
			}
		});
		dialog.setView(vw);
		dialog.show();
	}

	/**
	 * Exibe uma lista dos clientes passados por parametro.
	 * 
	 * @param pClientes
	 *            a lista de clientes a serem exibidos.
	 */
	private void AtualizarListaClientes(List<ClsCliente> pClientes) {
		// The label compares the filtered count with the unfiltered total, e.g. a filter matching
		// 3 of 120 clients gives "Exibindo 3 de 120 cliente(s)".
		ClsClienteAdapter adapter = new ClsClienteAdapter(pClientes, this);
		lstClientes.setAdapter(adapter);
		txtMensagemNumeroClientes.setText("Exibindo " + pClientes.size()
				+ " de " + ClsClienteRepositorio.GetInstancia().GetClientes()
						.size() + " cliente(s)");
	}

	/**
	 * Held in a field so the handler created in CarregarClientes can dismiss the dialog that the
	 * same call opened.
	 */
	private ProgressDialog _pdCarregarClientes;

	private void CarregarClientes() {
		// FEdback visual
		_pdCarregarClientes = ProgressDialog.show(this, null,
				"Carregando clientes...", true, false);

		// fico ouvindo uma mensagem para saber se a Thread foi concluida
		// na funçao run da Thread abaixo eu envio uma mensagem para disparar
		// este
		// metodo.
		Handler hdlCarregarClientes = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_pdCarregarClientes.dismiss();
				// A String obj means the worker failed. An empty message means success, after
				// which the full unfiltered list is shown, even if the filter field holds text.
				if (msg.obj != null && msg.obj.getClass().equals(String.class))
					Toast.makeText(ActClienteBusca.this, (String) msg.obj,
							Toast.LENGTH_LONG).show();
				else
					AtualizarListaClientes(ClsClienteRepositorio.GetInstancia()
							.GetClientes());
			}
		};

		// carregar clientes
		Thread checkUpdate = new Thread() {
			public void run() {
				try {
					// Only obtains the singleton; any exception from that becomes the toast text.
					ClsClienteRepositorio.GetInstancia();
					hdlCarregarClientes.sendEmptyMessage(0);
				} catch (Exception e) {
					Message msg = new Message();
					msg.obj = e.getMessage() != null ? e.getMessage() : e.toString(); // pego a mensagem de erro
					hdlCarregarClientes.sendMessage(msg);
				}
			}
		};
		checkUpdate.start();
	}

	private ProgressDialog _pdSincronizarClientes;

	/**
	 * Public, but reached here only from the options menu. After a successful sync the handler
	 * calls CarregarClientes, which opens a second progress dialog and reloads the list.
	 */
	public void Sincronizar() {
		_pdSincronizarClientes = ProgressDialog.show(this, null,
				"Sincronizando clientes...", true, false);
		Handler hdlSincronizarClientes = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_pdSincronizarClientes.dismiss();
				if (msg.obj != null && msg.obj.getClass().equals(String.class))
					Toast.makeText(ActClienteBusca.this, (String) msg.obj,
							Toast.LENGTH_LONG).show();
				else
					CarregarClientes();
			}
		};
		// inicio a sincronizacao assincrona
		Thread checkUpdate = new Thread() {
			public void run() {
				try {
					ClsClienteRepositorio.GetInstancia().Sincronizar();
					hdlSincronizarClientes.sendEmptyMessage(0);
				} catch (PSQLException e) {
					// SQLState 08001 means the connection could not be made and is shown as a
					// readable message; other PostgreSQL errors pass their own text.
					Message msg = new Message();
					// 08001 - nao foi possivel conectar
					if ("08001".equals(e.getSQLState()))
						msg.obj = "Não foi possível conectar ao banco de dados.";
					else
						msg.obj = e.getMessage(); // pego a mensagem de erro
					hdlSincronizarClientes.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					// toString() covers exceptions with a null message, since a null obj would be
					// read as success.
					msg.obj = e.getMessage() != null ? e.getMessage() : e.toString(); // pego a mensagem de erro
					hdlSincronizarClientes.sendMessage(msg);
				}
			}
		};
		checkUpdate.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// There is only one entry, so onContextItemSelected does not check which item was chosen.
		menu.add("Exibir cliente");
	}

	/**
	 * The row's only context entry opens ActCliente for that client.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row id comes from the AdapterContextMenuInfo of the long-pressed row. It must be
		// stored in clienteAtual before ActCliente is created, because that activity's constructor
		// reads it.
		ClsClienteRepositorio.clienteAtual = ClsClienteRepositorio.GetInstancia()
				.Find(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
		startActivity(new Intent(this, ActCliente.class));
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_clientes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Boolean retorno = true;
		// Sync and connection settings return true, and other items fall to the framework. An
		// exception while opening ActConfigPostgreSQL is ignored.
		switch (item.getItemId()) {
		case R.menu.sincronizarClientes:
			Sincronizar();
			break;
		case R.menu.conexaoClientes:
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
