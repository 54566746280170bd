/*
 * Shows a searchable product list where the user can filter it, sync it with the PostgreSQL
 * server, enter quantities for a tapped product and return to the caller. onCreate builds the
 * layout and wires listeners according to two flags: live search from ClsBDPostgreSQL and quantity
 * entry from ClsProdutoRepositorio. It then starts CarregarProdutos. Enter-key filtering, loading
 * and syncing run on a new Thread and report back through a Handler made on the UI thread: an
 * empty message means success, and a message whose obj is a String carries an error shown as a
 * Toast. A successful sync chains into CarregarProdutos, which rebuilds the list through
 * AtualizarListaProdutos.
 */
package cervantes.linkmovel.cadastros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.ActConfigPostgreSQL;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.util.PSQLException;

public class ActProdutoBusca extends Activity 
{
	
	private EditText txtFiltro;
	private ListView lstProdutos;
	/**
	 * Replaced with a new adapter on every AtualizarListaProdutos call; the quantity dialog's key
	 * listener calls notifyDataSetChanged on whichever adapter is current.
	 */
	private ClsProdutoAdapter _adapterProdutos;
	private ProgressDialog _pdSincronizarProdutos;
	private ProgressDialog _pdCarregarProdutos;
	private TextView txtMensagemNumeroProdutos;
	private ProgressDialog _pdFiltrar;
	@SuppressWarnings("unused")
	private boolean _auxSeekBarEditText = false;
	/**
	 * Holds the last filter result. The filter code writes it, and the handler reads it.
	 */
	private List<ClsProduto> _produtosFiltrados = new ArrayList<ClsProduto>();
	/**
	 * Root view of the quantity dialog from the last row click; the Up/Down methods look up their
	 * EditText fields in it, so it stays null until a row has been tapped.
	 */
	private View _vInformarQtdProduto;
	/**
	 * Product of the last tapped row, read by ShowCusto and by the dialog key listener that
	 * reselects it in the list.
	 */
	private ClsProduto _produtoSelecionado = null;

		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.produto_busca);
		IniciarLayout();
	}
	
	private void IniciarLayout()
	{

		txtFiltro = (EditText) findViewById(R.id.txtFiltro);
		
		lstProdutos = (ListView) findViewById(R.id.lstProdutos);
		lstProdutos.setFocusable(false);
		
        txtMensagemNumeroProdutos = (TextView) findViewById(R.id.txtMensagemNumeroProdutos);	
        
        ImageButton btnLimpaCampo = (ImageButton) findViewById(R.id.btnLimpaCampo);
        ImageButton btnOk = (ImageButton) findViewById(R.id.btnOkProdutos);
        
        btnOk.setOnClickListener(new View.OnClickListener() 
		{					
			public void onClick(View v) 							
			{
				// A null item takes the InserirItens branch of onOptionsItemSelected, so this
				// button ends the activity with RESULT_OK.
				onOptionsItemSelected(null);
			}				
		});
        
        btnLimpaCampo.setOnClickListener(new View.OnClickListener() 
        {					
				public void onClick(View v) 							
				{
					txtFiltro.setText("");
					// Reloads directly instead of relying on the text change, so clearing also
					// refreshes the list in Enter-key mode, where setText alone starts no filter.
					List<ClsProduto> produtosFiltrados =  ClsProdutoRepositorio.GetInstancia().GetProdutos("");
					AtualizarListaProdutos(produtosFiltrados);
				}				
		});
        
        /*Filtro de produtos: ao pressionar Enter ou a cada alteração do texto*/
        try
        {
        	// Picks the filter mode: when false, filtering runs only on Enter, on a worker thread;
        	// when true, it reruns after every text change on the UI thread. If GetInstancia
        	// throws, the exception is only printed and neither listener is attached.
        	if (!ClsBDPostgreSQL.GetInstancia().pesquisaProdutoLive)
        	{
                txtFiltro.setOnKeyListener(new View.OnKeyListener() 
                {
    				public boolean onKey(View v, int keyCode, KeyEvent event) 
    				{					
    					boolean consumed = true;
    					// Only Enter key-down starts a filter and is consumed; every other key,
    					// including Enter key-up, returns false so the EditText still handles it.
    					if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) 
    					{											
    						// Not cancelable, so the user waits until the handler dismisses it.
    						_pdFiltrar = ProgressDialog.show(ActProdutoBusca.this, null, "Filtrando", true, false);
    						
    						final Handler hdlFiltrar = new Handler() { 
    					        public void handleMessage(Message msg) 
    					        {
   						           
    					        	_pdFiltrar.dismiss();
    					        	// sendEmptyMessage leaves obj null, so a null obj means
    					        	// success and a String obj is error text from the worker.
    					        	if (msg.obj != null && msg.obj.getClass().equals(String.class)) 
    				            	{
    				            		Toast.makeText(ActProdutoBusca.this, (String)msg.obj, Toast.LENGTH_LONG).show();
    				            	}
    				            	else
    				            	{
    				            		// Reads the field the worker wrote before sending its
    				            		// message, so the handler shows the new result.
    				            		AtualizarListaProdutos(_produtosFiltrados);
    				            		txtFiltro.requestFocus();
    				            	}
    					        }      					        
    					    }; 
    					    
    					    Thread checkUpdate = new Thread() 
    					    { 
    					        public void run() 
    					        {  					     
    				            	try
    				            	{
    				            		_produtosFiltrados =  ClsProdutoRepositorio.GetInstancia().GetProdutos(txtFiltro.getText().toString());  				            		 
    				            		hdlFiltrar.sendEmptyMessage(0);
    				            		_pdFiltrar.dismiss();
    				            	}
    				            	catch(Exception e)
    				            	{
    				            		Message msg = new Message();
    		        				    // Falls back to toString when the exception has no
    		        				    // message, so obj is a String on every failure and the
    		        				    // handler takes the Toast branch.
    		        				    msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
    		        				    hdlFiltrar.sendMessage(msg);
    				            	}
    					        } 
    					    }; 
    					    
    					    checkUpdate.start();  					                        
    					}
    					else
    					{
    						consumed = false;
    					}					
    					return consumed;
    				}					
    			});
            }
    		else
    		{
    			/*Verifica alteração no campo texto Produto*/
    			
    			txtFiltro.addTextChangedListener(new TextWatcher() 
    			{
    			    public void afterTextChanged(Editable s) 
    			    {		
    			     	// Runs synchronously on the UI thread for each edit, with no progress
    			     	// dialog.
    			     	_produtosFiltrados =  ClsProdutoRepositorio.GetInstancia().GetProdutos(txtFiltro.getText().toString());
						AtualizarListaProdutos(_produtosFiltrados);
    			    }
    			    public void beforeTextChanged(CharSequence s, int start, int count,int after) 
    			    {
    			    	//Método obrigatório de ser implementado, mas sem utilidade.	
    			    }

    			    public void onTextChanged(CharSequence s, int start, int before,int count) 
    			    { 
    			    	//Método obrigatório de ser implementado, mas sem utilidade. 
    			    }
				});        			    
    			    
    			}
        	
    	}
        catch (ClassNotFoundException e) 
        {
			e.printStackTrace();
		} 
        catch (SQLException e) 
        {
			e.printStackTrace();
		}
         
		// The same flag chooses the menu resource in onCreateOptionsMenu; when it is false, rows
		// get no click listener.
		if(ClsProdutoRepositorio.GetInstancia().GetHabilitarInformarQtd())
		{	
			/*Evento do Click no Item do Listaview produto*/
            lstProdutos.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, View v,int position, long id) 
				{
					
					LayoutInflater factory = LayoutInflater.from(ActProdutoBusca.this);
					// id is the row id reported by the adapter, used as the product key for Find.
					_produtoSelecionado = ClsProdutoRepositorio.GetInstancia().Find(id);
					
				    final View vw = factory.inflate(R.layout.produto_busca_informar_qtd, null);
					// The key listener clears the filter, refreshes the adapter and scrolls to the
					// row whose id matches the selected product; it returns false so the dialog
					// still handles the key itself.
					final ClsProdutoQtd prodView = new ClsProdutoQtd(vw,_produtoSelecionado,new DialogInterface.OnKeyListener() 
					{				
						public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
						{	
							txtFiltro.setText("");
							_adapterProdutos.notifyDataSetChanged();
							for(int i = 0; i < lstProdutos.getCount() ; i++)
							{
                 			   
								if(lstProdutos.getItemIdAtPosition(i) == _produtoSelecionado.GetId())
								{
									lstProdutos.setSelection(i);
									break;	
								}
							}	
							return false;
						}
					});
							
					// Kept so the Up/Down handlers, which receive only the clicked button, can
					// find the dialog's quantity fields.
					_vInformarQtdProduto = prodView.controle;
					
				}
			});
					
		}	
		
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(lstProdutos);
		
		// Called after every listener is attached, so the first load runs on a fully wired screen.
		CarregarProdutos();
		
	}
	
	/**
	 * Takes a single View parameter, the shape Android requires for a click handler named in a
	 * layout's onClick attribute.
	 */
	public void ShowCusto(View v)
	{
		// Any exception inside, for example from _produtoSelecionado still being null, is
		// swallowed and no dialog appears.
		try
		{
			// The pattern keeps two decimals and drops a leading zero: 12.5 prints as 12.50 and
			// 0.5 as .50.
			DecimalFormat dfCusto = new DecimalFormat("#.00");
			
			
	        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	         
	  	    dialog.setTitle(dfCusto.format(_produtoSelecionado.GetPrecoCusto()));							             
		    
		    dialog.setNegativeButton("   Ok   ", new DialogInterface.OnClickListener() 
		    {
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();					
				}
			});
		    
		    dialog.show();
		}
		catch (Exception e) 
		{
			
		}

		
	}
	
	/**
	 * Parses the dialog's quantity field and writes back one more, so 3 becomes 4. Empty or
	 * non-numeric text makes parseInt throw; the message is shown as a Toast and the field is left
	 * unchanged.
	 */
	public void UpQtdProduto(View v)
	{
		try 
		{
			final EditText edtQtdInformadaProduto = (EditText) _vInformarQtdProduto.findViewById(R.id.edtQtdInformadaProduto);  
            String valor = edtQtdInformadaProduto.getText().toString();             
            edtQtdInformadaProduto.setText(String.valueOf(Integer.parseInt(valor) + 1));	
                   
		} 
		catch (Exception e) 
		{
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
	
	
	/**
	 * Same as UpQtdProduto, but for the returned-quantity field.
	 */
	public void UpQtdDevolvido(View v)
	{
		try 
		{
			final EditText edtQtdDevolvido = (EditText) _vInformarQtdProduto.findViewById(R.id.edtQtdDevolvido);  
            String valor = edtQtdDevolvido.getText().toString();             
            edtQtdDevolvido.setText(String.valueOf(Integer.parseInt(valor) + 1));	
            
		}catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
	
	
	/**
	 * Subtracts one with no lower bound, so 0 becomes -1; a parse failure is shown as a Toast.
	 */
	public void DownQtdProduto(View v) 
	{	
		try 
		{
            final EditText edtQtdInformadaProduto = (EditText) _vInformarQtdProduto.findViewById(R.id.edtQtdInformadaProduto);
            String valor = edtQtdInformadaProduto.getText().toString();
            edtQtdInformadaProduto.setText(String.valueOf(Integer.parseInt(valor) - 1));
                   
		}catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
	}
	

	/**
	 * Decrement counterpart of UpQtdDevolvido, also unbounded below.
	 */
	public void DownQtdDevolvido(View v) 
	{	
		try 
		{
            final EditText edtQtdDevolvido = (EditText) _vInformarQtdProduto.findViewById(R.id.edtQtdDevolvido);  
            String valor = edtQtdDevolvido.getText().toString();             
            edtQtdDevolvido.setText(String.valueOf(Integer.parseInt(valor) - 1));
                   
		}catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
	}	
	

	
	/**
	 * Wraps the given list in a new adapter and counts it against the full repository size; 5
	 * filtered of 120 shows "Exibindo 5 de 120 produto(s)".
	 */
	public void AtualizarListaProdutos(List<ClsProduto> pProdutos)
	{
		_adapterProdutos = new ClsProdutoAdapter(pProdutos, ActProdutoBusca.this);				
		lstProdutos.setAdapter(_adapterProdutos);
		
		txtMensagemNumeroProdutos.setText("Exibindo " + pProdutos.size() + " de " + ClsProdutoRepositorio.GetInstancia().GetProdutos().size() + " produto(s)");
	}
	
	private void CarregarProdutos()
	{
		_pdCarregarProdutos = ProgressDialog.show(this, null, "Carregando produtos...", true, false);
		
		final Handler hdlCarregarProdutos = new Handler() { 
	        public void handleMessage(Message msg) 
	        {
	        	_pdCarregarProdutos.dismiss();
	        	if (msg.obj != null && msg.obj.getClass().equals(String.class)) 
            	{
            		Toast.makeText(ActProdutoBusca.this, (String)msg.obj, Toast.LENGTH_LONG).show();
            	}
            	else
            	{
    				// Shows every product, whatever text is in txtFiltro.
    				AtualizarListaProdutos(ClsProdutoRepositorio.GetInstancia().GetProdutos());	            		
            	}
	        }      					        
	    }; 
	    
	    Thread checkUpdate = new Thread() 
	    { 
	        public void run() 
	        {    				            			            		
            	try
            	{
            		// Only GetInstancia is called here, so any work done when the repository is
            		// first created happens off the UI thread, and a failure reaches the handler
            		// as error text.
            		ClsProdutoRepositorio.GetInstancia();
            		
            		hdlCarregarProdutos.sendEmptyMessage(0); 
            	}
            	catch(Exception e)
            	{
            		Message msg = new Message();
				    msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
				    hdlCarregarProdutos.sendMessage(msg);
            	}
	        } 
	    }; 
	    
	    checkUpdate.start();	      
	}
	
	/**
	 * Syncs the whole product list on a worker thread; on success it reloads through
	 * CarregarProdutos, which opens its own progress dialog after this one closes.
	 */
	public void Sincronizar() 
	{
		_pdSincronizarProdutos = ProgressDialog.show(this, null, "Sincronizando produtos...", true, false);
		
		final Handler hdlSincronizarProdutos = new Handler() 
		{ 
	        public void handleMessage(Message msg) 
	        { 
	        	_pdSincronizarProdutos.dismiss();			        	  
			        	
	        	if (msg.obj != null && msg.obj.getClass().equals(String.class)) 
            	{
            		Toast.makeText(ActProdutoBusca.this, (String)msg.obj, Toast.LENGTH_LONG).show();
            	}
            	else
            	{
            		CarregarProdutos();			            		
            	}
	        }      					        
	    }; 
	    
	    Thread checkUpdate = new Thread()
	    { 
	        public void run() 
	        {    				            			            		
            	try
            	{
            		ClsProdutoRepositorio.GetInstancia().Sincronizar();
            		
            		hdlSincronizarProdutos.sendEmptyMessage(0);
            	}
            	catch (PSQLException e)
            	{
            		Message msg = new Message();
            		// 08001 is the standard SQLSTATE for a client that could not establish a
            		// connection, so it gets a fixed message; other PostgreSQL errors pass on
            		// their own message.
            		if("08001".equals(e.getSQLState()))
            		{
            			msg.obj = "Não foi possível conectar ao banco de dados.";	
            		}
            		else
            		{
            			msg.obj = e.getMessage();	
            		}
            		
				    hdlSincronizarProdutos.sendMessage(msg);
            	}
            	catch(Exception e)
            	{
            		Message msg = new Message();
				    msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
				    hdlSincronizarProdutos.sendMessage(msg);
            	}
	        } 
	    }; 
	    
	    checkUpdate.start(); 
	}
	
	/**
	 * Single-product version of Sincronizar with the same error mapping; pProduto is final so the
	 * worker thread can capture it.
	 */
	public void Sincronizar(final ClsProduto pProduto) 
	{

	    _pdSincronizarProdutos = ProgressDialog.show(this, null, "Sincronizando produto...", true, false);
		
		final Handler hdlSincronizarProduto = new Handler() 
		{ 
	        public void handleMessage(Message msg) 
	        { 
	        	_pdSincronizarProdutos.dismiss();
			        	
	        	if (msg.obj != null && msg.obj.getClass().equals(String.class)) 
            	{
            		Toast.makeText(ActProdutoBusca.this, (String)msg.obj, Toast.LENGTH_LONG).show();
            	}
            	else
            	{
            		CarregarProdutos();			            		
            	}
	        }      					        
	    }; 
	    
	    Thread checkUpdate = new Thread()
	    { 
	        public void run() 
	        {    				            			            		
            	try
            	{
            		ClsProdutoRepositorio.GetInstancia().Sincronizar(pProduto);
            		
            		hdlSincronizarProduto.sendEmptyMessage(0);
            	}
            	catch (PSQLException e)
            	{
            		Message msg = new Message();
            		if("08001".equals(e.getSQLState()))
            		{
            			msg.obj = "Não foi possível conectar ao banco de dados.";	
            		}
            		else
            		{
            			msg.obj = e.getMessage();	
            		}
            		
				    hdlSincronizarProduto.sendMessage(msg);
            	}
            	catch(Exception e)
            	{
            		Message msg = new Message();
				    msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
				    hdlSincronizarProduto.sendMessage(msg);
            	}
	        } 
	    }; 
	    
	    checkUpdate.start();
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.add("Sincronizar produto");
	}

	/**
	 * The row's only context entry syncs that product.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu info id is the long-pressed row's adapter id, looked up as a product id the
		// same way as in the row click listener.
		Sincronizar(ClsProdutoRepositorio.GetInstancia().Find(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id));
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) 
	{

		// Runs each time the menu opens, so the title follows the flag that the ConfigBuscaProduto
		// case toggles. If reading the flag fails, the title is left as it was.
		MenuItem mItem = menu.findItem(R.menu.ConfigBuscaProduto);  
		try 
		{
			if (ClsBDPostgreSQL.GetInstancia().GetBuscaEqual()) 
			{
				mItem.setTitle("Qualquer Palavra");				
			} 
			else 
			{
				mItem.setTitle("Texto idêntico");				
			}
		} 
		catch (ClassNotFoundException e) 
		{
			
		} 
		catch (SQLException e) 
		{
			
		}
		
		return super.onMenuOpened(featureId, menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();	
		
		if(ClsProdutoRepositorio.GetInstancia().GetHabilitarInformarQtd())
		{
			inflater.inflate(R.menu.menu_produtos_negociacao,menu);
		}
		else
		{	
			inflater.inflate(R.menu.menu_produtos, menu);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retorno = true;
		
		if(item == null)
		{
			InserirItens();
		}
		else
		{
			switch (item.getItemId()) 
			{
			case R.menu.ConfigBuscaProduto:  						

				try 
				{
					// Flips the search-mode flag; an exception from GetInstancia leaves it
					// unchanged.
					ClsBDPostgreSQL.GetInstancia().SetBuscaEqual(!ClsBDPostgreSQL.GetInstancia().GetBuscaEqual());
				} 
				catch (ClassNotFoundException e) 
				{
					
				} 
				catch (SQLException e) 
				{
					
				}							
				break;				
			case R.menu.conexao:

				try 
				{
					Intent i = new Intent(this, ActConfigPostgreSQL.class);
						
					startActivity(i);
				} 
				catch (Exception ex) 
				{

				}
				break;
			case R.menu.sincronizar:
				Sincronizar();				
				break;
			case R.menu.InserirItens:
        		InserirItens();
				break;
			default:
				// Unknown items fall through to the default Activity handling, and its return
				// value is passed on.
				retorno = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retorno;
	}

    /**
     * Sets a RESULT_OK Intent and closes; a caller that used startActivityForResult receives it in
     * onActivityResult.
     */
    private void InserirItens()
	{
    	Intent intent = new Intent();
        intent.putExtra("ComingFrom", "Hello");
        setResult(Activity.RESULT_OK, intent);
        
        finish(); 
	}	    
}
