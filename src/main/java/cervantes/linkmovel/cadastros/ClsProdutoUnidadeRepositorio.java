/*
 * Declares a class with no members or behavior.
 */
package cervantes.linkmovel.cadastros;

public class ClsProdutoUnidadeRepositorio {
}
