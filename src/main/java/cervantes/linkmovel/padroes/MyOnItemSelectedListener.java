/*
 * Maps a spinner selection onto a shared ClsNegociacaoFull. In one mode the position picks the
 * payment form enum; in the other the selected item's text becomes the payment condition. The
 * constructor flag fixes the mode for the listener's lifetime.
 */
package cervantes.linkmovel.padroes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import cervantes.linkmovel.venda.ClsNegociacaoFull;
import cervantes.linkmovel.venda.ClsNegociacaoParcela;

public class MyOnItemSelectedListener implements OnItemSelectedListener {

	private ClsNegociacaoFull _negociacao;
	private boolean _formaOuCondicoesPg;

	public MyOnItemSelectedListener(ClsNegociacaoFull pNegociacao,
			boolean pFormaOuCondicoesPg) {
		_negociacao = pNegociacao;
		_formaOuCondicoesPg = pFormaOuCondicoesPg;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Positions 0, 1 and 2 map to Nota_Promissoria, Boleto and Outros in that order, so the
		// spinner entries must keep this order. Any other position leaves the form unchanged.
		if (_formaOuCondicoesPg) {
			switch (pos) {
			case 0:
				_negociacao
						.setFormaPagamento(ClsNegociacaoParcela.EnumFormaPagamento.Nota_Promissoria);
				break;
			case 1:
				_negociacao
						.setFormaPagamento(ClsNegociacaoParcela.EnumFormaPagamento.Boleto);
				break;
			case 2:
				_negociacao
						.setFormaPagamento(ClsNegociacaoParcela.EnumFormaPagamento.Outros);
				break;
			}
		} else {
			_negociacao.condicaoPagamento = parent
					.getItemAtPosition(pos).toString();
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		// Do nothing.
	}
}
