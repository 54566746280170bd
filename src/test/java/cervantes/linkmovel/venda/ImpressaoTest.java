/*
 * Tests printing a saved sale's note to the first bonded Bluetooth device under Robolectric. Setup
 * reuses NegociacaoTest.prepararVendas, syncs carriers and operation natures, and sets a vehicle
 * plate. It then enables the shadow adapter with one bonded device and routes that device's socket
 * output into a pipe. imprimir saves a sale, answers the print prompt and waits for the result
 * message. recebido drains what reached the pipe, and conferirNota checks the note's fixed parts.
 */
package cervantes.linkmovel.venda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static cervantes.linkmovel.venda.NegociacaoTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.EditText;

import cervantes.linkmovel.R;
import cervantes.linkmovel.TesteBase;
import cervantes.linkmovel.cadastros.ClsNaturezaOperacao;
import cervantes.linkmovel.cadastros.ClsTransportadora;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Printing: the note goes to the first bonded Bluetooth device, in layout 1 or 2. */
public class ImpressaoTest extends TesteBase {

	/**
	 * Read end of the pipe that collects every byte the app writes to the printer socket.
	 */
	private PipedInputStream impressora;

	@Before
	public void impressora() throws Exception {
		prepararVendas();
		ClsTransportadora.GetInstancia().Sincronizar();
		ClsNaturezaOperacao.GetInstancia().Sincronizar();
		// The plate must show up in the note, as conferirNota checks.
		ClsBDPostgreSQL.GetInstancia().placaVeiculo = "KKK1234";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Holds 1 << 16 = 65536 bytes; the note is read only after printing ends, so all of it
		// must fit or the writer blocks.
		impressora = new PipedInputStream(1 << 16);
		shadowOf(socket).setOutputStream(new PipedOutputStream(impressora));
	}

	/** Saves a sale of client 2 with ARROZ and FEIJAO, then answers Sim to the print menu. */
	private ActNegociacao imprimir(int layout) throws Exception {
		// Chooses the note layout; 0 means no layout and yields the error message.
		ClsBDPostgreSQL.GetInstancia().layoutPrintNt = layout;
		ActNegociacao act = abrir(null);
		escolherCliente(act, 2);
		inserirProdutos(act);
		act.Salvar(null);
		shadowOf(act).clickMenuItem(R.menu.negociacao_imprimir);
		AlertDialog d = ultimo();
		assertEquals("Imprimir?", shadowOf(d).getTitle().toString());
		// The prompt's own view is an EditText prefilled with "1", which is accepted unchanged.
		assertEquals("1", ((EditText) shadowOf(d).getView()).getText().toString());
		ok(d);
		// "nviado" matches both "Enviado" and "Não enviado", so success and failure both end the
		// wait.
		esperar(() -> dialogo().contains("nviado"));
		return act;
	}

	private String recebido() throws Exception {
		// Takes only what is buffered now, which is the whole note because printing has already
		// finished.
		byte[] b = new byte[impressora.available()];
		impressora.read(b);
		// ISO-8859-1 maps each byte to one character, so "º" and accented letters compare
		// directly.
		return new String(b, "ISO-8859-1");
	}

	private void conferirNota(String nota) {
		// 1 x 20.00 is ARROZ after one unit returned, and 27.65 is the same total NegociacaoTest
		// derives.
		for (String parte : new String[] { "NOTA Nº 1", "BAR DO ZE", "101 - ARROZ TIPO 1 5KG", "102 - FEIJAO CARIOCA 1KG",
				"1 x 20.00 = 20.00", "TOTAL: 27.65", "5102 VENDA DE MERCADORIA", "5405 VENDA COM ST", "NCM 07133319",
				"TRANSPORTES RAPIDO", "KKK1234" })
			assertTrue(parte + " in\n" + nota, nota.contains(parte));
	}

	@Test
	public void imprimeNoLayout1() throws Exception {
		imprimir(1);
		assertEquals("Enviado para impressora com sucesso.|", dialogo());
		conferirNota(recebido());
		// Printing takes note number 1, so the next one is 2.
		assertEquals(2, ClsNegociacaoFull.GetNextNroNota());
	}

	@Test
	public void imprimeNoLayout2() throws Exception {
		imprimir(2);
		assertEquals("Enviado para impressora com sucesso.|", dialogo());
		String nota = recebido();
		conferirNota(nota);
		// Only layout 2 prints this rule line.
		assertTrue("its own arrangement", nota.contains("================"));
		assertEquals(2, ClsNegociacaoFull.GetNextNroNota());
	}

	@Test
	public void semLayoutOuSemImpressoraMostraOErro() throws Exception {
		imprimir(0);
		assertEquals("Não enviado.\nNenhum layout de impressão definido.|", dialogo());

		// With no bonded device, the second run fails even though a layout is set.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		ClsBDPostgreSQL.GetInstancia().layoutPrintNt = 1;
		imprimir(1);
		assertEquals("Não enviado.\nNenhuma impressora pareada.|", dialogo());
	}
}
