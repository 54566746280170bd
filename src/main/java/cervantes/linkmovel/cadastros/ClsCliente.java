/*
 * Holds one client's registration data (identity, contact, address, company and personal
 * documents) as a list item that can be synchronized, matched to other items only by its id. The
 * constructor and setters store values as given, while some getters swap null for an empty string.
 * Atualizar copies another client's data into this instance, and getEndereco and GetCpfCnpj build
 * display values from several fields.
 */
package cervantes.linkmovel.cadastros;

import cervantes.linkmovel.padroes.ISincronizaListaItem;

import java.sql.Date;

public class ClsCliente implements ISincronizaListaItem {
    /**
     * Numeric key used by IsEqual for matching and by the adapter as the list item id.
     */
    private long _id;
    private String _codigo;
    private String _nome;
    private String _fones;
    private String _logradouro;
    private String _numero;
    private String _complemento;
    private String _bairro;
    private String _cep;
    private String _pontoReferencia;
    private String _email;
    private String _site;
    private String _razaoSocial;
    private String _cnpj;
    private String _inscEstadual;
    private String _cpf;
    private String _rg;
    private Date _dataNascimento;
    /**
     * A Boolean wrapper, so it can be null as well as true or false.
     */
    private Boolean _pessoaFisica;
    private String _apelido;
    /**
     * Public fields that start as empty strings; the constructor keeps the empty default when
     * given null, so getEndereco and the adapter can concatenate them without checking.
     */
    public String cidade = "";
    public String uf = "";
    /**
     * Not copied by Atualizar, so it keeps the value set at construction or by direct assignment.
     */
    public long idTabelaPreco;

    /**
     * Every field except cidade and uf is stored exactly as passed, nulls included.
     */
    public ClsCliente(long pId, String pCodigo, String pNome, String pFones, String pLogradouro, String pNumero, String pComplemento, String pBairro, String pCep, String pPontoReferencia, String pEmail, String pSite, String pRazaoSocial, String pCnpj, String pInscEstadual, String pCpf, String pRg, Date pDataNascimento, Boolean pPessoaFisica, String pApelido, String pCidade, String pUf, long pIdTabelaPreco) {
        if(pCidade != null){
            this.cidade = pCidade;
        }
        if(pUf != null){
            this.uf = pUf;
        }
        _id = pId;
        _codigo = pCodigo;
        _nome = pNome;
        _fones = pFones;
        _logradouro = pLogradouro;
        _numero = pNumero;
        _complemento = pComplemento;
        _bairro = pBairro;
        _cep = pCep;
        _pontoReferencia = pPontoReferencia;
        _email = pEmail;
        _site = pSite;
        _razaoSocial = pRazaoSocial;
        _cnpj = pCnpj;
        _inscEstadual = pInscEstadual;
        _cpf = pCpf;
        _rg = pRg;
        _dataNascimento = pDataNascimento;
        _pessoaFisica = pPessoaFisica;
        _apelido = pApelido;
        idTabelaPreco = pIdTabelaPreco;
    }

    public long GetId() {
        return _id;
    }

    public void SetId(long _id) {
        this._id = _id;
    }

    public String GetCodigo() {
        return _codigo;
    }

    public void SetCodigo(String _codigo) {
        this._codigo = _codigo;
    }

    public String GetNome() {
        return _nome;
    }

    public void SetNome(String _nome) {
        this._nome = _nome;
    }

    public String GetFones() {
        // Some getters, like this one, return an empty string for null; others, such as GetNome,
        // GetEmail, GetCpf and GetPontoReferencia, can return null.
        return _fones != null ? _fones : "";
    }

    public String GetLogradouro() {
        return _logradouro != null ? _logradouro : "";
    }

    public void SetLogradouro(String _logradouro) {
        this._logradouro = _logradouro;
    }

    public String GetNumero() {
        return _numero != null ? _numero : "";
    }

    public void SetNumero(String _numero) {
        this._numero = _numero;
    }

    public String GetComplemento() {
        return _complemento != null ? _complemento : "";
    }

    public void SetComplemento(String _complemento) {
        this._complemento = _complemento;
    }

    public String GetBairro() {
        return _bairro != null ? _bairro : "";
    }

    public void SetBairro(String _bairro) {
        this._bairro = _bairro;
    }

    public String GetCep() {
        return _cep != null ? _cep : "";
    }

    public void SetCep(String _cep) {
        this._cep = _cep;
    }

    public String GetPontoReferencia() {
        // Returns the raw value, possibly null; getEndereco checks for null itself.
        return _pontoReferencia;
    }

    public void SetPontoReferencia(String _pontoReferencia) {
        this._pontoReferencia = _pontoReferencia;
    }

    public String GetEmail() {
        return _email;
    }

    public void SetEmail(String _email) {
        this._email = _email;
    }

    public String GetSite() {
        return _site;
    }

    public void SetSite(String _site) {
        this._site = _site;
    }

    public String GetRazaoSocial() {
        return _razaoSocial;
    }

    public void SetRazaoSocial(String _razaoSocial) {
        this._razaoSocial = _razaoSocial;
    }

    public String GetCnpj() {
        return _cnpj;
    }

    public void SetCnpj(String _cnpj) {
        this._cnpj = _cnpj;
    }

    public String GetInscEstadual() {
        return _inscEstadual != null ? _inscEstadual : "";
    }

    public void SetInscEstadual(String _inscEstadual) {
        this._inscEstadual = _inscEstadual;
    }

    public String GetCpf() {
        return _cpf;
    }

    public void SetCpf(String _cpf) {
        this._cpf = _cpf;
    }

    public String GetRg() {
        return _rg;
    }

    public void SetRg(String _rg) {
        this._rg = _rg;
    }

    public Date GetDataNascimento() {
        return _dataNascimento;
    }

    public void SetDataNascimento(Date _dataNascimento) {
        this._dataNascimento = _dataNascimento;
    }

    public Boolean GetPessoaFisica() {
        return _pessoaFisica;
    }

    public void SetPessoaFisica(Boolean _pessoaFisica) {
        this._pessoaFisica = _pessoaFisica;
    }

    public String GetApelido() {
        return _apelido;
    }

    public void SetApelido(String _apelido) {
        this._apelido = _apelido;
    }

    /**
     * Copies every data field from pCliente but leaves _id and idTabelaPreco untouched, so the
     * instance keeps its identity while taking new content; pCliente must not be null.
     */
    public void Atualizar(ClsCliente pCliente) {
        _codigo = pCliente._codigo;
        _nome = pCliente._nome;
        _fones = pCliente._fones;
        _logradouro = pCliente._logradouro;
        _numero = pCliente._numero;
        _complemento = pCliente._complemento;
        _bairro = pCliente._bairro;
        _cep = pCliente._cep;
        _pontoReferencia = pCliente._pontoReferencia;
        _email = pCliente._email;
        _site = pCliente._site;
        _razaoSocial = pCliente._razaoSocial;
        _cnpj = pCliente._cnpj;
        _inscEstadual = pCliente._inscEstadual;
        _cpf = pCliente._cpf;
        _rg = pCliente._rg;
        _dataNascimento = pCliente._dataNascimento;
        _pessoaFisica = pCliente._pessoaFisica;
        _apelido = pCliente._apelido;
        this.cidade = pCliente.cidade;
        this.uf = pCliente.uf;

    }

    @Override
    public Boolean IsEqual(ISincronizaListaItem pItem) {
        // Requires pItem to be a ClsCliente, otherwise the cast throws ClassCastException; two
        // clients are equal when their ids match, whatever their other fields hold.
        return ((ClsCliente) pItem).GetId() == this.GetId();
    }
    /*** -- obtem o endereço completo do cliente --- formato ---> Logradouro, Numero, Complemento, Bairro, CEP, Ponto de referencia, Cidade/UF
     *
     * @return endereço completo
     *
     */
    public String getEndereco(){
        // Each part is added only when it is non-null and not blank after trimming, and a ", "
        // separator is added only if something came before. The untrimmed value is appended. For
        // example, logradouro "Rua A", null numero, bairro "Centro", cidade "Lins", uf "SP" gives
        // "Rua A, Centro, Lins/SP".
        String endereco = "";
        if(_logradouro != null && _logradouro.trim().length() > 0){
            endereco += _logradouro;
        }
        if(_numero != null && _numero.trim().length() > 0){
            if(endereco.length() > 0){
                endereco += ", ";
            }
            endereco += _numero;
        }
        if(_complemento != null && _complemento.trim().length() > 0){
            if(endereco.length() > 0){
                endereco += ", ";
            }
            endereco += _complemento;
        }
        if(_bairro != null && _bairro.trim().length() > 0){
            if(endereco.length() > 0){
                endereco += ", ";
            }
            endereco += _bairro;
        }
        if(_cep != null && _cep.trim().length() > 0) {
            if (endereco.length() > 0) {
                endereco += ", ";
            }
            endereco += _cep;
        }
        if(_pontoReferencia != null && _pontoReferencia.trim().length() > 0){
            if(endereco.length() > 0){
                endereco += ", ";
            }
            endereco += _pontoReferencia;
        }
        // Only cidade is checked, so an empty uf still yields "Lins/" with a trailing slash, and a
        // uf without a cidade is left out.
        if(this.cidade != null && this.cidade.trim().length() > 0){
            if(endereco.length() > 0){
                endereco += ", ";
            }
            endereco += this.cidade+"/"+this.uf;
        }
        return endereco;
    }

    public String GetTelefone(){
        // Unlike GetFones, this returns the stored value unchanged, so it can be null.
        return this._fones;
    }

    public String GetCpfCnpj(){
        // A non-blank CNPJ wins over the CPF; if both are null or blank the result is an empty
        // string, never null.
        if( _cnpj != null && _cnpj.trim().length() > 0)
            return  _cnpj;
        else if(_cpf != null && _cpf.trim().length() > 0)
            return _cpf;
        else
            return "";
    }
}
