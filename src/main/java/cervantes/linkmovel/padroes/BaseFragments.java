/*
 * Base for Sherlock fragments, each supplying a title and sharing a date-filter extra key.
 */
package cervantes.linkmovel.padroes;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseFragments extends SherlockFragment {
	
	protected final String EXTRA_FILTRO_DATA = "EXTRA_FILTRO_DATA";

	protected abstract String getTitle();

}
