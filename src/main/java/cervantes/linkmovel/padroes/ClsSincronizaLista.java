/*
 * Compares a fresh list of items with an old one and tells an owner which items to delete, update
 * or save. An item is matched by IsEqual, called on the old item when classifying new ones and on
 * the new item when looking for removals, so IsEqual needs to give the same answer both ways.
 */
package cervantes.linkmovel.padroes;

import java.util.ArrayList;
import java.util.List;

public class ClsSincronizaLista 
{
	ISincronizaLista _owner;
	
	public ClsSincronizaLista(ISincronizaLista pOwner) throws Exception
	{
		if (pOwner == null)
			throw new Exception("Parâmetros não informados.");
		
		_owner = pOwner;
	}
	
	public void Sincronizar(List<ISincronizaListaItem> pItensAtualizados, List<ISincronizaListaItem> pItensAntigos) throws Exception
	{
		Sincronizar(pItensAtualizados, pItensAntigos, true, true, true);
	}
	
	/**
	 * Example: old {A, B} and new {B2, C}, with B2 equal to B, give Delete(A), Update(B2),
	 * Save(C), run in that order; each flag can skip one group. Work grows with the product of the
	 * two list sizes.
	 */
	public void Sincronizar(List<ISincronizaListaItem> pItensAtualizados, List<ISincronizaListaItem> pItensAntigos, Boolean pInserir, Boolean pAtualizar, Boolean pRemover) throws Exception
	{
		List<ISincronizaListaItem> itensInserir = new ArrayList<ISincronizaListaItem>();
		List<ISincronizaListaItem> itensAtualizar = new ArrayList<ISincronizaListaItem>();
		List<ISincronizaListaItem> itensRemover = new ArrayList<ISincronizaListaItem>();
		
		ISincronizaListaItem item = null;		
		
		for(ISincronizaListaItem novoItem : pItensAtualizados) 
		{
		  item = null;
		  
		  for(ISincronizaListaItem it : pItensAntigos) 
		  {
			   if (it.IsEqual(novoItem))
			   {
				   item = it;
				   break;
			   }
		  }
		  
		  // Several new items matching the same old item are each sent to Update.
		  if (item == null)
			  itensInserir.add(novoItem);
		  else
			  itensAtualizar.add(novoItem);
		}
		
		for(ISincronizaListaItem it : pItensAntigos) 
		{
		 	Boolean excluirItem = true;
		
		 	for(ISincronizaListaItem itemAtual : pItensAtualizados) 
			{
				if(itemAtual.IsEqual(it))
				{
					excluirItem = false;
					break;
				}
		  	}
		 	if(excluirItem)
		 		itensRemover.add(it);
		}

		if(pRemover)
		{
			for(ISincronizaListaItem it : itensRemover) 
				_owner.Delete(it);
		}
		
		if(pAtualizar)
		{
			for(ISincronizaListaItem it : itensAtualizar) 
				_owner.Update(it);
		}
		
		if(pInserir)
		{
			for(ISincronizaListaItem it : itensInserir) 
				_owner.Save(it);
		}
	}
}
