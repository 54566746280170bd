/*
 * Keeps the single carrier record (name, tax ids, address, city, state) as a lazily created shared
 * instance. GetInstancia reads the first row of the local SQLite table transportadora on first
 * use, or falls back to empty strings. Sincronizar fetches the carrier linked to nfe_config from
 * the central PostgreSQL database, overwrites the instance's fields, and replaces the local row
 * with them.
 */
package cervantes.linkmovel.cadastros;

import android.content.ContentValues;
import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;

import java.sql.ResultSet;

public class ClsTransportadora {

    /**
     * Public and static, so it can be read or replaced directly; GetInstancia builds it only while
     * it is null.
     */
    public static ClsTransportadora instance;
    public String razaoSocial;
    public String cpfCnpj;
    public String inscEstadual;
    public String endereco;
    public String cidade;
    public String uf;

    private ClsTransportadora(String pRazaoSocial, String pCpfCnpj, String pInscEstadual,
                              String pEndereco, String pCidade, String pUf){
        razaoSocial = pRazaoSocial;
        cpfCnpj = pCpfCnpj;
        inscEstadual = pInscEstadual;
        endereco = pEndereco;
        cidade = pCidade;
        uf = pUf;
    }

    public static ClsTransportadora GetInstancia(){
        if(instance == null){
            Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery("SELECT * FROM transportadora;", new String[0]);
            // Only the first row is read; any further rows are ignored.
            if(c.moveToNext()){
                instance = new ClsTransportadora(
                    c.getString(c.getColumnIndex("razao_social")),
                    c.getString(c.getColumnIndex("cpf_cnpj")),
                    c.getString(c.getColumnIndex("insc_estadual")),
                    c.getString(c.getColumnIndex("endereco")),
                    c.getString(c.getColumnIndex("cidade")),
                    c.getString(c.getColumnIndex("uf")));
            }else{
                // With an empty local table the fields hold empty strings rather than nulls,
                // matching what Sincronizar stores.
                instance = new ClsTransportadora("", "", "", "", "", "");
            }
            c.close();
        }
        return instance;
    }

    public void Sincronizar() throws ClassNotFoundException, Exception{
        // Appends the number and the complement, each with a leading space, only when it is not
        // null; for example, 'Rua A', '10' and a null complement give 'Rua A 10'. In PostgreSQL a
        // null logradouro makes the whole expression null, which becomes an empty string below.
        String sql = "SELECT logradouro || CASE WHEN numero IS NOT NULL THEN (' ' || numero) ELSE '' END || " +
                "CASE WHEN complemento IS NOT NULL THEN (' ' || complemento) ELSE '' END AS endereco, razao_social, cpf_cnpj, insc_estadual, " +
                "cidade.descricao AS cidade, cidade.sigla_estado FROM transportadora INNER JOIN nfe_config " +
                "USING (id_transportadora) INNER JOIN cidade USING (id_cidade)";

        ResultSet r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);

        if(r.next()){
            // Each null column becomes an empty string, so the fields stay non-null.
            this.razaoSocial = (r.getObject("razao_social") == null ? "" : r.getString("razao_social"));
            this.cpfCnpj = (r.getObject("cpf_cnpj") == null ? "" : r.getString("cpf_cnpj"));
            this.inscEstadual = (r.getObject("insc_estadual") == null ? "" : r.getString("insc_estadual"));
            this.endereco = (r.getObject("endereco") == null? "" : r.getString("endereco"));
            this.cidade = (r.getObject("cidade") == null? "" : r.getString("cidade"));
            this.uf = (r.getObject("sigla_estado") == null ? "" : r.getString("sigla_estado"));
        }else{
            this.razaoSocial = "";
            this.cpfCnpj = "";
            this.inscEstadual = "";
            this.endereco = "";
            this.cidade = "";
            this.uf = "";
        }

        ContentValues cv = new ContentValues();
        cv.put("razao_social", this.razaoSocial);
        cv.put("cpf_cnpj", this.cpfCnpj);
        cv.put("insc_estadual", this.inscEstadual);
        cv.put("endereco", this.endereco);
        cv.put("cidade", this.cidade);
        cv.put("uf", this.uf);
        // An empty where clause deletes every row, so the table ends up holding only the row
        // inserted next.
        ClsBDSQLite.GetInstancia().GetDB().delete("transportadora", "", null);
        ClsBDSQLite.GetInstancia().GetDB().insert("transportadora", null, cv);
        r.close();
    }
}
