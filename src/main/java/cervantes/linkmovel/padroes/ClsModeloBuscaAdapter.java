/*
 * Base list adapter for search screens that paints rows in two alternating dark shades and leaves
 * building and filling each row to subclasses. getView calls GerarView only when no recycled view
 * is passed in, then sets the shade and hands the row to AtualizarView.
 */
package cervantes.linkmovel.padroes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ClsModeloBuscaAdapter extends BaseAdapter 
{
	private int[] _coresFundo = new int[]
	{ 
		Color.rgb(35, 35, 35), 
		Color.rgb(48, 48, 48)
	};
	private Context _context;
	
	public Context GetContext()
	{
		return _context;
	}
	
	public ClsModeloBuscaAdapter(Context pContext)
	{
		_context = pContext;
	}
	
	@Override  
	public abstract Object getItem(int position);

	@Override  
	public abstract long getItemId(int position);
	
	@Override
	public View getView(int pos, View view, ViewGroup parent)  
    {
        if (view == null)
        	view = GerarView();
        
        // Even positions take the first shade, odd ones the second; position 3 gives 3 % 2 = 1,
        // the lighter gray.
        int numColor = pos % 2;
        view.setBackgroundColor(_coresFundo[numColor]);
        AtualizarView(pos, view, parent);                
        return view;
    }
	
	public abstract View GerarView();

	/**
	 * Must set every part of the row, because a recycled view still shows the item it held before.
	 */
	public abstract void AtualizarView(int pos, View view, ViewGroup parent);
	
	@Override  
	public abstract int getCount();	
}
