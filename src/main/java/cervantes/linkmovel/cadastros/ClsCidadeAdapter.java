/*
 * Feeds a list of ClsCidade to a list view through the shared search adapter base: count, items
 * and ids come straight from the list, each row is inflated by GerarView, and AtualizarView fills
 * it.
 */
package cervantes.linkmovel.cadastros;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.ClsModeloBuscaAdapter;

import java.util.List;

public class ClsCidadeAdapter extends ClsModeloBuscaAdapter
{

	private List<ClsCidade> _cidades;

	public ClsCidadeAdapter(List<ClsCidade> pCidades, Context pContext)
	{
		super(pContext);
		// The list is kept by reference, so later changes to it show once the adapter is told to
		// refresh.
		_cidades = pCidades;
	}
	
	@Override
	public int getCount() 
	{
		return _cidades.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return _cidades.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The row id is the city id, so ids from list events can be passed straight to
		// ClsCidadeRepositorio.Find.
		return _cidades.get(position).GetId();
	}

	@Override
	public View GerarView()
	{
		return LayoutInflater.from(GetContext()).inflate(R.layout.cidade_busca_item, null);
	}
	
	@Override
	public void AtualizarView(int position, View convertView, ViewGroup parent)
	{
		ClsCidade cidade = _cidades.get(position);  
        
        TextView txtDescricao = (TextView) convertView.findViewById(R.id.txtDescricaoCidade);  
        // Joins description and state with a space, e.g. "Campinas SP".
        txtDescricao.setText(cidade.GetDescricao() + " " + cidade.GetSiglaEstado());          
	}

}
