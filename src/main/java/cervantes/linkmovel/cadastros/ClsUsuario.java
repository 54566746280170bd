/*
 * Holds one user's id, login, password, profile and name. It implements ISincronizaListaItem so
 * that lists of users can be matched by id during synchronization.
 */
package cervantes.linkmovel.cadastros;

import cervantes.linkmovel.padroes.ISincronizaListaItem;

public class ClsUsuario implements ISincronizaListaItem {

    public ClsUsuario(long pId, String pLogin, String pSenha, EnumPerfilUsuario pPerfil, String pNome){
        SetId(pId);
        SetLogin(pLogin);
        SetSenha(pSenha);
        SetPerfil(pPerfil);
        SetNome(pNome);
    }

    /**
     * Constant names must equal the stored perfil text, because the repository converts that text
     * with valueOf, which throws IllegalArgumentException for unknown text.
     */
    public enum EnumPerfilUsuario { Administrador, Vendedor }

    private long _id;
    private String _login;
    private String _senha;
    private EnumPerfilUsuario _perfil;
    private String _nome;

    public long GetId(){
        return _id;
    }

    public void SetId(long pId){
        this._id = pId;
    }

    public String GetLogin(){
        return _login;
    }

    public void SetLogin(String pLogin){
        this._login = pLogin;
    }

    public String GetSenha(){
        return _senha;
    }

    public void SetSenha(String pSenha){
        this._senha = pSenha;
    }

    public EnumPerfilUsuario GetPerfil(){
        return _perfil;
    }

    public void SetPerfil(EnumPerfilUsuario pPerfil){
        this._perfil = pPerfil;
    }

    public String GetNome(){
        return _nome;
    }

    public void SetNome(String pNome){
        this._nome = pNome;
    }

    /**
     * Copies every field, the id included, so afterwards the receiver matches the argument field
     * for field.
     */
    public void Atualizar(ClsUsuario pUsuario){
        SetId(pUsuario.GetId());
        SetLogin(pUsuario.GetLogin());
        SetSenha(pUsuario.GetSenha());
        SetPerfil(pUsuario.GetPerfil());
        SetNome(pUsuario.GetNome());
    }

    @Override
    public Boolean IsEqual(ISincronizaListaItem pItem){
        // Items match by id alone; the cast throws ClassCastException when the item is not a
        // ClsUsuario.
        return this.GetId() == ((ClsUsuario)pItem).GetId();
    }

}
