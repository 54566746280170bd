/*
 * Shows ClsCliente objects in a search list, one row per client showing its name and "city/UF".
 * The list is kept by reference, so later changes to it show up in getCount and getItem. GerarView
 * inflates the row layout and AtualizarView fills a row for a given position.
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

public class ClsClienteAdapter extends ClsModeloBuscaAdapter {
    private List<ClsCliente> _clientes;

    public ClsClienteAdapter(List<ClsCliente> pClientes, Context pContext) {
        super(pContext);
        _clientes=pClientes;
    }

    @Override
    public int getCount() {
        return _clientes.size();
    }

    @Override
    public Object getItem(int position) { return _clientes.get(position); }

    @Override
    public long getItemId(int position) {
        // Uses the client's own id rather than the position, so ids stay stable when the list is
        // reordered.
        return _clientes.get(position).GetId();
    }

    @Override
    public View GerarView() {
        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied.
        return LayoutInflater.from(this.GetContext()).inflate(R.layout.cliente_busca_item,null);
    }

    @Override
    public void AtualizarView(int position, View convertView, ViewGroup parent) {
        ClsCliente cliente = _clientes.get(position);
        TextView txtNomeCliente = (TextView)convertView.findViewById(R.id.txtNomeCliente);
        TextView txtNomeCidadeCliente = (TextView)convertView.findViewById(R.id.txtNomeCidadeCliente);
        txtNomeCliente.setText(cliente.GetNome());
        // Built from the public fields directly, so empty values show as "/" or a bare slash after
        // the city.
        txtNomeCidadeCliente.setText(cliente.cidade + "/" + cliente.uf);
    }
}
