/*
 * Checked exception for a gross unit price below zero, with fixed Portuguese message.
 */
package cervantes.linkmovel.padroes;

public class ExcPrecoBrutoUnitarioMenorZero extends Exception {

	private static final long serialVersionUID = -526183526588602385L;

	public ExcPrecoBrutoUnitarioMenorZero()
	{
		super("Preço bruto unitário não pode ser menor que zero.");
	}
}
