/*
 * City record with an id, a description and a state abbreviation, used as an ISincronizaListaItem
 * so that lists of cities can be compared by id.
 */
package cervantes.linkmovel.cadastros;

import cervantes.linkmovel.padroes.ISincronizaListaItem;

public class ClsCidade implements ISincronizaListaItem 
{
	private long _id;
	private String _descricao;
	private String _siglaEstado;	
	
	public ClsCidade(long pId, String pDescricao, String pSiglaEstado)
	{
		_id = pId;
		_descricao = pDescricao;
		_siglaEstado = pSiglaEstado;
	}
	
	public long GetId()						{ return _id;				}
	public void SetId(long pId)				{ _id = pId;				}
	public String GetDescricao()			{ return _descricao;		}
	public void SetDescricao(String pDescricao)				{ _descricao = pDescricao;		}
	public String GetSiglaEstado()			{ return _siglaEstado;		}
	public void SetSiglaEstado(String pSiglaEstado)			{ _siglaEstado = pSiglaEstado;		}
	
	/**
	 * Copies the description and state abbreviation but keeps the id, so the entry matched by id
	 * takes the other's data.
	 */
	public void Atualizar(ClsCidade pCidade)
	{
		_descricao = pCidade.GetDescricao();
		_siglaEstado = pCidade.GetSiglaEstado();
	}

	@Override
	public Boolean IsEqual(ISincronizaListaItem pItem) 
	{
		// Compares ids only; pItem must be a ClsCidade, or the cast throws ClassCastException.
		return GetId() == ((ClsCidade)pItem).GetId();		
	}
}
