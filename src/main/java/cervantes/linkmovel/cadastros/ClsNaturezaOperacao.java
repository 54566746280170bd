/*
 * Holds two CFOP/description pairs used for operation nature: one normal and one for substitution.
 * GetInstancia builds a cached instance from the first row of the local "natureza_operacao" table,
 * using 0 and "" when the table is empty. Sincronizar reloads both pairs from PostgreSQL into the
 * object it is called on, then rewrites the local table as a single row for later GetInstancia
 * calls.
 */
package cervantes.linkmovel.cadastros;

import android.content.ContentValues;
import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;

import java.sql.ResultSet;

public class ClsNaturezaOperacao {
    public int cfopNormal;
    public String naturezaOperacaoNormal;

    public int cfopSubstituicao;
    public String naturezaOperacaoSubstituicao;

    public static ClsNaturezaOperacao instance;

    public ClsNaturezaOperacao(int pCfopNormal, String pNaturezaOperacaoNormal, int pCfopSubstituicao, String pNaturezaOperacaoSubstituicao) {
        cfopNormal = pCfopNormal;
        naturezaOperacaoNormal = pNaturezaOperacaoNormal;

        cfopSubstituicao = pCfopSubstituicao;
        naturezaOperacaoSubstituicao = pNaturezaOperacaoSubstituicao;
    }

    public static ClsNaturezaOperacao GetInstancia() {
        // Read only once. Later table changes made by Sincronizar reach this cached object only
        // when Sincronizar is called on it.
        if (instance == null) {
            Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery("SELECT * FROM natureza_operacao;", new String[]{});
            // Only the first row is used; any further rows are ignored.
            if (c.moveToNext()) {
                instance = new ClsNaturezaOperacao(
                        c.getInt(c.getColumnIndex("cfop_normal"))
                        ,c.getString(c.getColumnIndex("descricao_normal"))
                        ,c.getInt(c.getColumnIndex("cfop_substituicao"))
                        ,c.getString(c.getColumnIndex("descricao_substituicao")));
            } else {
                instance = new ClsNaturezaOperacao(0,"",0,"");
            }
            c.close();
        }

        return instance;
    }

    public void Sincronizar() throws ClassNotFoundException, Exception {
        String sql;
        ResultSet r;

        // Takes natures whose CFOP starts with the digit 5 and whose config type is 2. For
        // example, 5405 passes and 6102 is excluded. Only the first matching row is used; no match
        // resets the pair to 0 and "".
        sql = "SELECT natureza_operacao.descricao, natureza_operacao.cfop FROM config_cfop INNER JOIN natureza_operacao USING (id_natureza_operacao) WHERE SUBSTR(natureza_operacao.cfop::TEXT, 1, 1)::INTEGER = 5 AND config_cfop.tipo = 2;";
        r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
        if (r.next())
        {
            cfopSubstituicao = (r.getObject("cfop") == null ? 0 : r.getInt("cfop"));
            naturezaOperacaoSubstituicao = (r.getObject("descricao") == null ? "" : r.getString("descricao"));
        }
        else
        {
            cfopSubstituicao = 0;
            naturezaOperacaoSubstituicao = "";
        }
        r.close();

        // Same filter with config type 1, which fills the normal pair.
        sql = "SELECT natureza_operacao.descricao, natureza_operacao.cfop FROM config_cfop INNER JOIN natureza_operacao USING (id_natureza_operacao) WHERE SUBSTR(natureza_operacao.cfop::TEXT, 1, 1)::INTEGER = 5 AND config_cfop.tipo = 1;";
        r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
        if (r.next())
        {
            cfopNormal = (r.getObject("cfop") == null ? 0 : r.getInt("cfop"));
            naturezaOperacaoNormal = (r.getObject("descricao") == null ? "" : r.getString("descricao"));
        }
        else
        {
            cfopNormal = 0;
            naturezaOperacaoNormal = "";
        }
        r.close();

        ContentValues cv = new ContentValues();
        cv.put("cfop_normal", cfopNormal);
        cv.put("descricao_normal", naturezaOperacaoNormal);
        cv.put("cfop_substituicao", cfopSubstituicao);
        cv.put("descricao_substituicao", naturezaOperacaoSubstituicao);

        // Clearing the table before the insert leaves exactly one row, which is the row
        // GetInstancia reads.
        ClsBDSQLite.GetInstancia().GetDB().delete("natureza_operacao", "", null);
        ClsBDSQLite.GetInstancia().GetDB().insert("natureza_operacao", null, cv);
    }
}
