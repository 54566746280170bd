/*
 * Displays the fields of one client in a read-only layout, taking the client from the static
 * ClsClienteRepositorio.clienteAtual.
 */
package cervantes.linkmovel.cadastros;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cervantes.linkmovel.R;

public class ActCliente extends Activity {
	private ClsCliente _cliente;

	/**
	 * The client is read when the activity object is constructed, so clienteAtual must be set
	 * before startActivity. ActClienteBusca sets it just before launching this screen. A null
	 * value fails in onCreate at the first setText.
	 */
	public ActCliente() {
		_cliente = ClsClienteRepositorio.clienteAtual;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cliente);

		TextView txtCodigo = (TextView) findViewById(R.id.txtCodigo);
		TextView txtRazaoSocial = (TextView) findViewById(R.id.txtRazaoSocial);
		TextView txtNomeFantasia = (TextView) findViewById(R.id.txtNomeFantasia);
		TextView txtEndereco = (TextView) findViewById(R.id.txtEndereco);
		TextView txtCpfCnpj = (TextView) findViewById(R.id.txtCpfCnpj);
		TextView txtTelefone = (TextView) findViewById(R.id.txtTelefone);

		txtCodigo.setText(_cliente.GetCodigo());
		txtRazaoSocial.setText(_cliente.GetRazaoSocial());
		txtNomeFantasia.setText(_cliente.GetNome());
		txtEndereco.setText(_cliente.getEndereco());
		txtCpfCnpj.setText(_cliente.GetCpfCnpj());
		txtTelefone.setText(_cliente.GetTelefone());
	}
}
