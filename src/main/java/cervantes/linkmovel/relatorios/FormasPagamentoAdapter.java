/*
 * List adapter that shows one ClsFormaPagamento per row with its payment form name and total. It
 * reads directly from the list passed in, and each row's position doubles as its item id.
 */
package cervantes.linkmovel.relatorios;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cervantes.linkmovel.R;

import java.text.DecimalFormat;
import java.util.List;

public class FormasPagamentoAdapter extends BaseAdapter {
	Context _context;
	List<ClsFormaPagamento> _formaPagamentoTotalList;

	public FormasPagamentoAdapter(Context pContext, List<ClsFormaPagamento> pFormaPagamentoList) {
		_context = pContext;
		_formaPagamentoTotalList = pFormaPagamentoList;
	}

	@Override
	public int getCount() {
		return _formaPagamentoTotalList.size();
	}

	@Override
	public Object getItem(int position) {
		return _formaPagamentoTotalList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClsFormaPagamento item = (ClsFormaPagamento) getItem(position);
		// Reuses the recycled row when the ListView supplies one and inflates only otherwise.
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(R.layout.rel_totais_forma_pagamento_item, parent, false);
		}

		TextView formaPagamento = (TextView) convertView.findViewById(R.id.txtFormaPagamento);
		TextView total = (TextView) convertView.findViewById(R.id.txtTotal);
		
		if (item != null) {
			formaPagamento.setText(item.getFormaPagamento());
			// Formats with two decimals, no grouping and the default locale's separator, so a
			// total of 1234.5 shows as "R$ 1234.50" or "R$ 1234,50".
			total.setText("R$ " + new DecimalFormat("0.00").format(item.getTotal()));
		}
		
		return convertView;
	}
}
