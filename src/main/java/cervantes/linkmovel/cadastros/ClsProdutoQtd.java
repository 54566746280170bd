/*
 * Opens an edit dialog for one product on the given view, where a discount percentage and a final
 * unit price stay in step. Typing in either field immediately updates descontoAplicado and
 * rewrites the other field, and the editing flag stops the two watchers from triggering each
 * other. OK stores the entered and returned quantities and the percentage on the product, then
 * notifies the supplied listener. Cancelar only closes the dialog, so a discount typed before
 * cancelling stays on the product.
 */
package cervantes.linkmovel.cadastros;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.MyOnFocusChangeListener;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ClsProdutoQtd
{
	public View controle;
	private ClsProduto _produtoSelecionado;
	private DialogInterface.OnKeyListener _onKeyListener;
	
	public ClsProdutoQtd(View pControle, ClsProduto pProdutoSelecionado, DialogInterface.OnKeyListener pOnKeyListener)
	{
		controle = pControle;
		_produtoSelecionado = pProdutoSelecionado;
		_onKeyListener = pOnKeyListener;

		final EditText edtPerc = (EditText)controle.findViewById(R.id.edtDescontoPercentual);
		// The dialog opens with the current discount here and, further down, the price it yields.
		edtPerc.setText(_produtoSelecionado.descontoAplicado.toString());
				
		edtPerc.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) 
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				try
				{
					// setText on the other field runs that field's watcher at once; this flag
					// makes that nested call return.
					if (editing)
					{
						return;
					}
					editing = true;
					
					if (edtPerc.length()>0)
					{
						 // A decimal comma is accepted. A value that fails to parse throws, is
						 // printed, and leaves both the discount and the final value as they were.
						 _produtoSelecionado.descontoAplicado = BigDecimal.valueOf(Double.parseDouble(edtPerc.getText().toString().replace(',','.')));
					}
					else
					{
						 _produtoSelecionado.descontoAplicado = new BigDecimal(0);
					}

					EditText edtValor = (EditText)controle.findViewById(R.id.edtValorFinal);
					edtValor.setText(_produtoSelecionado.getPrecoLiquidoUnitario().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					editing = false;
				}
			}
		});


		final EditText edtValor = (EditText)controle.findViewById(R.id.edtValorFinal);
		edtValor.setText(_produtoSelecionado.getPrecoLiquidoUnitario().toString());

		edtValor.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					if (editing)
					{
						return;
					}
					editing = true;

					// Inverse of getPrecoLiquidoUnitario: desc = (sale price − typed value) × 100
					// / sale price, at four decimals. Example: price 20.00 and value 15 give 5.00
					// × 100 / 20.00 = 25.0000. An empty field means no discount. A zero sale price
					// makes the division throw before descontoAplicado is assigned.
					BigDecimal desc = new BigDecimal(0);

					if (edtValor.length()>0)
					{
						BigDecimal valorTela = BigDecimal.valueOf(Double.parseDouble(edtValor.getText().toString().replace(',','.')));
						BigDecimal cem = new BigDecimal(100);
						BigDecimal difVendaInfo = _produtoSelecionado.GetPrecoVenda().subtract(valorTela);
						BigDecimal	difVendaInfoXCem = difVendaInfo.multiply(cem);

						desc = difVendaInfoXCem.divide(
								_produtoSelecionado.GetPrecoVenda(), 4, RoundingMode.HALF_UP);

					}
					_produtoSelecionado.descontoAplicado = desc;

					EditText edtPerc = (EditText)controle.findViewById(R.id.edtDescontoPercentual);
					edtPerc.setText(desc.toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					editing = false;
				}
			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(controle.getContext());

		edtPerc.setOnFocusChangeListener(new MyOnFocusChangeListener());
		edtValor.setOnFocusChangeListener(new MyOnFocusChangeListener());

		controle.setMinimumWidth(200);

		dialog.setView(controle);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				EditText edtQtdInformada = (EditText)controle.findViewById(R.id.edtQtdInformadaProduto);
				EditText edtQtdDevolvido = (EditText)controle.findViewById(R.id.edtQtdDevolvido);
				EditText edtPercentual = (EditText)controle.findViewById(R.id.edtDescontoPercentual);

				// As in the other fields, a decimal comma is accepted and an empty field means zero.
				_produtoSelecionado.SetQtdInformada(edtQtdInformada.length() > 0 ? BigDecimal.valueOf(Double.parseDouble(edtQtdInformada.getText().toString().replace(',','.'))) : new BigDecimal(0));
				_produtoSelecionado.qtdDevolvido = edtQtdDevolvido.length() > 0 ? BigDecimal.valueOf(Double.parseDouble(edtQtdDevolvido.getText().toString().replace(',','.'))) : new BigDecimal(0);

				// When the field has text it is parsed again, and a value that fails to parse
				// leaves the discount at 0. An empty field keeps what the watcher already set.
				if(edtPercentual.getText().length() > 0){
					_produtoSelecionado.descontoAplicado = new BigDecimal(0);
					try {
						_produtoSelecionado.descontoAplicado = BigDecimal.valueOf(Double.parseDouble(edtPercentual.getText().toString().replace(',','.')));
					} catch (Exception excecao){}
				}
				
				// Called with key code 0 and a null event, so the listener must not rely on a
				// KeyEvent.
				if (_onKeyListener != null)
					_onKeyListener.onKey(dialog, 0, null);
			}
		});
		dialog.setNegativeButton("Cancelar",null);
		dialog.show();
	}
	
	// Evita que a atualização de um campo dispare de novo o listener do outro
	private boolean editing = false;
}
