/*
 * Filter screen for the payment-form report. Tapping either date field opens a date picker, and
 * picked dates are written into the FiltroData Calendars in place. Each picker rejects a choice
 * that would put the start at or after the end. The button stores the FiltroData in the activity's
 * intent and swaps in either the per-station or the overall report fragment, keeping this screen
 * on the back stack.
 */
package cervantes.linkmovel.relatorios;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.BaseFragments;
import cervantes.linkmovel.relatorios.FiltroData.EnumTipoData;

import java.util.Calendar;

public class FrgFiltro extends BaseFragments {
	/**
	 * Kept on the fragment instance, so it survives while this fragment sits on the back stack.
	 */
	FiltroData filtroData;
	
	EditText txtDataInicial;
	EditText txtDataFinal;
	Button btnFiltrar;
	CheckBox chkPorEstacao;

	@Override
	protected String getTitle() {
		return "Filtro";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rel_totais_forma_pagamento_filtro, container, false);
		
		getSherlockActivity().setTitle(getTitle());
		
		txtDataInicial = (EditText) view.findViewById(R.id.txtDataInicial);
		txtDataFinal = (EditText) view.findViewById(R.id.txtDataFinal);
		btnFiltrar = (Button) view.findViewById(R.id.btnFiltrar);
		chkPorEstacao = (CheckBox) view.findViewById(R.id.chkPorEstacao);
		
		txtDataInicial.setOnClickListener(txtDataInicialClickListener);
		txtDataFinal.setOnClickListener(txtDataFinalClickListener);
		btnFiltrar.setOnClickListener(btnFiltrarClickListener);
		
		// Created only on the first view; later views reuse it, so returning from a report keeps
		// the range chosen before.
		if (filtroData == null) 
			filtroData = new FiltroData();
		txtDataInicial.setText(filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Inicial));
		txtDataFinal.setText(filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Final));
		
		return view;
	}
	
	/**
	 * Runs after the framework restores the EditText contents, so the fields are rewritten from
	 * filtroData and show the filter's dates rather than the saved text.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		txtDataInicial.setText(filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Inicial));
		txtDataFinal.setText(filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Final));
	}

	private OnClickListener txtDataInicialClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			filtroData.getDateDialog(getSherlockActivity(), EnumTipoData.Inicial, dataSetListenerInicial).show();
		}
	};
	
	private OnClickListener txtDataFinalClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			filtroData.getDateDialog(getSherlockActivity(), EnumTipoData.Final, dataSetListenerFinal).show();
		}
	};
	
	private OnClickListener btnFiltrarClickListener = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The report fragments read the filter back from this intent extra.
			getSherlockActivity().getIntent().putExtra(EXTRA_FILTRO_DATA, filtroData);
			
			// A checked box shows totals split by station and an unchecked one the overall totals.
			// addToBackStack lets Back return here with the same filter.
			if (chkPorEstacao.isChecked()) {
				getSherlockActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new FrgRelTotaisFormaPagamentoEstacao())
				.addToBackStack("back")
				.commit();
			} else {
				getSherlockActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new FrgRelTotaisFormaPagamento())
				.addToBackStack("back")
				.commit();
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener dataSetListenerInicial = new DatePickerDialog.OnDateSetListener() {	
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar dataFromDateDialog = Calendar.getInstance();
			// Sets the start to midnight of the picked day, accepted only if strictly before the
			// end, which sits at 00:00:01. Picking the end's own day gives 00:00:00 before
			// 00:00:01 and passes; a later day shows the toast and keeps the old start.
			dataFromDateDialog.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			
			if (dataFromDateDialog.getTime().before(filtroData.getDataFinal().getTime())) {
				// Changes the Calendar held by filtroData itself, since the getter returns the
				// field.
				filtroData.getDataInicial().setTime(dataFromDateDialog.getTime());
				txtDataInicial.setText(filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Inicial));
			} else {
				Toast.makeText(getSherlockActivity(), "A data inicial não pode ser maior que a data final.", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private DatePickerDialog.OnDateSetListener dataSetListenerFinal = new DatePickerDialog.OnDateSetListener() {	
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar dataFromDateDialog = Calendar.getInstance();
			// Sets the end to 00:00:01 of the picked day, so choosing the start's own day (start
			// at 00:00:00) still passes the after check. An earlier day is refused with a toast,
			// and the old end is kept.
			dataFromDateDialog.set(year, monthOfYear, dayOfMonth, 0, 0, 1);
			
			if (dataFromDateDialog.getTime().after(filtroData.getDataInicial().getTime())) {
				filtroData.getDataFinal().setTime(dataFromDateDialog.getTime());
				txtDataFinal.setText(filtroData.getDataFormatada("dd/MM/yyyy", EnumTipoData.Final));	
			} else {
				Toast.makeText(getSherlockActivity(), "A data final não pode ser menor que a data inicial.", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
