/*
 * Item that ClsSincronizaLista matches against another one through IsEqual.
 */
package cervantes.linkmovel.padroes;

public interface ISincronizaListaItem {
	Boolean IsEqual(ISincronizaListaItem pItem);
}
