/*
 * Base for screens made of fragments under a navigation drawer. onCreate inflates base_fragments
 * and fills the drawer list from MenuItens(). On a first start it places InicialFragment() in
 * content_frame. Choosing a drawer entry swaps that entry's fragment into the same frame and
 * closes the drawer, and the action bar's home icon opens or closes the drawer. Subclasses supply
 * only the two abstract methods: onCreate calls MenuItens() once and calls InicialFragment() only
 * when there is no saved state.
 */
package cervantes.linkmovel.padroes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cervantes.linkmovel.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

/**
 * Activity whose pages are fragments shown in R.id.content_frame. A drawer lists MenuItens();
 * picking an entry shows its fragment. InicialFragment() is shown first.
 */
public abstract class BaseFragmentsActivity extends SherlockFragmentActivity {

	protected abstract List<AppMenuDrawerItem> MenuItens();

	protected abstract Fragment InicialFragment();

	private DrawerLayout _drawer;
	private ListView _lstMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragments);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		_lstMenu = (ListView) findViewById(R.id.left_drawer);

		// Read once; the click handler uses this same list, so drawer positions and list indexes
		// line up.
		final List<AppMenuDrawerItem> itens = MenuItens();
		_lstMenu.setAdapter(new ArrayAdapter<AppMenuDrawerItem>(this, android.R.layout.simple_list_item_1, itens) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The stock row is a TextView that would show the item's toString(), so the
				// entry's title and its icon on the left are set over it.
				TextView txt = (TextView) super.getView(position, convertView, parent);
				txt.setText(getItem(position).titulo);
				txt.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icone, 0, 0, 0);
				return txt;
			}
		});
		_lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppMenuDrawerItem item = itens.get(position);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, item.fragment);
				// Without the back stack, Back leaves the activity instead of returning to the
				// page shown before.
				if (item.adicionarBackStack)
					ft.addToBackStack(null);
				ft.commit();
				_drawer.closeDrawer(_lstMenu);
			}
		});

		// On a recreated activity the fragment manager restores the page that was shown, and
		// replacing it again here would discard it.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, InicialFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon opens and closes the drawer.
		if (item.getItemId() == android.R.id.home) {
			if (_drawer.isDrawerOpen(_lstMenu))
				_drawer.closeDrawer(_lstMenu);
			else
				_drawer.openDrawer(_lstMenu);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
