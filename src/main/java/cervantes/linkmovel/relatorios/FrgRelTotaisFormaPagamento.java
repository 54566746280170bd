/*
 * Shows the total collected per payment method over a date range taken from the hosting activity's
 * intent. onCreateView fills in the period header and starts a worker thread that queries the
 * totals and sums them into a grand total. The thread then posts one message to the handler, whose
 * code 0, 1 or 2 selects between showing the list, a "nothing found" text or an error text. The
 * fields formaPagamentoTotalList and totalGeral are written by the thread and read only by the
 * handler after the message arrives.
 */
package cervantes.linkmovel.relatorios;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.BaseFragments;

import java.text.DecimalFormat;
import java.util.List;

public class FrgRelTotaisFormaPagamento extends BaseFragments {

	ListView lstFormasPagamento;
	TextView txtPeriodo;
	TextView txtTotalGeral;
	RelativeLayout rlTitle;
	RelativeLayout rlTotalGeral;
	TextView txtNadaEncontrado;
	ProgressBar pgLoad;
	/**
	 * Set on the worker thread and handed to the list adapter when the handler receives code 0.
	 */
	List<ClsFormaPagamento> formaPagamentoTotalList;
	private FiltroData filtroData;
	double totalGeral;

	@Override
	protected String getTitle() {
		return "Relatório";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.rel_totais_forma_pagamento,
				container, false);

		getSherlockActivity().setTitle(getTitle());

		// The same filter supplies both the period shown on screen and the bounds of the query.
		filtroData = (FiltroData) getSherlockActivity().getIntent()
				.getSerializableExtra(EXTRA_FILTRO_DATA);

		lstFormasPagamento = (ListView) view.findViewById(R.id.lstFormasPagamento);
		txtPeriodo = (TextView) view.findViewById(R.id.txtPeriodo);
		txtTotalGeral = (TextView) view.findViewById(R.id.txtTotalGeral);
		rlTitle = (RelativeLayout) view.findViewById(R.id.relativeLayoutCab);
		rlTotalGeral = (RelativeLayout) view.findViewById(R.id.relativeLayoutTotalGeral);
		txtNadaEncontrado = (TextView) view.findViewById(R.id.txtMsgNadaEncontrado);
		pgLoad = (ProgressBar) view.findViewById(R.id.pgLoad);

		// The header shows dates only, while the query below passes the full timestamp format.
		txtPeriodo.setText(filtroData.getDataFormatada("dd/MM/yyyy",
				FiltroData.EnumTipoData.Inicial)
				+ " - "
				+ filtroData.getDataFormatada("dd/MM/yyyy", FiltroData.EnumTipoData.Final));

		Thread consulta = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				
				// The handler checks this tag and ignores any message that lacks it.
				msg.obj = "RESULTADO";
				
				try{
					formaPagamentoTotalList = new ClsFormaPagamento()
					.BuscarTotaisPorFormaPagamento(
							filtroData.getDataFormatada("dd/MM/yyyy HH:mm:ss",
									FiltroData.EnumTipoData.Inicial),
							filtroData.getDataFormatada("dd/MM/yyyy HH:mm:ss",
									FiltroData.EnumTipoData.Final));

					// An empty result skips the sum and reports code 1. For example, rows
					// totalling 10.50 and 4.25 give totalGeral 14.75 and code 0.
					if (formaPagamentoTotalList.size() > 0) {
						// Reset before summing so a value left from an earlier run is not added
						// in.
						totalGeral = 0.0;
						for (ClsFormaPagamento f : formaPagamentoTotalList) {
							totalGeral = totalGeral + f.getTotal().doubleValue();
						}
						
						msg.what = 0;
					} else {
						msg.what = 1;
					}
				} catch(Exception e){
					e.printStackTrace();
					msg.what = 2;
				}
				
				handler.sendMessage(msg);
			}
		};

		consulta.start();

		return view;
	}

	/**
	 * A no-argument Handler dispatches on the looper of the thread that constructs the fragment,
	 * so view updates happen there and not on the worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj.equals("RESULTADO")) {
				// The progress bar is hidden for every tagged result, before the branch on the
				// outcome code.
				pgLoad.setVisibility(View.GONE);
				
				if(msg.what == 0){
					lstFormasPagamento.setAdapter(new FormasPagamentoAdapter(getSherlockActivity(),
							formaPagamentoTotalList));

					// The format always gives two decimals, and the decimal separator follows the
					// default locale.
					txtTotalGeral.setText("R$ "
							+ new DecimalFormat("0.00").format(totalGeral));

					rlTitle.setVisibility(View.VISIBLE);
					rlTotalGeral.setVisibility(View.VISIBLE);
				} else if(msg.what == 1){
					txtNadaEncontrado.setText("Nenhuma informação encontrada para o período informado.");
					txtNadaEncontrado.setVisibility(View.VISIBLE);
				} else if(msg.what == 2){
					txtNadaEncontrado.setText("Não foi possível realizar a consulta.");
					txtNadaEncontrado.setVisibility(View.VISIBLE);
				}
			}
		}
	};
}
