/*
 * Turns the list of unsent sales into rows showing client name, date and a checkbox. Each row's
 * item and id are taken by position from the itens list, which the screen also changes when
 * selecting.
 */
package cervantes.linkmovel.transmissao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.ClsModeloBuscaAdapter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TransmissaoListAdapter extends ClsModeloBuscaAdapter {
    /**
     * Public so the screen can walk it to select all and to transmit; rows read their checkbox
     * state from these same objects.
     */
    public List<ClsTransmissaoVenda> itens;

    public TransmissaoListAdapter(Context pContext, List<ClsTransmissaoVenda> pItens) {
    	super(pContext);
    	
        itens = pItens;
    }
    
    @Override
    public int getCount() {
        return itens.size();
    }
     
    @Override
    public Object getItem(int position) {
        return itens.get(position);
    }
     
    @Override
    public long getItemId(int position) {
        // Row ids are the local negotiation ids, not positions.
        return itens.get(position).idNegociacaoLocal;
    }
    
    public View GerarView() {
        return LayoutInflater.from(GetContext()).inflate(R.layout.caixa_saida_item, null);
    }
    
    public void AtualizarView(int position, View convertView, ViewGroup parent) {
    	TextView txtDesc = (TextView) convertView.findViewById(R.id.txtCaixaSaidaCliente);
        TextView txtData = (TextView) convertView.findViewById(R.id.txtCaixaSaidaData);
        CheckBox chkSelected = (CheckBox) convertView.findViewById(R.id.chkCaixaSaidaItem);
        
        ClsTransmissaoVenda it = itens.get(position);
        txtDesc.setText(it.GetNomeFantasia());
        
        // Shows only the day part in day/month/year order; the time loaded with the date is
        // dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        txtData.setText(sdf.format(it.GetDate()));
        chkSelected.setChecked(it.selecionado);
        // The tag links the checkbox back to its sale object.
        chkSelected.setTag(it);
    }
}
