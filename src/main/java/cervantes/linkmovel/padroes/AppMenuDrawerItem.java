package cervantes.linkmovel.padroes;

import android.support.v4.app.Fragment;

/**
 * One drawer entry of a BaseFragmentsActivity: its title, icon and the fragment it shows.
 * adicionarBackStack puts the change on the back stack, so Back returns to the previous page.
 */
public class AppMenuDrawerItem {
	public String titulo;
	public int icone;
	public Fragment fragment;
	public boolean adicionarBackStack;

	public AppMenuDrawerItem(String pTitulo, int pIcone, Fragment pFragment, boolean pAdicionarBackStack) {
		titulo = pTitulo;
		icone = pIcone;
		fragment = pFragment;
		adicionarBackStack = pAdicionarBackStack;
	}
}
