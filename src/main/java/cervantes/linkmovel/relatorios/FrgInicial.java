/*
 * Placeholder page of the reports screen: it sets the host activity's title from getTitle() and
 * shows a centred text asking the user to pick a report from the menu.
 */
package cervantes.linkmovel.relatorios;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cervantes.linkmovel.padroes.BaseFragments;

/**
 * First page of the reports screen.
 */
public class FrgInicial extends BaseFragments {
	@Override
	protected String getTitle() {
		return "Relatórios";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getSherlockActivity().setTitle(getTitle());
		TextView txt = new TextView(getSherlockActivity());
		txt.setGravity(Gravity.CENTER);
		txt.setText("Escolha um relatório no menu.");
		return txt;
	}
}
