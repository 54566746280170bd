/*
 * Supplies the rows of a product search list from a list of ClsProduto, using each product's id as
 * the item id. GerarView inflates the row layout, and AtualizarView fills a row for one position
 * with code and description, stock and price. It also shows the entered and returned quantities
 * when the repository allows entering quantities.
 */
package cervantes.linkmovel.cadastros;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.ClsModeloBuscaAdapter;

import java.math.BigDecimal;
import java.util.List;

public class ClsProdutoAdapter extends ClsModeloBuscaAdapter
{
	/**
	 * Kept by reference, so changes made to this list elsewhere show up in the counts and rows.
	 */
	private List<ClsProduto> _produtos;
	
	public ClsProdutoAdapter(List<ClsProduto> pProdutos, Context pContext)
	{
		super(pContext);
		_produtos = pProdutos;
	}
	
	@Override
	public int getCount() 
	{
		return _produtos.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return _produtos.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return _produtos.get(position).GetId();
	}

	@Override
	public View GerarView()
	{
		return LayoutInflater.from(GetContext()).inflate(R.layout.produto_busca_item, null);
	}

	@Override
	public void AtualizarView(int position, View convertView,ViewGroup parent)
	{
		ClsProduto produto = _produtos.get(position);
		
		TextView txtDescricao = (TextView)convertView.findViewById(R.id.txtDescricaoProduto);
		TextView txtEstoque = (TextView)convertView.findViewById(R.id.txtEstoqueProduto);
		TextView txtPreco = (TextView)convertView.findViewById(R.id.txtPrecoProduto);
		TextView txtPrecoLabel = (TextView)convertView.findViewById(R.id.txtPrecoProdutoLabel);

		txtDescricao.setText(produto.GetCodigoDescricao());
		txtEstoque.setText(produto.GetQtdEstoque().toString());
		txtPreco.setText(produto.GetPrecoVenda().toString());
		
		// Colours are set on every call because the row view may be reused for another product.
		// Stock shows red at zero or below and cyan when positive.
		txtPreco.setTextColor(Color.rgb(192, 192, 192));
		txtPrecoLabel.setTextColor(Color.rgb(192, 192, 192));
		if(produto.GetQtdEstoque().compareTo(new BigDecimal(0))<=0){
			txtEstoque.setTextColor(Color.rgb(255, 43, 43));
		}else{
		    txtEstoque.setTextColor(Color.rgb(0, 255, 255));
		}
		
		TextView txtQtdInformadaProduto = (TextView) convertView.findViewById(R.id.txtQtdInformadaProduto);
		// Shown only when the repository flag is on and the quantity is above zero. INVISIBLE
		// keeps the row the same size. Each branch sets visibility so a reused row does not keep
		// the previous product's value.
		if(ClsProdutoRepositorio.GetInstancia().GetHabilitarInformarQtd() && (produto.GetQtdInformada().compareTo(new BigDecimal(0)) == 1)) {
			txtQtdInformadaProduto.setVisibility(View.VISIBLE);
			txtQtdInformadaProduto.setText(String.valueOf(produto.GetQtdInformada()));
		} else {
			txtQtdInformadaProduto.setVisibility(View.INVISIBLE);
		}
		
		// The returned quantity follows the same rule as the entered quantity above.
		TextView txtQtdDevolvido = (TextView) convertView.findViewById(R.id.txtQtdDevolvido);
		if(ClsProdutoRepositorio.GetInstancia().GetHabilitarInformarQtd() && (produto.GetQtdDevolvido().compareTo(new BigDecimal(0)) == 1)) {
			txtQtdDevolvido.setVisibility(View.VISIBLE);
			txtQtdDevolvido.setText(String.valueOf(produto.GetQtdDevolvido()));
		} else {
			txtQtdDevolvido.setVisibility(View.INVISIBLE);
		}
	}

}
