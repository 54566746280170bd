/*
 * Lets the user pick what to synchronize and whether the internal or external address is used,
 * then runs the synchronization off the UI thread. Sincronizar(View) checks that a box is ticked,
 * shows a progress dialog and starts a thread running the private Sincronizar. That method reports
 * through hdlSincronizar: what 0 updates the progress text, 1 means success and 2 means failure.
 * The radio choice is written to ClsBDPostgreSQL's internoOuExterno whenever it changes.
 */
package cervantes.linkmovel.padroes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import cervantes.linkmovel.R;
import cervantes.linkmovel.cadastros.ClsClienteRepositorio;
import cervantes.linkmovel.cadastros.ClsNaturezaOperacao;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.cadastros.ClsTabelaPrecoItem;
import cervantes.linkmovel.cadastros.ClsTransportadora;
import cervantes.linkmovel.cadastros.ClsUsuarioRepositorio;
import cervantes.linkmovel.transmissao.ActTransmissao;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ActSincronizacao extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sincronizacao);

		_chkSincProdutos = (CheckBox) findViewById(R.id.chkSincProdutos);
		_chkSincClientes = (CheckBox) findViewById(R.id.chkSincClientes);
		_chkSincSelecionarTodos = (CheckBox) findViewById(R.id.chkSincSelecionarTodos);
		_rdbInterno = (RadioButton) findViewById(R.id.rdbInterno);
		_rdbExterno = (RadioButton) findViewById(R.id.rdbExterno);
		
		// Attached before the initial state is applied, so the setChecked calls below may fire it,
		// but they only write back the value just read.
		_rdbInterno.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					ClsBDPostgreSQL.GetInstancia().internoOuExterno = isChecked;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		
		try {
			// true selects the internal address and false the external one.
			if (ClsBDPostgreSQL.GetInstancia().internoOuExterno) {
				_rdbInterno.setChecked(true);
				_rdbExterno.setChecked(false);
			} else {
				_rdbInterno.setChecked(false);
				_rdbExterno.setChecked(true);
			}
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		Button btnTransmitirVendas = (Button) findViewById(R.id.btnTransmitirVendas);

		btnTransmitirVendas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent it = new Intent(ActSincronizacao.this, ActTransmissao.class);
					startActivity(it);
				} catch (Exception e) {
					Toast.makeText(ActSincronizacao.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private ProgressDialog _pdSincronizar;
	private CheckBox _chkSincProdutos;
	private CheckBox _chkSincClientes;
	private CheckBox _chkSincSelecionarTodos;
	private RadioButton _rdbInterno;
	private RadioButton _rdbExterno;

	public void Sincronizar(View v) {
		// At least one of the two boxes must be ticked, or nothing starts.
		if (!_chkSincProdutos.isChecked() && !_chkSincClientes.isChecked()) {
			Toast.makeText(this, "Selecione algum item para ser sincronizado.", Toast.LENGTH_LONG).show();
		} else {
			_pdSincronizar = ProgressDialog.show(this, "Sincronizando", "Iniciando sincronização...", true, true);
			Thread checkUpdate = new Thread() {
				public void run() {
					Sincronizar();
				}
			};
			checkUpdate.start();
		}
	}

	/**
	 * Runs on the worker thread. Widgets are only read here, and all UI changes go through
	 * hdlSincronizar.
	 */
	private void Sincronizar() {
		try {
			if (_chkSincProdutos.isChecked()) {
				// what is left at 0, so the handler treats this as a progress update rather than a
				// final result.
				Message msg = new Message();
				msg.obj = "Sincronizando produtos...";
				hdlSincronizar.sendMessage(msg);
				ClsProdutoRepositorio.GetInstancia().Sincronizar();
			}
			if (_chkSincClientes.isChecked()) {
				Message msg = new Message();
				msg.obj = "Sincronizando clientes...";
				hdlSincronizar.sendMessage(msg);
				ClsClienteRepositorio.GetInstancia().Sincronizar();
			}

			// Carriers, operation types, users and price table items are synchronized every time,
			// whatever boxes are ticked.
			ClsTransportadora.GetInstancia().Sincronizar();
			ClsNaturezaOperacao.GetInstancia().Sincronizar();
			ClsUsuarioRepositorio.GetInstancia().Sincronizar();
			ClsTabelaPrecoItem.Sincronizar();

			ResultSet t = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno("SELECT confirma_usuario FROM config_negociacao;");
			// Only the first row is read. With no rows, confirmaUsuario keeps its previous value.
			if (t.next()) {
				ClsBDPostgreSQL.GetInstancia().confirmaUsuario = t.getBoolean("confirma_usuario");
			}
			// Runs after confirmaUsuario is set, so the new flag is part of what it handles.
			ClsBDPostgreSQL.GetInstancia().Sincronizar();
			t.close();

			Message msg = new Message();
			msg.obj = "Sincronizado com sucesso!";
			msg.what = 1;
			hdlSincronizar.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
			msg.what = 2;
			hdlSincronizar.sendMessage(msg);
		}
	}

	private Handler hdlSincronizar = new Handler() {
		public void handleMessage(Message msg) {
			// The thread outlives a screen left while it runs; its dialogs would have no window.
			if (isFinishing())
				return;
			// A message without a String obj only dismisses the dialog.
			if ((msg != null) && (msg.obj != null) && (msg.obj.getClass().equals(String.class))) {
				if (msg.what == 0) {
					_pdSincronizar.setMessage((String) msg.obj);
				} else {
					_pdSincronizar.dismiss();

					AlertDialog.Builder builder = new AlertDialog.Builder(ActSincronizacao.this);
					builder.setMessage((String) msg.obj).setPositiveButton("Ok", null).setTitle("Atenção").setCancelable(false);

					// As in the settings screen, 2 means error and 1 gets the OK icon.
					if (msg.what == 2) {
						builder.setIcon(R.drawable.ic_alert);
					} else {
						builder.setIcon(R.drawable.ic_ok);
					}

					AlertDialog alert = builder.create();
					alert.show();
				}
			} else {
				_pdSincronizar.dismiss();
			}
		}
	};

	public void SelecionarTodos(View v) {
		// The master box's new state is copied to both item boxes, so unticking it clears both.
		Boolean selecionarTodos = _chkSincSelecionarTodos.isChecked();
		_chkSincProdutos.setChecked(selecionarTodos);
		_chkSincClientes.setChecked(selecionarTodos);
	}

	public void Sair(View v) {
		finish();
	}
}
