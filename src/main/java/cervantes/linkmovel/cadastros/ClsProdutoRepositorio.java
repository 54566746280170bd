/*
 * Keeps an in-memory list of products that mirrors the local SQLite table "produto", loaded once
 * when the single lazily created instance is built. Save, Update and Delete write SQLite first and
 * change the list only when the database reports an affected row. Sincronizar pulls units and
 * products from the PostgreSQL server. When a last-seen movement id is stored and the list is
 * non-empty, it applies only newer movements; otherwise it wipes the local products and reloads
 * every active one. GetProdutos(String) filters the cached list by code or by description, and the
 * Find overloads scan it linearly.
 */
package cervantes.linkmovel.cadastros;

import android.content.ContentValues;
import android.database.Cursor;

import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDSQLite;
import cervantes.linkmovel.padroes.ISincronizaLista;
import cervantes.linkmovel.padroes.ISincronizaListaItem;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ClsProdutoRepositorio implements ISincronizaLista {

	/**
	 * Comes out of CarregarProdutos sorted by description, but Save appends at the end, so that
	 * order no longer holds after later inserts.
	 */
	private List<ClsProduto> _produtos = new ArrayList<ClsProduto>();
	private Boolean _habilitarInformarQtd = false;
	/**
	 * Created on the first GetInstancia call, which is what triggers the SQLite load.
	 */
	private static ClsProdutoRepositorio _instancia;	
	
	public ClsCliente cliente;

	/**
	 * Private, so the list is read from SQLite exactly once per instance; ClsBDSQLite must already
	 * be usable when GetInstancia is first called.
	 */
	private ClsProdutoRepositorio(){
		this.CarregarProdutos();
	}
		
	/**
	 * Inserts a full row including the product's own id and returns the SQLiteDatabase.insert
	 * result, the new row id or -1 on failure; the product joins the cached list only when that
	 * result is positive.
	 */
	public long Save(ClsProduto pProduto){
		ContentValues cVal = new ContentValues();
		cVal.put("id_produto", pProduto.GetId());
		cVal.put("produto_codigo", pProduto.GetCodigo());
		cVal.put("descricao", pProduto.GetDescricao());
		// GetUnidade and the BigDecimal getters below are dereferenced directly, so each must be
		// non-null; decimals are stored as their toString text.
		cVal.put("id_prod_unidade", pProduto.GetUnidade().GetId());
		cVal.put("perc_desconto", pProduto.GetPercDesconto().toString());
		cVal.put("possui_acrescimo", pProduto.GetPossuiAcrescimo());
		cVal.put("qtd_estoque", pProduto.GetQtdEstoque().toString());
		cVal.put("preco_venda", pProduto.GetPrecoVenda().toString());
		cVal.put("preco_custo", pProduto.GetPrecoCusto().toString());
		cVal.put("aliquota_icms", String.valueOf(pProduto.aliquota_icms));
		cVal.put("perc_red_bc_icms", String.valueOf(pProduto.perc_red_bc_icms));
		cVal.put("aliquota_st_icms", String.valueOf(pProduto.aliquota_st_icms));
		cVal.put("perc_red_bc_st_icms", String.valueOf(pProduto.perc_red_bc_st_icms));
		cVal.put("mva_st_icms", String.valueOf(pProduto.mva_st_icms));
		cVal.put("sit_trib_icms_simples", pProduto.sit_trib_icms_simples);
		cVal.put("ncm", pProduto.ncm);
		
		long retorno = ClsBDSQLite
				.GetInstancia().GetDB().insert("produto", null, cVal);
		if(retorno > 0){
			_produtos.add(pProduto);
		}
		
		return retorno;
	}
	
	/**
	 * Writes every column except the id to the row matching pProduto's id and returns the
	 * affected-row count.
	 */
	public long Update(ClsProduto pProduto){
		ContentValues cVal = new ContentValues();
		cVal.put("produto_codigo", pProduto.GetCodigo());
		cVal.put("descricao", pProduto.GetDescricao());
		cVal.put("id_prod_unidade", pProduto.GetUnidade().GetId());
		cVal.put("perc_desconto", pProduto.GetPercDesconto().toString());
		cVal.put("possui_acrescimo", pProduto.GetPossuiAcrescimo());
		cVal.put("qtd_estoque", pProduto.GetQtdEstoque().toString());
		cVal.put("preco_venda", pProduto.GetPrecoVenda().toString());
		cVal.put("preco_custo", pProduto.GetPrecoCusto().toString());
		cVal.put("aliquota_icms", String.valueOf(pProduto.aliquota_icms));
		cVal.put("perc_red_bc_icms", String.valueOf(pProduto.perc_red_bc_icms));
		cVal.put("aliquota_st_icms", String.valueOf(pProduto.aliquota_st_icms));
		cVal.put("perc_red_bc_st_icms", String.valueOf(pProduto.perc_red_bc_st_icms));
		cVal.put("mva_st_icms", String.valueOf(pProduto.mva_st_icms));
		cVal.put("sit_trib_icms_simples", pProduto.sit_trib_icms_simples);
		cVal.put("ncm", pProduto.ncm);
		
		long retorno = ClsBDSQLite
				.GetInstancia().GetDB().update("produto", cVal, "id_produto = ?", new String[]{ String.valueOf(pProduto.GetId()) });
		if(retorno > 0){
			// The cached object with the same id takes the new values through Atualizar instead of
			// being replaced, so references held elsewhere see the change.
			for(ClsProduto prod : _produtos){
				if(prod.GetId() == pProduto.GetId()){
					prod.Atualizar(pProduto);	
					break;
				}
			}
		}

		return retorno;
	}
	
	/**
	 * Returns the number of rows deleted; the list removal uses List.remove, which matches
	 * pProduto by equals.
	 */
	public int Delete(ClsProduto pProduto){
		int retorno = ClsBDSQLite
				.GetInstancia().GetDB().delete("produto", "id_produto = ?", new String[]{ String.valueOf(pProduto.GetId()) });
		if(retorno > 0){
			_produtos.remove(pProduto);
		}
		return retorno;
	}
	
	/**
	 * Rebuilds the list from SQLite, joined to prod_unidade; a product whose unit has no row is
	 * dropped by the INNER JOIN.
	 */
	private void CarregarProdutos(){
		_produtos = new ArrayList<ClsProduto>();
		
		Cursor c = ClsBDSQLite
				.GetInstancia().GetDB()
					.rawQuery("SELECT id_produto, produto.descricao, CAST(produto_codigo AS INTEGER) AS codigo, " + 
								"prod_unidade.id_prod_unidade, prod_unidade.descricao AS descricao_unidade, prod_unidade.numero_casas_decimais, " + 
								"perc_desconto, possui_acrescimo, qtd_estoque, preco_venda, preco_custo, aliquota_icms, aliquota_icms, " + 
								"perc_red_bc_icms, aliquota_st_icms, perc_red_bc_st_icms, mva_st_icms, sit_trib_icms_simples, ncm " +
								"FROM produto " +
								"INNER JOIN " +
									"prod_unidade ON prod_unidade.id_prod_unidade = produto.id_prod_unidade " +
								"ORDER BY produto.descricao ASC;", 
								new String[]{});
		if(c != null){
			while(c.moveToNext()){
				ClsProduto produto = 
						new ClsProduto(c.getLong(c.getColumnIndex("id_produto")),
								String.valueOf(c.getInt(c.getColumnIndex("codigo"))),
								c.getString(c.getColumnIndex("descricao")),
								new ClsProdutoUnidade(c.getLong(c.getColumnIndex("id_prod_unidade")),
										c.getString(c.getColumnIndex("descricao_unidade")),
										c.getInt(c.getColumnIndex("numero_casas_decimais"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("perc_desconto"))),
										c.getInt(c.getColumnIndex("possui_acrescimo")) > 0,
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("qtd_estoque"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("preco_venda"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("preco_custo"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("aliquota_icms"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("perc_red_bc_icms"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("aliquota_st_icms"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("perc_red_bc_st_icms"))),
										BigDecimal.valueOf(c.getDouble(c.getColumnIndex("mva_st_icms"))),
										c.getString(c.getColumnIndex("sit_trib_icms_simples")),
										c.getString(c.getColumnIndex("ncm")));
				_produtos.add(produto);
			}
			c.close();
		}
		
	}
	
	/**
	 * Returns the live list, not a copy, so callers that change it change the cache; Sincronizar
	 * itself removes products this way.
	 */
	public List<ClsProduto> GetProdutos(){
		return _produtos;
	}
	
	/**
	 * Builds a new list, so callers may change the result freely; a null or empty filter returns
	 * every cached product.
	 */
	public List<ClsProduto> GetProdutos(String pFiltro){
		List<ClsProduto> produtosFiltrados = new ArrayList<ClsProduto>();
		
		try{
			Boolean descCod = false;
			
			// A filter that is not a whole int counts as a description search: "12a",
			// "12345678901" (overflow) and null (parseInt throws NumberFormatException) all set
			// descCod.
			try{
				Integer.parseInt(pFiltro);
			} catch (NumberFormatException e){
				descCod = true;
			}
			
			// Equal-search mode matches descriptions by case-insensitive prefix and codes exactly.
			// Example: "caf" keeps "CAFE 500G" because its first three characters equal "caf"
			// ignoring case.
			if(ClsBDPostgreSQL.GetInstancia().GetBuscaEqual()){			
				if(pFiltro != null && pFiltro.length() > 0){
					for(ClsProduto prod : _produtos){	
						Boolean filtrado = true;
						
						if(descCod){
							try{
								String strComp = prod.GetDescricao().substring(0, pFiltro.length());
								
								if(!strComp.equalsIgnoreCase(pFiltro)){
									filtrado = false;
								}
							} catch (Exception ex) {
								filtrado = false;
							}
						} else{
							if(!prod.GetCodigo().equalsIgnoreCase(pFiltro)){
								filtrado = false;
							}
						}
						
						if(filtrado){
							produtosFiltrados.add(prod);
						}
					}
				} else{
					produtosFiltrados.addAll(_produtos);
				}
			} else{
				// Splitting on single spaces means consecutive spaces give empty words, which
				// every description contains, so they filter nothing.
				String[] filtros = pFiltro != null ? pFiltro.split(" ") : new String[0];
				
				if(descCod){
					if(pFiltro != null && pFiltro.length() > 0){
						for(ClsProduto prod : _produtos){
							
							Boolean filtrado = true;
							
							// Every word must appear somewhere in the uppercased description, in
							// any order. Example: "int leite" matches "LEITE INTEGRAL".
							for(int i = 0; i < filtros.length; i++){
								if(!prod.GetDescricao().toUpperCase().contains(filtros[i].toUpperCase())){
									filtrado = false;
								}
							}
							
							if(filtrado){
								produtosFiltrados.add(prod);
							}
						}
					} else{
						produtosFiltrados.addAll(_produtos);
					}
				} else{
					if(pFiltro != null && pFiltro.length() > 0){
						for(ClsProduto prod : _produtos){							
							Boolean filtrado = true;
							
							// Numeric filters need an exact code match, with no prefix or partial
							// matching.
							if(!prod.GetCodigo().equalsIgnoreCase(pFiltro)){
								filtrado = false;
							}
							
							if(filtrado){
								produtosFiltrados.add(prod);
							}
						}
					} else{
						produtosFiltrados.addAll(_produtos);
					}
				}
			}
		} catch(ClassNotFoundException | SQLException e){
			
		}
		
		return produtosFiltrados;
	}

	/**
	 * Linear scan by id; returns null when no cached product has it.
	 */
	public ClsProduto Find(long pId){
		for(ClsProduto prod : _produtos){
			if(prod.GetId() == pId){
				return prod;
			}
		}
		return null;
	}
	
	/**
	 * The == test covers both descriptions being null; otherwise the match is an exact,
	 * case-sensitive equals.
	 */
	public ClsProduto Find(String pDescricao){
		for(ClsProduto prod : _produtos){
			if(prod.GetDescricao() == pDescricao || (prod.GetDescricao() != null && prod.GetDescricao().equals(pDescricao))){
				return prod;
			}
		}
		return null;
	}
	
	/**
	 * Units are replaced first, because the product rows built below look their unit up in this
	 * freshly fetched list.
	 */
	public void Sincronizar() throws ClassNotFoundException, SQLException, Exception{
		ResultSet r;
		String sql;
		
		//Obter unidades de produto
		ResultSet rUn = 
				ClsBDPostgreSQL
					.GetInstancia()
						.ExecutarSqlComRetorno(
								"SELECT id_prod_unidade, descricao, numero_casas_decimais FROM prod_unidade;");
		List<ClsProdutoUnidade> unidades = new ArrayList<ClsProdutoUnidade>(); 
		while(rUn.next()){
			 unidades.add(new ClsProdutoUnidade(rUn.getLong("id_prod_unidade"), rUn.getString("descricao"), rUn.getInt("numero_casas_decimais")));
		}
		rUn.close();
		
		ClsBDSQLite
			.GetInstancia()
				.GetDB()
					.execSQL("DELETE FROM prod_unidade;");
		for(ClsProdutoUnidade p : unidades){
			p.Save();
		}
		
		// Takes the incremental path only when a movement id is stored and the cache already has
		// products; otherwise it does a full reload.
		if(ClsBDPostgreSQL.GetInstancia().idProdutoMovimentacao != 0 && GetProdutos().size() != 0){			
			// Per group of product fields and operation, takes the latest movement after the
			// stored id. Null fiscal fields fall back to the first config_fiscal row. The LEFT
			// JOIN yields a null produto_codigo for movements whose product no longer exists on
			// the server.
			sql = "	SELECT 	MAX(id_produto_movimentacao) AS id_produto_movimentacao, 		 " +
					"	produto_movimentacao.id_produto, operacao, 		 " +
					"	produto_codigo, descricao, perc_desconto, id_prod_unidade, inativo, 		 " +
					"	possui_acrescimo_padrao, qtd_estoque, preco_venda, preco_custo, 	" + 
					" 	CASE WHEN aliquota_icms IS NOT NULL THEN aliquota_icms ELSE (SELECT aliquota_icms FROM config_fiscal LIMIT 1) END AS aliquota_icms, " +
					"	CASE WHEN perc_red_bc_icms IS NOT NULL THEN perc_red_bc_icms ELSE (SELECT perc_red_bc_icms FROM config_fiscal LIMIT 1) END AS perc_red_bc_icms, " + 
					"	CASE WHEN aliquota_st_icms IS NOT NULL THEN aliquota_st_icms ELSE (SELECT aliquota_st_icms FROM config_fiscal LIMIT 1) END AS aliquota_st_icms, " +
					"	CASE WHEN perc_red_bc_st_icms IS NOT NULL THEN perc_red_bc_st_icms ELSE (SELECT perc_red_bc_st_icms FROM config_fiscal LIMIT 1) END AS perc_red_bc_st_icms, " +
					"	CASE WHEN mva_st_icms IS NOT NULL THEN mva_st_icms ELSE (SELECT mva_st_icms FROM config_fiscal LIMIT 1) END AS mva_st_icms, " +
					"	CASE WHEN sit_trib_icms_simples IS NOT NULL THEN sit_trib_icms_simples ELSE (SELECT sit_trib_icms_simples FROM config_fiscal LIMIT 1) END AS sit_trib_icms_simples, " +
					"	cod_ncm " +
					"	FROM produto_movimentacao 	" +
					"	LEFT JOIN (SELECT  produto.id_produto, produto_codigo, descricao, perc_desconto, id_prod_unidade, 			 		   possui_acrescimo_padrao, qtd_estoque, preco_venda, preco_custo, inativo," +
					"			   aliquota_icms, perc_red_bc_icms, aliquota_st_icms, perc_red_bc_st_icms," +
					"			   mva_st_icms, sit_trib_icms_simples, cod_ncm " +
					"		   FROM produto) AS p 	ON 		 p.id_produto = produto_movimentacao.id_produto 	" + 
					"	WHERE id_produto_movimentacao >  " + ClsBDPostgreSQL.GetInstancia().idProdutoMovimentacao + 
					"	GROUP BY produto_movimentacao.id_produto, operacao, 	" + 
							" 	produto_codigo, descricao, perc_desconto, id_prod_unidade, inativo, 		" + 
							"	possui_acrescimo_padrao, qtd_estoque, preco_venda, preco_custo, 	" + 
							"	aliquota_icms, perc_red_bc_icms, aliquota_st_icms, perc_red_bc_st_icms, 	" + 
							"	mva_st_icms, sit_trib_icms_simples, cod_ncm 	" +  
					"	ORDER BY id_produto_movimentacao ASC;";
		
			r = ClsBDPostgreSQL
					.GetInstancia()
						.ExecutarSqlComRetorno(sql);
			while(r.next()){
				// A product that still exists and is active is upserted; a missing or inactive one
				// is removed locally.
				if(!(r.getObject("produto_codigo") == null) && r.getBoolean("inativo") == false){
					
					ClsProdutoUnidade unid = null;						
					for(ClsProdutoUnidade p : unidades){
						if(p.GetId() == r.getLong("id_prod_unidade")){
							unid = p;
							break;
						}
					}
					
					ClsProduto prod = null;
					long idProd = r.getLong("id_produto");
					
					for(ClsProduto p : GetProdutos()){
						if(p.GetId() == idProd){
							prod = p;
							break;
						}
					}
					
					ClsProduto novoProduto = new ClsProduto(
							r.getLong("id_produto"), r.getString("produto_codigo"),
							r.getString("descricao"), 
							unid,
							r.getBigDecimal("perc_desconto"), "t".equals(r.getString("possui_acrescimo_padrao")), 
							r.getBigDecimal("qtd_estoque"), r.getBigDecimal("preco_venda"),
							r.getBigDecimal("preco_custo"), r.getBigDecimal(r.findColumn("aliquota_icms")),
							r.getBigDecimal(r.findColumn("perc_red_bc_icms")), r.getBigDecimal(r.findColumn("aliquota_st_icms")),
							r.getBigDecimal(r.findColumn("perc_red_bc_st_icms")), r.getBigDecimal(r.findColumn("mva_st_icms")),
							r.getString(r.findColumn("sit_trib_icms_simples")), r.getString(r.findColumn("cod_ncm")));

					// The id already cached decides between Update and Save.
					if(prod != null){
						Update(novoProduto);
					} else{
						Save(novoProduto);					
					}
					
				} else{
					ClsProduto prod = null;
					long idProd = r.getLong("id_produto");
					
					for(ClsProduto p : GetProdutos()){
						if(p.GetId() == idProd){
							prod = p;
							break;
						}
					}
					
					if(prod != null){
						// Removes from the live list directly, then deletes the SQLite row, so
						// cache and table stay in step.
						GetProdutos().remove(prod);
						
						ClsBDSQLite
							.GetInstancia()
								.GetDB()
									.delete("produto", "id_produto = ?", new String[]{ String.valueOf(prod.GetId()) });
					}
				}
				// The watermark moves forward after each processed row. If an exception stops the
				// loop, the next call resumes after the last row handled.
				ClsBDPostgreSQL.GetInstancia().idProdutoMovimentacao = r.getLong("id_produto_movimentacao");	
			}
			r.close();
		} else{
			// Full reload: every active product, with the same config_fiscal fallback for null
			// fiscal fields.
			sql = "SELECT id_produto, produto_codigo, descricao, id_prod_unidade, perc_desconto, possui_acrescimo_padrao, qtd_estoque, preco_venda, preco_custo, cod_ncm, " +
					"CASE WHEN aliquota_icms IS NOT NULL THEN aliquota_icms ELSE (SELECT aliquota_icms FROM config_fiscal LIMIT 1) END AS aliquota_icms, " +
					"CASE WHEN perc_red_bc_icms IS NOT NULL THEN perc_red_bc_icms ELSE (SELECT perc_red_bc_icms FROM config_fiscal LIMIT 1) END AS perc_red_bc_icms, " +
					"CASE WHEN aliquota_st_icms IS NOT NULL THEN aliquota_st_icms ELSE (SELECT aliquota_st_icms FROM config_fiscal LIMIT 1) END AS aliquota_st_icms, " +
					"CASE WHEN perc_red_bc_st_icms IS NOT NULL THEN perc_red_bc_st_icms ELSE (SELECT perc_red_bc_st_icms FROM config_fiscal LIMIT 1) END AS perc_red_bc_st_icms, " +
					"CASE WHEN mva_st_icms IS NOT NULL THEN mva_st_icms ELSE (SELECT mva_st_icms FROM config_fiscal LIMIT 1) END AS mva_st_icms, " +
					"CASE WHEN sit_trib_icms_simples IS NOT NULL THEN sit_trib_icms_simples ELSE (SELECT sit_trib_icms_simples FROM config_fiscal LIMIT 1) END AS sit_trib_icms_simples " +
					"FROM produto WHERE inativo IS FALSE ORDER BY descricao ASC;";
			
			r = ClsBDPostgreSQL
					.GetInstancia()
						.ExecutarSqlComRetorno(sql);
			
			// The whole server result is read before any local table is cleared, so a failing read
			// leaves local data untouched.
			List<ISincronizaListaItem> produtosAtualizados = new ArrayList<ISincronizaListaItem>();
						
			while(r.next()){
				ClsProdutoUnidade unid = null;						
				for(ClsProdutoUnidade p : unidades){
					if(p.GetId() == r.getLong("id_prod_unidade")){
						unid = p;
						break;
					}
				}
				
				ClsProduto novoProduto = new ClsProduto(
						r.getLong("id_produto"), r.getString("produto_codigo"),
						r.getString("descricao"), 
						unid,
						r.getBigDecimal("perc_desconto"), "t".equals(r.getString("possui_acrescimo_padrao")), 
						r.getBigDecimal("qtd_estoque"), r.getBigDecimal("preco_venda"),
						r.getBigDecimal("preco_custo"), r.getBigDecimal(r.findColumn("aliquota_icms")),
						r.getBigDecimal(r.findColumn("perc_red_bc_icms")), r.getBigDecimal(r.findColumn("aliquota_st_icms")),
						r.getBigDecimal(r.findColumn("perc_red_bc_st_icms")), r.getBigDecimal(r.findColumn("mva_st_icms")),
						r.getString(r.findColumn("sit_trib_icms_simples")), r.getString(r.findColumn("cod_ncm")));
				
				produtosAtualizados.add(novoProduto);			
			}
			r.close();
		
			// The negociacao table is emptied along with produto, then the cache is cleared so the
			// Save loop rebuilds it in server order.
			ClsBDSQLite
				.GetInstancia()
					.GetDB()
						.delete("negociacao", "", new String[] {});
			
			ClsBDSQLite
				.GetInstancia()
					.GetDB()
						.delete("produto", "", new String[] {});
			_produtos.clear();

			//Persistir todos produtos na base de dados local
			for(ISincronizaListaItem p : produtosAtualizados){
				Save((ClsProduto)p);
			}
			
			// Records the current highest movement id; with an empty movement table MAX is null,
			// giving 0, which keeps the next call on the full-reload path.
			sql = "SELECT MAX(id_produto_movimentacao) AS id FROM produto_movimentacao";
			r = ClsBDPostgreSQL.GetInstancia().ExecutarSqlComRetorno(sql);
			
			while (r.next()){
				ClsBDPostgreSQL.GetInstancia().idProdutoMovimentacao = r.getObject("id") == null ? 0 : r.getLong("id");
			}		
			r.close();
		}
		
		// Runs only after both product paths have finished and the watermark has been updated.
		ClsBDPostgreSQL
			.GetInstancia()
				.Sincronizar();
	}
	
	/**
	 * Refreshes one product from the server by its id. It returns true when the server has the
	 * product joined to a unit row, even if Update then finds no local row to change. Unlike the
	 * bulk queries, null fiscal fields are not replaced with config_fiscal values.
	 */
	public boolean Sincronizar(ClsProduto pProduto)throws ClassNotFoundException, SQLException, Exception{
		boolean achou = false;		
		
		String sql = "SELECT id_produto, produto_codigo, produto.descricao, prod_unidade.id_prod_unidade, prod_unidade.descricao AS descricao_unidade, prod_unidade.numero_casas_decimais, perc_desconto, possui_acrescimo_padrao, qtd_estoque, preco_venda, preco_custo, aliquota_icms, perc_red_bc_icms, aliquota_st_icms, perc_red_bc_st_icms, mva_st_icms, sit_trib_icms_simples, cod_ncm FROM produto INNER JOIN prod_unidade ON prod_unidade.id_prod_unidade = produto.id_prod_unidade WHERE id_produto = " + pProduto.GetId() +  " ORDER BY produto.descricao ASC;";
		
		ResultSet r = 
				ClsBDPostgreSQL
					.GetInstancia()
						.ExecutarSqlComRetorno(sql);
				
		if(r.next()){
			ClsProduto novoProduto = 
					new ClsProduto(r.getLong("id_produto"),
							r.getString("produto_codigo"),
							r.getString("descricao"),
					new ClsProdutoUnidade(r.getLong("id_prod_unidade"),
							r.getString("descricao_unidade"),
							r.getInt("numero_casas_decimais")),
					r.getBigDecimal("perc_desconto"),
					"t".equals(r.getString("possui_acrescimo_padrao")),
					r.getBigDecimal("qtd_estoque"),
					r.getBigDecimal("preco_venda"),
					r.getBigDecimal("preco_custo"),
					r.getBigDecimal(r.findColumn("aliquota_icms")), r.getBigDecimal(r.findColumn("perc_red_bc_icms")),
					r.getBigDecimal(r.findColumn("aliquota_st_icms")), r.getBigDecimal(r.findColumn("perc_red_bc_st_icms")),
					r.getBigDecimal(r.findColumn("mva_st_icms")), r.getString(r.findColumn("sit_trib_icms_simples")),
					r.getString(r.findColumn("cod_ncm")));
			Update(novoProduto);
			achou = true;
		}
		r.close();
		
		return achou;
	}
	
	/**
	 * Lazily creates the instance on first call, which loads products from SQLite.
	 */
	public static ClsProdutoRepositorio GetInstancia(){
		if(_instancia == null){
			_instancia = new ClsProdutoRepositorio();
		}		
		return _instancia;
	}

	/**
	 * The interface overloads only cast and delegate, so any item that is not a ClsProduto throws
	 * ClassCastException.
	 */
	@Override
	public long Save(ISincronizaListaItem pItem) {
		return Save((ClsProduto)pItem);
	}

	@Override
	public long Update(ISincronizaListaItem pItem) {
		return Update((ClsProduto)pItem);
	}

	@Override
	public int Delete(ISincronizaListaItem pItem) {
		return Delete((ClsProduto)pItem);
	}
	
	public Boolean GetHabilitarInformarQtd(){
		return _habilitarInformarQtd;
	}
	
	public void SetHabilitarInformarQtd(Boolean pHabilitarInformarQtd){
		_habilitarInformarQtd = pHabilitarInformarQtd;
	}
	
	/**
	 * Resets the entered and returned quantities of every cached product to zero; nothing is
	 * written to SQLite.
	 */
	public void LimparQtds(){
		for(ClsProduto prod : _produtos){
			prod.SetQtdInformada(new BigDecimal(0));
			prod.qtdDevolvido = new BigDecimal(0);
		}
	}
}
