/*
 * Holds the connection settings for one remote PostgreSQL server, keeps them in the local SQLite
 * table config_postgresql, and runs SQL on that server over JDBC. The shared instance from
 * GetInstancia loads the saved row in its constructor, so ClsBDSQLite must already have been given
 * a Context through its Carregar. Conectar builds the URL from GetUrl and replaces any open
 * connection. ExecutarSqlComRetorno and ExecutarSqlSemRetorno call Conectar first, while the
 * SameConnection methods reuse the connection already open. Sincronizar writes the current field
 * values back to SQLite.
 */
package cervantes.linkmovel.padroes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ClsBDPostgreSQL 
{	
	/**
	 * Shared instance created lazily by GetInstancia; Registrar's worker thread reaches the same
	 * object.
	 */
	private static ClsBDPostgreSQL _instancia = null;
	private final String _driver = "org.postgresql.Driver";
	private String _porta = "5432";
	private String _localInterno;
	private String _localExterno;
	private String _database;
	private String _user;
	private String _password = "CHANGE_ME";
	/**
	 * Seconds given to the driver as loginTimeout; kept as text because GetUrl appends it as is.
	 */
	private String _timeout = "4";	
	private Connection _conexao = null;
	/**
	 * True once a settings row is known to exist in SQLite, either found by Carregar or inserted
	 * by Sincronizar; it decides whether Sincronizar inserts or updates.
	 */
	private Boolean _dadosSalvos = false;
	private Boolean _buscaEqual = false;
	public Boolean confirmaUsuario = false;
	public Boolean transmissaoAutomatica = true;
	public long idProdutoMovimentacao = 0;
	public long idClienteMovimentacao = 0;
	public String placaVeiculo = "";
	public int layoutPrintNt = 0;
	public Boolean descontoItemVendido = true;
	public Boolean pesquisaProdutoLive = true;
	/**
	 * Chooses the host in GetUrl: true takes the inner address, false the outer one.
	 */
	public Boolean internoOuExterno = true; 
	
	public String GetLocalInterno()
	{
		return _localInterno;
	}
	
	public String GetLocalExterno()
	{
		return _localExterno;
	}
	
	public void SetBuscaEqual(Boolean pBusca)
	{
		_buscaEqual = pBusca;
	}
	
	public String GetDatabase() 
	{
		return _database;
	}
	
	public Boolean GetBuscaEqual()
	{
		return _buscaEqual;
	} 
	
	public void SetDatabase(String pDatabase) 
	{
		_database = pDatabase;
	}
	
	public void SetLocalInterno(String pLocalInterno)
	{
		_localInterno = pLocalInterno;
	}
	
	public void SetLocalExterno(String pLocalExterno)
	{
		_localExterno = pLocalExterno;
	}
		
	public String GetUser() 
	{
		return _user;
	}
	
	public String GetPorta()
	{
		return _porta;
	}
	
	public void SetPorta(String pPorta)
	{
		_porta = pPorta;
	}
	
	public void SetUser(String pUser) 
	{
		_user = pUser;
	}

	public String GetPassword() 
	{
		return _password;
	}

	public void SetPassword(String pPassword) 
	{
		_password = pPassword;
	}
	
	public String getTimeout() 
	{
		return _timeout;
	}

	public void setTimeout(String pTimeout) 
	{
		_timeout = pTimeout;
	}

	public String GetUrl()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("jdbc:postgresql://");
		builder.append((internoOuExterno) ? GetLocalInterno() : GetLocalExterno());
		builder.append(":");
		builder.append(GetPorta());
		builder.append("/");
		builder.append(_database);
		builder.append("?loginTimeout=");
		builder.append(getTimeout());		
		return builder.toString();
	}
	
	/**
	 * Loads saved settings at once, so the fields below start from the SQLite row when one exists
	 * and from their defaults otherwise.
	 */
	public ClsBDPostgreSQL() throws ClassNotFoundException, SQLException
	{
		Carregar();
	}
	
	public void Conectar() throws ClassNotFoundException, SQLException
	{
		try
		{
			// Loading the driver class registers it with DriverManager before getConnection looks
			// up a driver for the URL.
			Class.forName(_driver);
		}
		catch(ClassNotFoundException ex)
		{
			throw new ClassNotFoundException("Driver PostgreSQL JDBC não encontrado.");
		}
		
		try 
		{
			// Closing the old connection first keeps one connection open at a time; statements and
			// result sets taken from it stop working after this point.
			if(_conexao != null)
				_conexao.close();
			
			_conexao = null;
			
			_conexao = DriverManager.getConnection(GetUrl(), _user, _password);
		}
		catch (SQLException ex) 
		{
			// The driver's own message and cause are not attached; callers only see this fixed
			// text.
			throw new SQLException("Não foi possível conectar ao banco de dados.");
		}
	}
	
	public void Sincronizar()
	{
		// Boolean values are stored by SQLite as 1 or 0, which Carregar reads back with
		// getInt(...) > 0.
		ContentValues cv = new ContentValues();
		cv.put("porta", _porta);
		cv.put("local_interno", GetLocalInterno());
		cv.put("local_externo", GetLocalExterno());
		cv.put("database", _database);
		cv.put("user", _user);
		cv.put("password", _password);
		cv.put("busca_equal", _buscaEqual);
		cv.put("confirma_usuario", confirmaUsuario);
		cv.put("transmissao_automatica", transmissaoAutomatica);
		cv.put("id_produto_movimentacao", idProdutoMovimentacao);
		cv.put("id_cliente_movimentacao", idClienteMovimentacao);
		cv.put("placa_veiculo", placaVeiculo);
		cv.put("layout_print_nt", layoutPrintNt);
		cv.put("desconto_item_vendido", descontoItemVendido);
		cv.put("pesquisa_produto_live", pesquisaProdutoLive);
		
		if (!_dadosSalvos)
		{
			// insert returns the new row id, or -1 on failure; only a positive id marks the row as
			// saved, so a failed insert is tried again on the next call.
			long result = ClsBDSQLite.GetInstancia().GetDB().insert("config_postgresql", null, cv);
			if (result > 0)
				_dadosSalvos = true;
		}
		else
			ClsBDSQLite.GetInstancia().GetDB().update("config_postgresql", cv, null, new String[]{});
	}
	
	private void Carregar()
	{
		String sql = 
				"SELECT " +
				" 		porta, "+
				" 		local_interno, local_externo, database, user, password, busca_equal, confirma_usuario, " +
				" 		id_produto_movimentacao, id_cliente_movimentacao, transmissao_automatica, " +
				" 		placa_veiculo, layout_print_nt, desconto_item_vendido, pesquisa_produto_live FROM config_postgresql;";
		
		// GetDB is null until ClsBDSQLite.Carregar has run, so this query depends on that call
		// coming first.
		Cursor cursor = ClsBDSQLite.GetInstancia().GetDB().rawQuery(sql, new String[]{});
		
		if (cursor != null)
		{
			// With no row, every field keeps its default and _dadosSalvos stays false, so the
			// first Sincronizar inserts.
			if (cursor.moveToFirst())
			{
				_porta = cursor.getString(cursor.getColumnIndex("porta"));
				// A null host becomes an empty string, so GetUrl never writes the text null into
				// the URL.
				_localInterno = cursor.isNull(cursor.getColumnIndex("local_interno")) ? "" : cursor.getString(cursor.getColumnIndex("local_interno"));
				_localExterno = cursor.isNull(cursor.getColumnIndex("local_externo")) ? "" : cursor.getString(cursor.getColumnIndex("local_externo"));
				_database = cursor.getString(cursor.getColumnIndex("database"));
				_user = cursor.getString(cursor.getColumnIndex("user"));			
				_password = cursor.getString(cursor.getColumnIndex("password"));
				idProdutoMovimentacao = cursor.isNull(cursor.getColumnIndex("id_produto_movimentacao")) ? 0 : 
					cursor.getLong(cursor.getColumnIndex("id_produto_movimentacao")); 
				idClienteMovimentacao = cursor.isNull(cursor.getColumnIndex("id_cliente_movimentacao")) ? 0 : 
					cursor.getLong(cursor.getColumnIndex("id_cliente_movimentacao"));	
				placaVeiculo = cursor.isNull(cursor.getColumnIndex("placa_veiculo")) ? "" : 
					cursor.getString(cursor.getColumnIndex("placa_veiculo"));
				layoutPrintNt = cursor.getInt(cursor.getColumnIndex("layout_print_nt"));
				
				// Each flag column overrides its default only when not null; a stored 0 becomes
				// false and any positive number true.
				if (!cursor.isNull(cursor.getColumnIndex("confirma_usuario")))
					confirmaUsuario = cursor.getInt(cursor.getColumnIndex("confirma_usuario")) > 0;

				if (!cursor.isNull(cursor.getColumnIndex("busca_equal")))
					_buscaEqual = cursor.getInt(cursor.getColumnIndex("busca_equal")) > 0;
				
				if (!cursor.isNull(cursor.getColumnIndex("transmissao_automatica")))
					transmissaoAutomatica = cursor.getInt(cursor.getColumnIndex("transmissao_automatica")) > 0;

				if (!cursor.isNull(cursor.getColumnIndex("desconto_item_vendido")))
					descontoItemVendido = cursor.getInt(cursor.getColumnIndex("desconto_item_vendido")) > 0;

				if (!cursor.isNull(cursor.getColumnIndex("pesquisa_produto_live")))
					pesquisaProdutoLive = cursor.getInt(cursor.getColumnIndex("pesquisa_produto_live")) > 0;
					
				_dadosSalvos = true;				
			}
			
			cursor.close();
		}
	}
	
	public ResultSet ExecutarSqlComRetorno(String pSql) throws Exception
	{
		// Every call opens a new connection and closes the previous one, so a ResultSet from an
		// earlier call must be read fully before the next Executar call.
		Conectar();

		Statement sent = _conexao.createStatement();
		return sent.executeQuery(pSql);
	}
	
	public void ExecutarSqlSemRetorno(String pSql) throws Exception
	{
		Conectar();
		
		Statement sent = _conexao.createStatement();
		sent.execute(pSql);
	}

	/**
	 * Needs a connection already opened by Conectar or another Executar call, and lets several
	 * statements run on that one connection.
	 */
	public ResultSet ExecutarSqlComRetornoSameConnection(String pSql) throws Exception
	{
		Statement sent = _conexao.createStatement();
		return sent.executeQuery(pSql);
	}
	
	public boolean ExecutarSqlSemRetornoSameConnection(String pSql) throws Exception
	{
		Statement sent = _conexao.createStatement();
		return sent.execute(pSql);
	}
	
	/**
	 * Like the SameConnection calls, for SQL whose values are passed as parameters.
	 */
	public PreparedStatement PrepararSqlSameConnection(String pSql) throws Exception
	{
		return _conexao.prepareStatement(pSql);
	}
	
	public static ClsBDPostgreSQL GetInstancia() throws ClassNotFoundException, SQLException
	{
		if (_instancia == null)
			_instancia = new ClsBDPostgreSQL();
		
		return _instancia;
	}
	
	/**
	 * Carries an exception from the worker thread back to the caller of Registrar.
	 */
	private static Exception exRegistrar = null;
	/**
	 * Inserts this device's Android ID into pc_users on a separate thread, keeping JDBC network
	 * work off the calling thread as Android requires on the main thread; the caller still waits
	 * for it to end.
	 */
	public void Registrar(final Context pContext) throws Exception
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					exRegistrar = null;
					String android_id = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					ClsBDPostgreSQL bd = ClsBDPostgreSQL.GetInstancia();
					bd.Conectar();
					// The serial is bound as a parameter; the station name is the fixed text
					// Android.
					PreparedStatement sent = bd._conexao.prepareStatement("INSERT INTO pc_users(serial, nome_estacao) VALUES (?, 'Android');");
					sent.setString(1, android_id);
					sent.execute();
				} catch (Exception e) {
					e.printStackTrace();
					exRegistrar = e;
				}
			}
		});
		
		thread.start();
		// join blocks until the insert finishes, then any exception caught in the thread is
		// rethrown here.
		thread.join();
		if (exRegistrar != null)
			throw exRegistrar;
	}
}
