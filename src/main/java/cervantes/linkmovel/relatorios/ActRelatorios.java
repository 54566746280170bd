/*
 * Reports activity that opens on FrgInicial and offers a drawer with a single entry, "Total/Forma
 * Pagamento", which leads to the date filter FrgFiltro.
 */
package cervantes.linkmovel.relatorios;

import android.support.v4.app.Fragment;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.AppMenuDrawerItem;
import cervantes.linkmovel.padroes.BaseFragmentsActivity;

import java.util.ArrayList;
import java.util.List;

public class ActRelatorios extends BaseFragmentsActivity {

	@Override
	protected List<AppMenuDrawerItem> MenuItens() {
		return getDrawerMenuItemList();
	}

	@Override
	protected Fragment InicialFragment() {
		return new FrgInicial();
	}
	
	/**
	 * Builds a fresh list and a fresh FrgFiltro on every call.
	 */
	public List<AppMenuDrawerItem> getDrawerMenuItemList() {
		List<AppMenuDrawerItem> menuItemList = new ArrayList<AppMenuDrawerItem>();
		menuItemList.add(new AppMenuDrawerItem("Total/Forma Pagamento",
				R.drawable.ic_report_64, new FrgFiltro(), false));
		return menuItemList;
	}
}
