/*
 * Checked exception raised when no user was given, fixed Portuguese message.
 */
package cervantes.linkmovel.padroes;

public class ExcUsuarioNaoInformado extends Exception
{
	private static final long serialVersionUID = 2392246533460550833L;

	public ExcUsuarioNaoInformado()
	{
		super("Usuário não informado.");
	}
}
