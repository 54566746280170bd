/*
 * Checked exception raised when no product was given, fixed Portuguese message.
 */
package cervantes.linkmovel.padroes;

public class ExcProdutoNaoInformado extends Exception
{
	private static final long serialVersionUID = -8993671761969640541L;

	public ExcProdutoNaoInformado()
	{
		super("Produto não informado.");
	}
}
