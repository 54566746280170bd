/*
 * Receiver of ClsSincronizaLista results, handling one item per Delete, Update or Save call.
 */
package cervantes.linkmovel.padroes;

public interface ISincronizaLista 
{
	public int Delete(ISincronizaListaItem item);
	public long Update(ISincronizaListaItem item);
	public long Save(ISincronizaListaItem item) throws Exception;
}
