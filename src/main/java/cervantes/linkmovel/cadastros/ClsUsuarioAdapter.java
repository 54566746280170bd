/*
 * Feeds a Spinner with the users held by ClsUsuarioRepositorio, reading the repository's live list
 * on every call instead of keeping a copy. The closed view shows each user's name in a plain black
 * TextView, while drop-down rows inflate the vendedor_nome layout. The observer methods keep
 * nothing, so the adapter sends no change notifications of its own.
 */
package cervantes.linkmovel.cadastros;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cervantes.linkmovel.R;

/**
 * Implementação do ViewAdapter (Spinner) para lista de objetos do tipo ClsUsuario.
 */
public class ClsUsuarioAdapter implements SpinnerAdapter {

    private Context _context;

    /*--------------------------------------------------------*/
    public ClsUsuarioAdapter(Context pContext) {
        _context = pContext;
    }

    /*--------------------------------------------------------*/
    @Override
    public int getCount() {
        // Reading the shared list each time makes the count reflect Save, Delete and Sincronizar
        // calls made on the repository.
        return ClsUsuarioRepositorio.GetInstancia().GetUsuarios().size();
    }

    /*--------------------------------------------------------*/
    @Override
    public Object getItem(int position) {
        return ClsUsuarioRepositorio.GetInstancia().GetUsuarios().get(position);
    }

    /*--------------------------------------------------------*/
    @Override
    public long getItemId(int position) {
        // The user's database id serves as the item id.
        return ClsUsuarioRepositorio.GetInstancia().GetUsuarios().get(position).GetId();
    }

    /*--------------------------------------------------------*/
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /*--------------------------------------------------------*/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call, and convertView is not reused.
        TextView text = new TextView(_context);
        text.setText(ClsUsuarioRepositorio.GetInstancia().GetUsuarios().get(position).GetNome());
        text.setTextColor(Color.BLACK);
        return text;
    }

    /*--------------------------------------------------------*/
    @Override
    public int getViewTypeCount() {
        return 0;
    }

    /*--------------------------------------------------------*/
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /*--------------------------------------------------------*/
    @Override
    public boolean isEmpty() {
        // Treats a null list as empty; getCount and the other methods have no such check.
        return ClsUsuarioRepositorio.GetInstancia().GetUsuarios() == null ||
                ClsUsuarioRepositorio.GetInstancia().GetUsuarios().size() == 0;
    }

    /*--------------------------------------------------------*/
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    /*--------------------------------------------------------*/
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    /*--------------------------------------------------------*/
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied; a new row view is inflated for each position.
        View vw = LayoutInflater.from(_context).inflate(R.layout.vendedor_nome,  null);
        TextView txt = (TextView) vw.findViewById(R.id.txtVendedorNome);
        txt.setText(ClsUsuarioRepositorio.GetInstancia().GetUsuarios().get(position).GetNome());

        return vw;
    }
}
