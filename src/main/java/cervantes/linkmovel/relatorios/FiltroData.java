/*
 * Date range for the report filter, kept as three Calendars in a Serializable class so the whole
 * filter can travel as an intent extra. A new filter covers today, with the start at 00:00:00 and
 * the end one second later. That keeps the start strictly before the end even on the same day,
 * which the pickers in FrgFiltro require.
 */
package cervantes.linkmovel.relatorios;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;

public class FiltroData implements Serializable{
	
	public enum EnumTipoData {
		Hoje,
		Inicial,
		Final
	}
	
	private Calendar dataDefault = Calendar.getInstance();
	private Calendar dataInicial = Calendar.getInstance();
	private Calendar dataFinal = Calendar.getInstance();
	
	public FiltroData() {
		dataInicial.set(dataDefault.get(Calendar.YEAR), dataDefault.get(Calendar.MONTH), dataDefault.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		dataFinal.set(dataDefault.get(Calendar.YEAR), dataDefault.get(Calendar.MONTH), dataDefault.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
	}
	
	public Calendar getDataDefault() {
		return dataDefault;
	}
	public void setDataDefault(Calendar dataDefault) {
		this.dataDefault = dataDefault;
	}
	public Calendar getDataInicial() {
		return dataInicial;
	}
	public void setDataInicial(Calendar dataInicial) {
		this.dataInicial = dataInicial;
	}
	public Calendar getDataFinal() {
		return dataFinal;
	}
	public void setDataFinal(Calendar dataFinal) {
		this.dataFinal = dataFinal;
	}

	/**
	 * Hoje, or any value other than Inicial and Final, formats dataDefault, which holds the moment
	 * the filter was created.
	 */
	public String getDataFormatada (String pFormat, EnumTipoData pTipoData) {
		return pTipoData == EnumTipoData.Inicial ? DateFormat.format(pFormat, dataInicial).toString() : 
					pTipoData == EnumTipoData.Final ? DateFormat.format(pFormat, dataFinal).toString() :
					DateFormat.format(pFormat, dataDefault).toString();
	}
	
	public DatePickerDialog getDateDialog(Context pContext, EnumTipoData pTipoData, DatePickerDialog.OnDateSetListener onDateSetListener) {
		Calendar calendario;
		
		// Only Inicial opens on the start date; Final and Hoje both open on the end date.
		if (pTipoData == EnumTipoData.Inicial) {
			calendario = dataInicial;
		} else {
			calendario = dataFinal;
		}
		
		DatePickerDialog pickerDialog = new DatePickerDialog(pContext, onDateSetListener, 
                calendario.get(Calendar.YEAR), 
                calendario.get(Calendar.MONTH), 
                calendario.get(Calendar.DAY_OF_MONTH));
		
		// Back and outside taps do not dismiss the dialog, so it closes only through its own
		// buttons.
		pickerDialog.setCancelable(false);
		
		return pickerDialog;
	}
}
