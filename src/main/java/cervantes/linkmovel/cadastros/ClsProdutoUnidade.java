/*
 * Holds one product unit in memory: its id, description and number of decimal places. Save writes
 * it as a new row of the local SQLite table prod_unidade. Atualizar copies the editable fields
 * from another unit and keeps this unit's id.
 */
package cervantes.linkmovel.cadastros;

import android.content.ContentValues;

import cervantes.linkmovel.padroes.ClsBDSQLite;

public class ClsProdutoUnidade {

    private long _id;
    private String _descricao;
    private int _numeroCasasDecimais;

    public ClsProdutoUnidade(long pId, String pDescricao, int pNumeroCasasDecimais){
        _id = pId;
        _descricao = pDescricao;
        // The setter stores the value as given, with no range check on the number of decimal
        // places.
        SetNumeroCasasDecimais(pNumeroCasasDecimais);
    }

    public long GetId() {
        return _id;
    }

    public String GetDescricao() {
        return _descricao;
    }

    public void SetDescricao(String pDescricao) {
        this._descricao = pDescricao;
    }

    public int GetNumeroCasasDecimais() {
        return _numeroCasasDecimais;
    }

    public void SetNumeroCasasDecimais(int pNumeroCasasDecimais) {
        this._numeroCasasDecimais = pNumeroCasasDecimais;
    }

    public void Atualizar(ClsProdutoUnidade pUnidade){
        // The id is not copied, so the receiver keeps its own identity and only its description
        // and decimal places change.
        SetDescricao(pUnidade.GetDescricao());
        SetNumeroCasasDecimais(pUnidade.GetNumeroCasasDecimais());
    }

    public void Save() {
        ContentValues cv = new ContentValues();
        cv.put("id_prod_unidade", GetId());
        cv.put("descricao", GetDescricao());
        cv.put("numero_casas_decimais", GetNumeroCasasDecimais());

        // The id is set explicitly rather than generated; the row id, or -1 on error, that insert
        // returns is not passed back to the caller.
        ClsBDSQLite.GetInstancia().GetDB().insert("prod_unidade", null, cv);
    }
}
