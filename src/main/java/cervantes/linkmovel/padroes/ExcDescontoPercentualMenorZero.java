/*
 * Checked exception for a percentage discount below zero, with fixed Portuguese message.
 */
package cervantes.linkmovel.padroes;

public class ExcDescontoPercentualMenorZero extends Exception
{
	private static final long serialVersionUID = 4300592558770322720L;

	public ExcDescontoPercentualMenorZero()
	{
		super("Desconto percentual não pode ser menor que zero.");
	}
}
