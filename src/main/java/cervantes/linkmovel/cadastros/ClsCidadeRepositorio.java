/*
 * Keeps the local SQLite cidade table and an in-memory list of its rows in step, behind a lazily
 * created single instance. The constructor loads every row once. Save, Update and Delete write to
 * SQLite first and change the list only when the database reports success. Sincronizar reads
 * active cities from the PostgreSQL central base and passes them, with a copy of the local list,
 * to ClsSincronizaLista. It hands over this object through the ISincronizaLista overrides, which
 * forward to the typed methods.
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

public class ClsCidadeRepositorio implements ISincronizaLista
{
	private List<ClsCidade> _cidades;
	private static ClsCidadeRepositorio _instancia;
	
	private ClsCidadeRepositorio()
	{
		CarregarCidades();
	}
	
	private void CarregarCidades()
	{
		_cidades = new ArrayList<ClsCidade>();
		
		Cursor c = ClsBDSQLite.GetInstancia().GetDB().rawQuery("SELECT id_cidade, descricao, sigla_estado FROM cidade;", new String[]{});
		
		if(c != null)
		{		
			while(c.moveToNext())
			{
				_cidades.add(FillCidade(c));	
			}				
			
			c.close();
		}
	}

	private ClsCidade FillCidade(Cursor c)
	{
		return new ClsCidade(c.getLong(c.getColumnIndex("id_cidade"))
							, c.getString(c.getColumnIndex("descricao"))
							, c.getString(c.getColumnIndex("sigla_estado")));
	}
	
	public long Save(ClsCidade pCidade)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("id_cidade", pCidade.GetId());
		cv.put("descricao", pCidade.GetDescricao());
		cv.put("sigla_estado", pCidade.GetSiglaEstado());
				
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so only a stored city is
		// added to the list.
		long retorno = ClsBDSQLite.GetInstancia().GetDB().insert("cidade", null, cv);
		
		if(retorno > 0)
		{
			_cidades.add(pCidade);
		}
		
		return retorno;
	}
	
	public long Update(ClsCidade pCidade)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("descricao", pCidade.GetDescricao());
		cv.put("sigla_estado", pCidade.GetSiglaEstado());
		
		// update returns the number of rows changed; the cached city with the same id is refreshed
		// in place through Atualizar, so references held elsewhere see the new data.
		long retorno = ClsBDSQLite.GetInstancia().GetDB().update("cidade", cv, "id_cidade = ?", new String[] {String.valueOf(pCidade.GetId())});

		if(retorno > 0)
		{
			for (ClsCidade cid : _cidades) 
			{
				if(cid.GetId() == pCidade.GetId())
				{
					cid.Atualizar(pCidade);
					break;
				}
			}
		}
		
		return retorno;
	}	
	
	public int Delete(ClsCidade pCidade)
	{
		int retorno = ClsBDSQLite.GetInstancia().GetDB().delete("cidade", "id_cidade = ?", new String[] {String.valueOf(pCidade.GetId())});
		
		if(retorno > 0)
		{
			// List removal relies on equals, which ClsCidade does not override, so only the same
			// instance held in the list is removed.
			_cidades.remove(pCidade);
		}
		
		return retorno;		
	}	
	
	public List<ClsCidade> GetCidades()
	{
		// Returns the live list, not a copy.
		return _cidades;
	}		
	
	/**
	 * Linear search by id; returns null when no city has that id.
	 */
	public ClsCidade Find(long pId)
	{		
		for (ClsCidade cid : _cidades) 
		{
			if(cid.GetId() == pId)
			{
				return cid;
			}				
		}
		
		return null;		
	}	

	@Override
	public long Save(ISincronizaListaItem pItem)
	{	
		// Casts to ClsCidade, so an item of another type throws ClassCastException.
		return Save((ClsCidade)pItem);
	}

	@Override
	public long Update(ISincronizaListaItem pItem)
	{
		return Update((ClsCidade)pItem);
	}

	@Override
	public int Delete(ISincronizaListaItem pItem)
	{
		return Delete((ClsCidade)pItem);
	}

	public void Sincronizar() throws Exception
	{
		List<ISincronizaListaItem> cidadesAtualizadas = BuscarCidadesBaseCentral();
		List<ISincronizaListaItem> cidadesAntigas = new ArrayList<ISincronizaListaItem>();
		
		// Copies into a separate list, so later changes to _cidades through Save or Delete do not
		// alter the old list being compared.
		for (ISincronizaListaItem it : GetCidades()) 
		{
			cidadesAntigas.add(it);
		}	
		
		ClsSincronizaLista sinc = new ClsSincronizaLista(this);
		sinc.Sincronizar(cidadesAtualizadas, cidadesAntigas);			
	}		
	
	public List<ISincronizaListaItem> BuscarCidadesBaseCentral() throws Exception, ClassNotFoundException, SQLException
	{
		// Inactive cities are left out, so a city marked inactive on the central base is absent
		// from the updated list.
		String sql = "SELECT id_cidade, descricao, sigla_estado FROM cidade " + 
					 "WHERE NOT cidade.inativo " + 
				     "ORDER BY descricao ASC;";	

		
		ResultSet r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
		
		List<ISincronizaListaItem> cidadesAtualizadas = new ArrayList<ISincronizaListaItem>();
		
		while(r.next())
		{
			ClsCidade novaCidade = new ClsCidade(r.getLong("id_cidade"), 
												 r.getString("descricao"), 
												 r.getString("sigla_estado"));

			cidadesAtualizadas.add(novaCidade);
		}
		
		r.close();
		
		return cidadesAtualizadas;
	}
	
	/**
	 * Created on the first call, which also loads the SQLite rows.
	 */
	public static ClsCidadeRepositorio GetInstancia()
	{
		if(_instancia == null)
		{
			_instancia = new ClsCidadeRepositorio();
		}
		
		return _instancia;
	}			
}
