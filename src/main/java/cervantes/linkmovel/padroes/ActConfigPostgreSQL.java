/*
 * Edits the PostgreSQL connection details and app options that live on the ClsBDPostgreSQL
 * singleton. onCreate copies the singleton's current values into the widgets and wires a register
 * button. SalvarConfigPostgreSQL writes every widget back to the singleton on a worker thread,
 * then calls its Sincronizar. The result reaches the UI thread through a Handler: a message
 * without a string closes the screen, and a string message shows an alert. The password field is
 * never pre-filled and is written back only when something was typed.
 */
package cervantes.linkmovel.padroes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import cervantes.linkmovel.R;

import java.sql.SQLException;

public class ActConfigPostgreSQL extends Activity {
	/**
	 * Lookups happen once here. SalvarConfigPostgreSQL finds the same views again by id instead of
	 * keeping fields.
	 */
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postgresql);

		final EditText edtPorta = (EditText) findViewById(R.id.edtPorta);
		final EditText edtLocalInterno = (EditText) findViewById(R.id.edtLocalInterno);
		final EditText edtLocalExterno = (EditText) findViewById(R.id.edtLocalExterno);
		final EditText edtDatabase = (EditText) findViewById(R.id.edtDatabase);
		final EditText edtUser = (EditText) findViewById(R.id.edtUser);
		final EditText edtPlaca = (EditText) findViewById(R.id.edtPlaca);
		final Spinner spnLayout = (Spinner) findViewById(R.id.spnLayoutPrintNt);
		final ToggleButton tgbBusca = (ToggleButton) findViewById(R.id.tgbBusca);
		final ToggleButton tgbTransmissao = (ToggleButton) findViewById(R.id.tgbTransmissaoAutomatica);
		final ToggleButton tgbDescontoItemVendido = (ToggleButton) findViewById(R.id.tgbDescontoItemVendido);
		final ToggleButton tgbPesquisaProdutoLive = (ToggleButton) findViewById(R.id.tgbPesquisaProdutoLive);
		Button btnRegistrar = (Button) findViewById(R.id.btnRegistrar);

		try {
			btnRegistrar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// On success the dialog has only a title. On failure the exception text
						// goes into the title after a line break.
						ClsBDPostgreSQL.GetInstancia().Registrar(ActConfigPostgreSQL.this);
						AlertDialog.Builder dialog = new AlertDialog.Builder(ActConfigPostgreSQL.this);
						dialog.setTitle("Registrado.");
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
						AlertDialog.Builder dialog = new AlertDialog.Builder(ActConfigPostgreSQL.this);
						dialog.setTitle("Erro.\n" + e.getMessage());
						dialog.show();
					}
				}
			});

			// A stored value of length zero leaves the field with whatever text the layout gives
			// it, so blank settings never overwrite the layout's defaults.
			if (ClsBDPostgreSQL.GetInstancia().GetPorta().length() > 0) {
				edtPorta.setText(ClsBDPostgreSQL.GetInstancia().GetPorta());
			}
			if (ClsBDPostgreSQL.GetInstancia().GetLocalInterno().length() > 0) {
				edtLocalInterno.setText(ClsBDPostgreSQL.GetInstancia().GetLocalInterno());
			}
			if (ClsBDPostgreSQL.GetInstancia().GetLocalExterno().length() > 0) {
				edtLocalExterno.setText(ClsBDPostgreSQL.GetInstancia().GetLocalExterno());
			}
			if (ClsBDPostgreSQL.GetInstancia().GetDatabase().length() > 0) {
				edtDatabase.setText(ClsBDPostgreSQL.GetInstancia().GetDatabase());
			}
			if (ClsBDPostgreSQL.GetInstancia().GetUser().length() > 0) {
				edtUser.setText(ClsBDPostgreSQL.GetInstancia().GetUser());
			}
			
			// Plate, layout index and the toggles are applied without an emptiness check, unlike
			// the connection strings above.
			edtPlaca.setText(ClsBDPostgreSQL.GetInstancia().placaVeiculo);
			spnLayout.setSelection(ClsBDPostgreSQL.GetInstancia().layoutPrintNt);
			// The listener stores the chosen index on the singleton as soon as an entry is picked,
			// so this value changes even if the screen is then left with Cancel.
			spnLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					try {
						ClsBDPostgreSQL.GetInstancia().layoutPrintNt = spnLayout.getSelectedItemPosition();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			tgbBusca.setChecked(ClsBDPostgreSQL.GetInstancia().GetBuscaEqual());
			tgbTransmissao.setChecked(ClsBDPostgreSQL.GetInstancia().transmissaoAutomatica);
			tgbDescontoItemVendido.setChecked(ClsBDPostgreSQL.GetInstancia().descontoItemVendido);
			tgbPesquisaProdutoLive.setChecked(ClsBDPostgreSQL.GetInstancia().pesquisaProdutoLive);
		} catch (ClassNotFoundException e) {
			Toast.makeText(this, e.getMessage(), 3).show();
		} catch (SQLException e) {
			Toast.makeText(this, e.getMessage(), 3).show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), 3).show();
		}
	}

	/**
	 * Created in SalvarConfigPostgreSQL and dismissed by its Handler when the worker reports back.
	 */
	private ProgressDialog _pdSalvarConfig;

	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void SalvarConfigPostgreSQL(View v) {
		final EditText edtPorta = (EditText) findViewById(R.id.edtPorta);
		final EditText edtLocalInterno = (EditText) findViewById(R.id.edtLocalInterno);
		final EditText edtLocalExterno = (EditText) findViewById(R.id.edtLocalExterno);
		final EditText edtDatabase = (EditText) findViewById(R.id.edtDatabase);
		final EditText edtUser = (EditText) findViewById(R.id.edtUser);
		final EditText edtSenha = (EditText) findViewById(R.id.edtSenha);
		final EditText edtPlaca = (EditText) findViewById(R.id.edtPlaca);
		final Spinner spnLayout = (Spinner) findViewById(R.id.spnLayoutPrintNt);
		final ToggleButton tgbBusca = (ToggleButton) findViewById(R.id.tgbBusca);
		final ToggleButton tgbTransmissao = (ToggleButton) findViewById(R.id.tgbTransmissaoAutomatica);
		final ToggleButton tgbDescontoItemVendido = (ToggleButton) findViewById(R.id.tgbDescontoItemVendido);
		final ToggleButton tgbPesquisaProdutoLive = (ToggleButton) findViewById(R.id.tgbPesquisaProdutoLive);

		// Indeterminate and not cancelable (true, false), so the user waits until the handler
		// dismisses it.
		_pdSalvarConfig = ProgressDialog.show(this, null, "Salvando configurações de conexão...", true, false);
		// Built on the UI thread, so handleMessage runs there even though messages are sent from
		// the worker thread.
		final Handler hdlSalvarConfig = new Handler() {
			public void handleMessage(Message msg) {
				_pdSalvarConfig.dismiss();
				// Only the error path attaches a String. The success path sends an empty message,
				// which reaches the else branch and finishes the activity.
				if ((msg.obj != null) && (msg.obj.getClass().equals(String.class))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActConfigPostgreSQL.this);
					builder.setMessage((String) msg.obj).setPositiveButton("Ok", null).setTitle("Atenção").setCancelable(false);
					// what 2 marks an error. Any other code with a string gets the OK icon.
					if (msg.what == 2) {
						builder.setIcon(R.drawable.ic_alert);
					} else {
						builder.setIcon(R.drawable.ic_ok);
					}
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					finish();
				}
			}
		};

		new Thread() {
			public void run() {
				try {
					ClsBDPostgreSQL.GetInstancia().SetPorta(edtPorta.getText().toString());
					ClsBDPostgreSQL.GetInstancia().SetLocalInterno(edtLocalInterno.getText().toString());
					ClsBDPostgreSQL.GetInstancia().SetLocalExterno(edtLocalExterno.getText().toString());
					ClsBDPostgreSQL.GetInstancia().SetDatabase(edtDatabase.getText().toString());
					ClsBDPostgreSQL.GetInstancia().SetUser(edtUser.getText().toString());
					// An empty field keeps the previously stored password, so saving other
					// settings does not require typing it again.
					if (edtSenha.getText().length() > 0) {
						ClsBDPostgreSQL.GetInstancia().SetPassword(edtSenha.getText().toString());
					}
					ClsBDPostgreSQL.GetInstancia().SetBuscaEqual(tgbBusca.isChecked());
					ClsBDPostgreSQL.GetInstancia().transmissaoAutomatica = tgbTransmissao.isChecked();
					ClsBDPostgreSQL.GetInstancia().placaVeiculo = edtPlaca.getText().toString();
					ClsBDPostgreSQL.GetInstancia().layoutPrintNt = spnLayout.getSelectedItemPosition();
					ClsBDPostgreSQL.GetInstancia().descontoItemVendido = tgbDescontoItemVendido.isChecked();
					ClsBDPostgreSQL.GetInstancia().pesquisaProdutoLive = tgbPesquisaProdutoLive.isChecked();

					// Called only after every setter and field assignment, so it sees the complete
					// new set of values.
					ClsBDPostgreSQL.GetInstancia().Sincronizar();

					// An empty message with what 0 and a null obj tells the handler to close the
					// screen.
					hdlSalvarConfig.sendEmptyMessage(0);
				} catch (Exception e) {
					Message msg = new Message();
					// getMessage can be null. The toString fallback still gives the exception
					// class name to show.
					msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
					msg.what = 2;
					hdlSalvarConfig.sendMessage(msg);
				}
			}
		}.start();
	}

	public void CancelarConfigPostgreSQL(View v) {
		finish();
	}
}
