/*
 * Keeps the in-memory list of users, loaded from the local SQLite table usuario when the shared
 * instance is first requested. Each save, update and delete goes both to that table and to the
 * list. Sincronizar fetches the active Administrador and Vendedor users from the central
 * PostgreSQL database and hands the old and new lists to ClsSincronizaLista together with this
 * repository. The repository's ISincronizaLista methods delegate to the typed Save, Update and
 * Delete. Afterwards the list contents are replaced with the fetched users.
 */
package cervantes.linkmovel.cadastros;

import android.content.ContentValues;
import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;
import cervantes.linkmovel.padroes.ClsSincronizaLista;
import cervantes.linkmovel.padroes.ISincronizaLista;
import cervantes.linkmovel.padroes.ISincronizaListaItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ClsUsuarioRepositorio implements ISincronizaLista {

    private static ClsUsuarioRepositorio _instancia;
    private List<ClsUsuario> _usuarios;
    public ClsUsuario lastUser = null;

    /*----------------------------------------------| PRIVATE |-----------------------------------------------*/
    //region Padrão Modelo
    private ClsUsuarioRepositorio(){
        // The constructor loads the list, so the first GetInstancia call runs the SQLite query.
        CarregarUsuarios();
    }

    //endregion Padrão Modelo

    /*-----------------------------------------------| DADOS |------------------------------------------------*/
    //region Acesso Dados
    /*------------------------------------------| Carregar Usuarios |---------------------------------------------*/
    private void CarregarUsuarios(){
        // A fresh list is created even when the query returns no rows, and _usuarios is assigned
        // only here, so GetUsuarios does not return null.
        _usuarios = new ArrayList<ClsUsuario>();
        Cursor c;

        // The list order follows this sort by name, and the spinner adapter shows users in list
        // order.
        String sql = "SELECT id_usuario, login_usuario, senha, perfil, nome FROM usuario ORDER BY nome ASC;";

        c = ClsBDSQLite.GetInstancia().GetDB().rawQuery(sql, new String[]{});

        if(c != null) {
            while (c.moveToNext()) {
                _usuarios.add(FillUsuario(c));
            }
            c.close();
        }
    }

    /*-------------------------------------------| Fill Usuario |----------------------------------------------*/
    private ClsUsuario FillUsuario(Cursor c){
        // valueOf throws IllegalArgumentException for any perfil text that is not an
        // EnumPerfilUsuario constant, which aborts the whole load.
        return new ClsUsuario(
                c.getLong(c.getColumnIndex("id_usuario")),
                c.getString(c.getColumnIndex("login_usuario")),
                c.getString(c.getColumnIndex("senha")),
                ClsUsuario.EnumPerfilUsuario.valueOf(c.getString(c.getColumnIndex("perfil"))),
                c.getString(c.getColumnIndex("nome")));
    }

    /*-------------------------------------------| Save Usuario |----------------------------------------------*/
    public long Save(ClsUsuario pUsuario){

        ContentValues cv = new ContentValues();
        cv.put("id_usuario", pUsuario.GetId());
        cv.put("login_usuario", pUsuario.GetLogin());
        cv.put("senha", pUsuario.GetSenha());
        cv.put("perfil", pUsuario.GetPerfil().toString());
        cv.put("nome", pUsuario.GetNome());
        // insert returns the new row id, or -1 on error.
        long retorno = ClsBDSQLite.GetInstancia().GetDB().insert("usuario", null, cv);
        // The list grows only when the row was written.
        if(retorno > 0){
            _usuarios.add(pUsuario);
        }

        return retorno;
    }

    /*-------------------------------------------| Update Usuario |---------------------------------------------*/
    public long Update(ClsUsuario pUsuario){

        ContentValues cv = new ContentValues();
        cv.put("id_usuario", pUsuario.GetId());
        cv.put("login_usuario", pUsuario.GetLogin());
        cv.put("senha", pUsuario.GetSenha());
        cv.put("perfil", pUsuario.GetPerfil().toString());
        cv.put("nome", pUsuario.GetNome());

        // update returns the number of rows changed; the id is also in cv, so the key is rewritten
        // with its own value.
        long retorno = ClsBDSQLite.GetInstancia().GetDB().update("usuario", cv,
                "id_usuario = ?", new String[] {String.valueOf(pUsuario.GetId())});

        if(retorno > 0){
            // Values are copied into the listed object rather than replacing it, so references
            // held elsewhere, such as by the adapter, see the new values.
            for(ClsUsuario u : _usuarios){
                if(u.GetId() == pUsuario.GetId()){
                    u.Atualizar(pUsuario);
                    break;
                }
            }
        }
        return retorno;
    }

    /*-------------------------------------------| Delete Usuario |---------------------------------------------*/
    public int Delete(ClsUsuario pUsuario){
        int retorno = ClsBDSQLite.GetInstancia().GetDB().delete("usuario", "id_usuario = ?",
                new String[] {String.valueOf(pUsuario.GetId())});
        if(retorno > 0){
            // remove uses equals, which ClsUsuario does not override, so the entry is dropped only
            // when pUsuario is the listed object itself; a different object with the same id stays
            // in the list.
            _usuarios.remove(pUsuario);
        }
        return retorno;
    }

    //endregion Acesso a Dados

    /*-----------------------------------------------| PUBLIC |------------------------------------------------*/
    /*-------------------------------------------| Get Usuarios |----------------------------------------------*/
    public List<ClsUsuario> GetUsuarios(){
        // Returns the live list, not a copy, so a caller that changes it changes the repository's
        // state.
        return _usuarios;
    }

    /*-------------------------------------------| Find Usuario |----------------------------------------------*/
    public ClsUsuario Find(long pId){
        for(ClsUsuario u : _usuarios) {
            if(u.GetId() == pId){
                return u;
            }
        }
        return null;
    }

    /*------------------------------------------| Find Por Login |--------------------------------------------*/
    public ClsUsuario FindByLogin(String pLogin){
        for(ClsUsuario u : _usuarios) {
            // The comparison is case-sensitive, and the first match wins.
            if(u.GetLogin().equals(pLogin)){
                return u;
            }
        }
        return null;
    }

    /*---------------------------------------------|SINCRONIZAR|--------------------------------------------*/
    public void Sincronizar() throws Exception{

        List<ISincronizaListaItem> usuariosAtualizados = BuscarUsuariosBaseCentral();
        // The copy gives ClsSincronizaLista a snapshot that stays fixed even when the typed Save
        // and Delete, which add to and remove from _usuarios, run during the sync.
        List<ISincronizaListaItem> usuariosAntigos = new ArrayList<>();
        for(ISincronizaListaItem it : GetUsuarios()){
            usuariosAntigos.add(it);
        }

        ClsSincronizaLista sinc = new ClsSincronizaLista(this);
        sinc.Sincronizar(usuariosAtualizados, usuariosAntigos);

        // Afterwards the list holds exactly the fetched objects, in the central database's name
        // order, in place of the previous entries.
        _usuarios.clear();
        for (ISincronizaListaItem it : usuariosAtualizados){
            _usuarios.add((ClsUsuario) it);
        }

    }

    /*---------------------------------------|Buscar Usuarios da Base Central| -------------------------------*/
    private List<ISincronizaListaItem> BuscarUsuariosBaseCentral() throws ClassNotFoundException, SQLException, Exception{

        // Only active users whose perfil equals one of the two enum constant names are fetched, so
        // valueOf below finds a match for every row.
        String sql = "SELECT id_usuario, login_usuario, senha, perfil, nome FROM usuario " +
                "WHERE (perfil = 'Administrador' OR perfil = 'Vendedor') AND NOT inativo ORDER BY nome ASC;";

        // A query or connection error propagates before the local table or the list is touched.
        ResultSet t = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);

        List<ISincronizaListaItem> usuariosAtualizados = new ArrayList<>();
        while (t.next()){
            ClsUsuario usuario = new ClsUsuario(t.getLong("id_usuario"), t.getString("login_usuario"),
            t.getString("senha"),
            ClsUsuario.EnumPerfilUsuario.valueOf(t.getString("perfil")),
            t.getString("nome"));

            usuariosAtualizados.add(usuario);
        }

        t.close();

        return usuariosAtualizados;
    }

    /*-------------------------------------------| Instancia |----------------------------------------------*/
    public static ClsUsuarioRepositorio GetInstancia(){
        // The first caller creates the instance, which triggers the load from SQLite.
        if(_instancia == null){
            _instancia = new ClsUsuarioRepositorio();
        }
        return _instancia;
    }

    //region Sincroniza Interface

    @Override
    public long Save(ISincronizaListaItem pItem){
        // These overloads let ClsSincronizaLista drive the typed Save, Update and Delete; the
        // casts throw ClassCastException for any item that is not a ClsUsuario.
        return this.Save((ClsUsuario)pItem);
    }

    @Override
    public long Update(ISincronizaListaItem pItem){
        return this.Update((ClsUsuario)pItem);
    }

    @Override
    public int Delete(ISincronizaListaItem pItem){
        return this.Delete((ClsUsuario)pItem);
    }
    //endregion Sincroniza Interface
}
