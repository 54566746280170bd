package cervantes.linkmovel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the suite (its name has no "Test"): the README's start command runs it to start the
 * launcher under Robolectric, print what its screen shows and save target/tela-inicial.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MostrarTela {

	private static void imprimir(View v) {
		if (v instanceof TextView)
			System.out.println("[" + ((TextView) v).getText() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imprimir(((ViewGroup) v).getChildAt(i));
	}

	@Test
	public void telaInicial() throws Exception {
		ActPrincipal act = Robolectric.setupActivity(ActPrincipal.class);
		View tela = act.getWindow().getDecorView();
		System.out.println("Tela: " + act.getTitle());
		imprimir(tela);
		Bitmap bmp = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
		tela.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/tela-inicial.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Imagem: target/tela-inicial.png");
	}
}
