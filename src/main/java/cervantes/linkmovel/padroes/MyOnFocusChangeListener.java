package cervantes.linkmovel.padroes;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;

/**
 * Selects a field's text when it gains focus, so typing replaces it.
 */
public class MyOnFocusChangeListener implements OnFocusChangeListener {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			((EditText) v).selectAll();
	}
}
