/*
 * Shows one station's payment-form totals without running a query of its own. The station comes in
 * through the fragment arguments set by newInstance, and the date range from the FiltroData that
 * FrgFiltro left in the activity intent. The view lists each form with its total and adds a grand
 * total below.
 */
package cervantes.linkmovel.relatorios;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.BaseFragments;
import cervantes.linkmovel.relatorios.FiltroData.EnumTipoData;

import java.io.Serializable;
import java.text.DecimalFormat;

public class FrgFormaPagamentoEstacao extends BaseFragments {
	private static final String EXTRA_ESTACAO = "EXTRA_ESTACAO";
	
	RelativeLayout rlTitle;
	RelativeLayout rlTotalGeral;
	TextView txtPeriodo;
	ListView lstFormasPagamento;
	TextView txtTotalGeral;
	TextView txtNadaEncontrado;
	ProgressBar pgLoad;
	
	double totalGeral;
	FiltroData filtroData;
	ClsEstacao estacao;

	@Override
	protected String getTitle() {
		return "tab";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rel_totais_forma_pagamento, container, false);
		
		// Expects the filter extra to be present; here the range only labels the header, because
		// the totals already sit in the station.
		filtroData	= (FiltroData) getSherlockActivity().getIntent().getSerializableExtra(EXTRA_FILTRO_DATA);
		lstFormasPagamento = (ListView) view.findViewById(R.id.lstFormasPagamento);
		txtPeriodo = (TextView) view.findViewById(R.id.txtPeriodo);
		txtTotalGeral = (TextView) view.findViewById(R.id.txtTotalGeral);
		rlTitle = (RelativeLayout) view.findViewById(R.id.relativeLayoutCab);
		rlTotalGeral = (RelativeLayout) view.findViewById(R.id.relativeLayoutTotalGeral);
		txtNadaEncontrado = (TextView) view.findViewById(R.id.txtMsgNadaEncontrado);
		pgLoad = (ProgressBar) view.findViewById(R.id.pgLoad);
		
		txtPeriodo.setText(filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Inicial) + " - " + filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Final));
		totalGeral = 0;
		// Adds the totals as doubles, so forms of 70 and -20.5 give a grand total shown as 49.50
		// with the locale's separator.
		for (ClsFormaPagamento formaPagamentoTotal : estacao.getFormaPagamentoList()) {
			totalGeral += formaPagamentoTotal.getTotal().doubleValue();
		}
		
		// The data is already in memory, so the loading spinner is hidden at once and the header
		// and total rows are shown.
		pgLoad.setVisibility(View.GONE);
		lstFormasPagamento.setAdapter(new FormasPagamentoAdapter(getSherlockActivity(), estacao.getFormaPagamentoList()));
		txtTotalGeral.setText("R$ "+new DecimalFormat("0.00").format(totalGeral));
		rlTitle.setVisibility(View.VISIBLE);
		rlTotalGeral.setVisibility(View.VISIBLE);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android calls onCreate before onCreateView, so estacao is set before the view reads its
		// list. The fragment must be built through newInstance, or getArguments() returns null.
		estacao = (ClsEstacao) getArguments().getSerializable(EXTRA_ESTACAO);
	}
	
	/**
	 * Stores the value under EXTRA_ESTACAO, and it must be a ClsEstacao because onCreate casts it
	 * back.
	 */
	public static FrgFormaPagamentoEstacao newInstance(Serializable value) {
		FrgFormaPagamentoEstacao fragment = new FrgFormaPagamentoEstacao();
        Bundle args = new Bundle();
        
        args.putSerializable(EXTRA_ESTACAO, value);
        
        fragment.setArguments(args);
		return fragment;
	}
}
