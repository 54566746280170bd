/*
 * Orders installments by due date, earliest first; a null date throws NullPointerException.
 */
package cervantes.linkmovel.venda;

import java.util.Comparator;

public class ClsNegociacaoParcelaComparator implements Comparator<ClsNegociacaoParcela> {

    @Override
    public int compare(ClsNegociacaoParcela lhs, ClsNegociacaoParcela rhs) {
        return lhs.GetDataVencimento().compareTo(rhs.GetDataVencimento());
    }

}
