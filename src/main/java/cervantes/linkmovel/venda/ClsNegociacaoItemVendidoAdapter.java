/*
 * Feeds the list of a sale's sold items to the screen and keeps the product catalogue's
 * per-product quantity, return and discount fields in step with those items. Update copies each
 * item's values onto its catalogue product and zeroes the rest, and ResetItens empties the sale
 * and zeroes the whole catalogue. Each row shows net quantity, net unit price and net total.
 * Tapping a row opens the quantity entry for that product, and the values entered are written back
 * to the item or remove it.
 */
package cervantes.linkmovel.venda;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.cadastros.ClsProduto;
import cervantes.linkmovel.cadastros.ClsProdutoQtd;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.padroes.ClsModeloBuscaAdapter;

import java.math.BigDecimal;
import java.util.List;

public class ClsNegociacaoItemVendidoAdapter extends ClsModeloBuscaAdapter{

	public ClsNegociacaoItemVendidoAdapter(ClsNegociacaoFull pNegociacao, Context pContext) {
		super(pContext);
		this._negociacao = pNegociacao;
		// The context must be an ActNegociacao, or this cast throws ClassCastException.
		this._actNegociacao = (ActNegociacao)pContext;
	}

	// Private vars
	private ClsNegociacaoFull _negociacao;
	private ActNegociacao _actNegociacao;

	// Methods
	public void Update(){

		// Products are matched to sold items by id, and each matched product is dropped from this
		// list so the final loop zeroes only products with no item in the sale.
		List<ClsProduto> produtos = ClsProdutoRepositorio.GetInstancia().GetProdutos("");

		if(_negociacao.GetItensVendidos() != null){
			if(_negociacao.GetItensVendidos().size() > 0){

				for(ClsNegociacaoItemVendido iv:_negociacao.GetItensVendidos()){

					ClsProduto produtoCurrent = null;
					for (ClsProduto pr: produtos){
						if(pr.GetId() == iv.GetProduto().GetId()) {
							produtoCurrent = pr;
							break;
						}
					}
					if (produtoCurrent != null) {
						produtoCurrent.SetQtdInformada(iv.GetQtd());
						produtoCurrent.qtdDevolvido = iv.qtdDevolvido;
						produtoCurrent.descontoAplicado = iv.GetDescontoPercentual();
						produtos.remove(produtoCurrent);
					}
				}

			}
		}

		// Products not in the sale get zero quantity, zero returns and zero discount, so stale
		// values from earlier edits do not show.
		for(ClsProduto pr:produtos){
			pr.SetQtdInformada(new BigDecimal(0));
			pr.qtdDevolvido = new BigDecimal(0);
			pr.descontoAplicado = new BigDecimal(0);
		}

	}

	/**
	 * Does nothing when the sale has no item list. Otherwise it clears the items, zeroes every
	 * catalogue product and rebinds the screen's list.
	 */
	public void ResetItens(){
		if(_negociacao.GetItensVendidos() != null) {
			_negociacao.GetItensVendidos().clear();
			List<ClsProduto> produtos = ClsProdutoRepositorio.GetInstancia().GetProdutos("");
			for (ClsProduto pr: produtos){
				pr.SetQtdInformada(new BigDecimal(0));
				pr.qtdDevolvido = new BigDecimal(0);
				pr.descontoAplicado = new BigDecimal(0);
			}
			if (this._actNegociacao != null){
				this._actNegociacao._adapter.ResetBindings(true);
			}

		}
	}


	// Overrides
	@Override
	public int getCount() {
		return _negociacao.GetItensVendidos().size();
	}

	@Override
	public Object getItem(int position) {
		return _negociacao.GetItensVendidos().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the item's local SQLite id.
		return _negociacao.GetItensVendidos().get(position).GetIdLocal();
	}

	@Override
	public View GerarView(){
		return LayoutInflater.from(GetContext()).inflate(R.layout.negociacao_produtos_item, null);
	}

	/**
	 * Shows net quantity and net prices, and installs a click handler that edits this item through
	 * the product quantity dialog.
	 */
	@Override
	public void AtualizarView(final int position, final View convertView, final ViewGroup parent) {
		try {
			final ClsNegociacaoItemVendido itemVendido = _negociacao.GetItensVendidos().get(position);
			TextView txtDescricaoProduto = (TextView) convertView.findViewById(R.negociacao.txtDescricaoProduto);
			TextView txtQtdProduto = (TextView) convertView.findViewById(R.negociacao.txtQtdProduto);
			TextView txtPrecoUnitarioProduto = (TextView) convertView.findViewById(R.negociacao.txtPrecoUnitarioProduto);
			TextView txtPrecoTotalProduto = (TextView) convertView.findViewById(R.negociacao.txtPrecoTotalProduto);

			txtDescricaoProduto.setText(itemVendido.GetProduto().GetCodigoDescricao());
			txtQtdProduto.setText(String.valueOf(itemVendido.GetQtdConsiderandoDevolucao()));
			txtPrecoUnitarioProduto.setText(String.valueOf(itemVendido.GetPrecoLiquidoUnitario()));
			txtPrecoTotalProduto.setText(String.valueOf(itemVendido.GetPrecoLiquidoTotal()));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater factory = LayoutInflater.from(_actNegociacao);
					final ClsProduto produtoSelecionado = itemVendido.GetProduto();

					final View vw = factory.inflate(R.layout.produto_busca_informar_qtd, null);

					ClsProdutoQtd prodView = new ClsProdutoQtd(vw, produtoSelecionado, new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// When both the quantity entered and the returned amount are zero, the
							// line is dropped from the sale. Otherwise quantity, returns and
							// discount are copied from the product onto the item.
							if (produtoSelecionado.GetQtdInformada().compareTo(new BigDecimal(0)) == 0 && produtoSelecionado.GetQtdDevolvido().compareTo(new BigDecimal(0)) == 0) {
								_negociacao.GetItensVendidos().remove(itemVendido);
							} else {
								itemVendido.SetQtd(produtoSelecionado.GetQtdInformada());
								itemVendido.qtdDevolvido = produtoSelecionado.GetQtdDevolvido();
								itemVendido.SetDescontoPercentual(produtoSelecionado.descontoAplicado);
							}

							// The activity's list is rebound first, and then this row is redrawn
							// with the updated item.
							_actNegociacao._adapter.ResetBindings(true);

							AtualizarView(position, convertView, parent);

							return false;
						}
					});
					// The dialog control and product are handed to static fields on the activity,
					// which the activity uses to display and handle the entry.
					ActNegociacao.vInformarQtdProduto=prodView.controle;
					ActNegociacao.produto = produtoSelecionado;
				}
			});
		}catch (IndexOutOfBoundsException e){
			// the item may have been removed from the list meanwhile
		}
	}
}
