/*
 * Shows the sales whose negotiation has no transmitted id and lets the user pick them by tapping
 * rows or a select-all box. After a yes/no confirmation it transmits the picked sales on a worker
 * thread. The worker reports back only through hdlTransmitir, and its what codes drive the UI: 0
 * updates the progress text, 1 or 2 closes the progress and shows the result, and 3 reloads the
 * list. A long press opens the sale in ActNegociacao instead.
 */
package cervantes.linkmovel.transmissao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import cervantes.linkmovel.R;
import cervantes.linkmovel.venda.ActNegociacao;
import cervantes.linkmovel.venda.ClsNegociacaoFull;

import java.util.ArrayList;

/**
 * Lists the sales not yet transmitted and sends the selected ones on a background thread,
 * reporting progress and results through hdlTransmitir.
 */
public class ActTransmissao extends Activity {

	private ListView _list;
	
	private ProgressDialog _pdTransmitir = null;	
	/**
	 * Created on the thread that builds the activity, so worker messages can safely reach dialogs
	 * and the list here. Only a message whose obj is a String is acted on; anything else just
	 * closes the progress dialog.
	 */
	private Handler hdlTransmitir = new Handler() {
	    public void handleMessage(Message msg) {
	    	if(msg != null && msg.obj != null && msg.obj.getClass().equals(String.class)) {
	    		if(msg.what == 0) {
		    		_pdTransmitir.setMessage((String)msg.obj);
	    		} else if(msg.what == 3) {
	    			// atualizar
	    			try {
	    				// Re-queries rather than reusing the old items, so sales that now have a
	    				// transmitted id drop out, and the new items start unselected.
	    				_list.setAdapter(new TransmissaoListAdapter(ActTransmissao.this, ClsTransmissaoVenda.GetsNaoTransmitidas()));
	    				_list.invalidateViews();
	    			} catch(Exception ex) {
	    				ex.printStackTrace();
	    			}
	    		} else {
	    			// Any what other than 0 and 3 is a final result: 2 means every sale succeeded
	    			// and gets the ok icon, anything else gets the alert icon.
	    			_pdTransmitir.dismiss();
	    			AlertDialog.Builder builder = new AlertDialog.Builder(ActTransmissao.this);
	    			builder.setMessage((String)msg.obj)
	    				.setPositiveButton("Ok", null)
	    				.setTitle("Atenção")
	    				.setCancelable(false);
	    			
    				if(msg.what == 2) {
    					builder.setIcon(R.drawable.ic_ok);
    				} else {
    					builder.setIcon(R.drawable.ic_alert);
    				}
	    			
			    	AlertDialog alert = builder.create();
			    	alert.show();
	    		}
	    	} else {
	    		_pdTransmitir.dismiss();
	    	}
	    }
	};	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caixa_saida);
        
		_list = (ListView) findViewById(R.id.lstCaixaSaida);
		_list.setLongClickable(true);
		_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					Intent it = new Intent(ActTransmissao.this, ActNegociacao.class);
					// The adapter item at the pressed position carries the local negotiation id
					// that the editor is opened with.
					it.putExtra("id_negociacao_local", ((ClsTransmissaoVenda)_list.getAdapter().getItem(arg2)).idNegociacaoLocal);
					startActivity(it);
				} catch(Exception ex) {
					Toast.makeText(ActTransmissao.this, ex.getMessage(), Toast.LENGTH_LONG).show();
				}
				
				// Returning true consumes the long press, so the row's click listener does not
				// also toggle its selection.
				return true;
			}
		});
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				((ClsTransmissaoVenda)_list.getAdapter().getItem(arg2)).selecionado = !((ClsTransmissaoVenda)_list.getAdapter().getItem(arg2)).selecionado;
				// Redraws the rows so each checkbox shows the toggled flag.
				_list.invalidateViews();
			}		
		});
		
		try {
			_list.setAdapter(new TransmissaoListAdapter(ActTransmissao.this, ClsTransmissaoVenda.GetsNaoTransmitidas()));
		} catch(Exception ex) {
			ex.printStackTrace();
			// An empty list, so select-all and transmit still find an adapter.
			_list.setAdapter(new TransmissaoListAdapter(ActTransmissao.this, new ArrayList<ClsTransmissaoVenda>()));
			Toast.makeText(ActTransmissao.this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		final CheckBox chkTodos = (CheckBox) findViewById(R.id.chkCaixaSaidaTodos);
		Button btnTransmitir = (Button) findViewById(R.id.btnCaixaSaidaTransmitir);
		
		chkTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    // Acts only on the items of the current adapter; rows loaded later by a refresh
			    // start unselected whatever this box shows.
			    for(ClsTransmissaoVenda tv : ((TransmissaoListAdapter)_list.getAdapter()).itens) {
			    	tv.selecionado = isChecked;
			    }
			    
			    _list.invalidateViews();
			  }
			});
		
		btnTransmitir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActTransmissao.this);
		    	builder.setMessage("Transmitir vendas selecionadas?")
		    	       .setCancelable(false)
		    	       .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   // Indeterminate and cancelable; the handler dismisses it when the
		    	        	   // final message arrives.
		    	        	   _pdTransmitir = ProgressDialog.show(ActTransmissao.this, 
		    		    	    		"Transmitindo", 
		    		    	    		"Iniciando transmissão...", 
		    		    	    		true, 
		    		    	    		true);
		    		    	
		    		            Thread checkUpdate = new Thread () {
		    		                public void run () {
		    		                	// Reset on each run so failures from an earlier
		    		                	// transmission are not reported again.
		    		                	_erro = "";
		    		                	
		    		                	for(ClsTransmissaoVenda tv : ((TransmissaoListAdapter)_list.getAdapter()).itens) {
			    				    		if(tv.selecionado) {
			    				    			try {
			    				    				// what stays 0, so the handler shows this text in
			    				    				// the progress dialog.
			    				    				Message msg = new Message();
			    				    				msg.obj = "Transmitindo\n" + tv.GetNomeFantasia();
			    				    				hdlTransmitir.sendMessage(msg);
			        		    					ClsNegociacaoFull neg = ClsNegociacaoFull.Get(tv.idNegociacaoLocal, 0, 0);
			        		    					neg.Transmitir(ActTransmissao.this);
			    				    			} catch(Exception ex) {
			    				    				if(_erro.length() > 0) {
			    				    					_erro += "\n";
			    				    				}
			    				    				_erro += tv.GetNomeFantasia() + " não transmitido.";
			    				    			}
			    				    		}
			    				    }
		    		                	
		    		                // what 1 reports failures with the alert icon; it changes to 2
		    		                // only when no sale failed.
		    		                Message msg = new Message();
		    		                msg.what = 1;
		    		                
		    		                if(_erro.length() > 0) {
		    		                	msg.obj = _erro;
		    		                } else {
			    		                msg.what = 2;
			    		                msg.obj = "Todas as vendas transmitidas com sucesso.";
		    		                }
		    		                
		    		                hdlTransmitir.sendMessage(msg);
		    		                
		    		                Message msg1 = new Message();
		    		                msg1.what = 3;
		    		                // The handler ignores messages without a String obj, so this
		    		                // placeholder is what makes the refresh run. It is sent after
		    		                // the result, so the alert appears before the list reloads.
		    		                msg1.obj = "...";
		    		                hdlTransmitir.sendMessage(msg1);
		    		                }
		    		          };
		    		          checkUpdate.start();
		    		        }
		    	       })
		    	       .setNegativeButton("Não", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
				
				}
			});
    }
    
    /**
     * Error text built by the worker thread and read after its loop; empty means every selected
     * sale went through.
     */
    private String _erro;
}
