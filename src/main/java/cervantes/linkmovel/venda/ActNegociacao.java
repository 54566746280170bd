/*
 * Runs a sale-negotiation screen that edits one ClsNegociacaoFull held in _negociacao, either
 * loaded from the "id_negociacao_local" extra or created empty. A two-page ViewPager shows a
 * products page and a general-data page. MyPagerAdapter.ResetBindings copies values between
 * _negociacao and the views in either direction, and _auxEditTotal keeps the total field's watcher
 * from recomputing the discount while the adapter itself writes the total. Product and client
 * choices come back through onActivityResult from the product search (request 1) and the client
 * search (request 2). Saving can first ask for a seller password, then saves, and either transmits
 * on a worker thread or offers a new sale. Printing and transmission report back through
 * hdlTransmitir, which closes the shared progress dialog.
 */
package cervantes.linkmovel.venda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cervantes.linkmovel.R;
import cervantes.linkmovel.cadastros.ActClienteBusca;
import cervantes.linkmovel.cadastros.ActProdutoBusca;
import cervantes.linkmovel.cadastros.ClsCliente;
import cervantes.linkmovel.cadastros.ClsClienteRepositorio;
import cervantes.linkmovel.cadastros.ClsProduto;
import cervantes.linkmovel.cadastros.ClsProdutoRepositorio;
import cervantes.linkmovel.cadastros.ClsTabelaPrecoItem;
import cervantes.linkmovel.cadastros.ClsUsuario;
import cervantes.linkmovel.cadastros.ClsUsuarioAdapter;
import cervantes.linkmovel.cadastros.ClsUsuarioRepositorio;
import cervantes.linkmovel.padroes.ClsBDPostgreSQL;
import cervantes.linkmovel.padroes.MyOnItemSelectedListener;

import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("ShowToast")
public class ActNegociacao extends Activity{
	/**
	 * Pager adapter; its ResetBindings is the single routine that syncs the views with
	 * _negociacao.
	 */
	public MyPagerAdapter _adapter;
	
	/**
	 * Static, so one value is shared by every instance of this activity; ShowCusto reads its cost
	 * price.
	 */
	public static ClsProduto produto;
	
	Intent itInserProdutos;
		
	/**
	 * The negotiation being edited; onCreate guarantees it is non-null once it returns.
	 */
	private ClsNegociacaoFull _negociacao;
	/**
	 * True while ResetBindings is running; the edtTotal watcher then skips deriving a discount
	 * from text the code wrote itself.
	 */
	private boolean _auxEditTotal = false;
	/**
	 * Created only when pager position 0 is first instantiated, so it is null before the products
	 * page exists.
	 */
	private ClsNegociacaoItemVendidoAdapter _adapterItemVendido;
	/**
	 * Static holder of the quantity editors that the Up/Down methods below read and write.
	 */
	public static  View vInformarQtdProduto;
	/**
	 * Shared by Transmitir and printing; hdlTransmitir dismisses it.
	 */
	private ProgressDialog _pdTransmitir;
	
	/**
	 * Id passed to showDialog by the date button and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;
		
	private DatePickerDialog.OnDateSetListener _dtpAlterarData;

	/**
	 * Returns the screen to a blank sale: ids, discount, entry value and note number go to zero,
	 * the date to now, the condition to "A Vista" and the payment form to promissory note, client
	 * and seller are cleared, and the views are refreshed. Used by the "Nova Venda" choices and
	 * after a successful transmission.
	 */
	private void Reset()
	{
		// onActivityResult rebuilds the items from every product whose repository quantity is
		// above zero, so clearing them keeps the next product search from re-adding this sale's
		// items.
		ClsProdutoRepositorio.GetInstancia().LimparQtds();
		_negociacao.SetIdLocal(0);
		_negociacao.SetIdTransmitida(0);
		_negociacao.SetCliente(null);
		_negociacao.SetDescontoPercentual(new BigDecimal(0));
		_negociacao.SetCodigoNegociacaoTransmitida(0);
		_negociacao.SetData(new Date());
		_negociacao.SetValorEntrada(new BigDecimal(0));
		_negociacao.SetIdTransmitida(0);
		_adapterItemVendido.ResetItens();
		_negociacao.obs = "";
		_negociacao.condicaoPagamento = "A Vista";
		_negociacao.setFormaPagamento(ClsNegociacaoParcela.EnumFormaPagamento.Nota_Promissoria);
		_negociacao.nroNtImpressa = 0;
		_negociacao.SetUsuario(null);
		// True copies the reset object into the views, overwriting the old text.
		_adapter.ResetBindings(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.negociacao);
        ViewPager myPager = (ViewPager) findViewById(R.negociacao.pager);
		_adapter = new MyPagerAdapter();
		myPager.setAdapter(_adapter);
		TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(myPager);
		
		// Without extras, or if loading throws, _negociacao stays null and a new one is created
		// below; a load failure is only printed.
		Bundle extras = getIntent().getExtras();
		
		if(extras != null){
			try {
				_negociacao = ClsNegociacaoFull.Get(extras.getLong("id_negociacao_local"),0,0);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(_negociacao == null)
			_negociacao = new ClsNegociacaoFull();
		
		EditText edtTotal = (EditText)findViewById(R.id.edtTotal);
		// Lets the seller type a final total and turns it into a discount percentage on the
		// negotiation.
		edtTotal.addTextChangedListener(new TextWatcher()
		{
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) 
		    {
		    	// Passing false first pulls observation and entry value from the views into the
		    	// object; inside a running ResetBindings this nested call does nothing.
		    	_adapter.ResetBindings(false);
		    	if(_negociacao != null && !_auxEditTotal)
		    	{
		    		try
		    		{
		    			final EditText edtTotal = (EditText)findViewById(R.id.edtTotal);
		    			// Accepts a comma or a dot as decimal separator; text that is not a number
		    			// throws, is swallowed, and the previous discount stays.
		    			BigDecimal valorTela = BigDecimal.valueOf(Double.parseDouble(edtTotal.getText().toString().replace(',', '.')));
		    			BigDecimal cem = new BigDecimal(100);
		    			BigDecimal difVendaInfo = _negociacao.GetValorTotalBruto().subtract(valorTela);
		    			BigDecimal difVendaInfoXCem = difVendaInfo.multiply(cem);
		    			// Discount = (gross − typed) × 100 / gross at 4 decimals, half-up; gross
		    			// 200 and typed 150 give 50×100/200 = 25.0000, typed 250 gives -25.0000. A
		    			// zero gross makes divide throw, so the discount stays unchanged.
		    			BigDecimal desc = difVendaInfoXCem.divide(_negociacao.GetValorTotalBruto(), 4,RoundingMode.HALF_UP);
		    			_negociacao.SetDescontoPercentual(desc);
		    		}	
		    		catch(Exception ex){}
		    	}
		    }   
		});	      
		
		_dtpAlterarData = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based like GregorianCalendar's, so they pass straight
				// through.
				GregorianCalendar c = new GregorianCalendar(year, monthOfYear, dayOfMonth);
				_negociacao.SetData(c.getTime());
				_adapter.ResetBindings(true);
			}
		};
		
		// Runs before the pages are inflated; their views are either null-checked in ResetBindings
		// or make it throw, and that exception is caught there.
		_adapter.ResetBindings(true);

	}
	
	
	
	/**
	 * Shows the static product's cost price as the dialog title with pattern "#.00", so 12.5
	 * becomes "12.50" and 0.5 becomes ".50"; any failure, including a null produto, is swallowed
	 * and no dialog appears.
	 */
	public void ShowCusto(View v)
	{
		try {	
			DecimalFormat dfCusto = new DecimalFormat("#.00");
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			
			dialog.setTitle(dfCusto.format(ActNegociacao.produto.GetPrecoCusto()));			
			
			dialog.setNegativeButton("   Ok   ",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
		    });
			
			dialog.show();	
			
		} catch (Exception e1) {		
		}
	}
	
	/**
	 * Adds one to the sold-quantity editor; empty or non-integer text shows the exception message
	 * as a toast instead.
	 */
	public void UpQtdProduto(View v)
	{
		try{
			EditText edtQtdInformadaProduto = (EditText)vInformarQtdProduto.findViewById(R.id.edtQtdInformadaProduto);
			String valor = edtQtdInformadaProduto.getText().toString();			
			edtQtdInformadaProduto.setText(String.valueOf(Integer.parseInt(valor) + 1));
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * No lower bound is applied, so 0 becomes -1.
	 */
	public void DownQtdProduto(View v)
	{
		try{
			EditText edtQtdInformadaProduto = (EditText)vInformarQtdProduto.findViewById(R.id.edtQtdInformadaProduto);
			String valor = edtQtdInformadaProduto.getText().toString();			
			edtQtdInformadaProduto.setText(String.valueOf(Integer.parseInt(valor) - 1));
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same stepping as the sold quantity, applied to the returned-quantity editor.
	 */
	public void UpQtdDevolvido(View v)
	{
		try{
			EditText edtQtdDevolvido = (EditText)vInformarQtdProduto.findViewById(R.id.edtQtdDevolvido);
			String valor = edtQtdDevolvido.getText().toString();			
			edtQtdDevolvido.setText(String.valueOf(Integer.parseInt(valor) + 1));
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void DownQtdDevolvido(View v)
	{
		try{
			EditText edtQtdDevolvido = (EditText)vInformarQtdProduto.findViewById(R.id.edtQtdDevolvido);
			String valor = edtQtdDevolvido.getText().toString();			
			edtQtdDevolvido.setText(String.valueOf(Integer.parseInt(valor) - 1));
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Enables quantity entry in the repository, then opens product search with request code 1,
	 * which onActivityResult handles.
	 */
	public void InserirProdutos(View v)
	{
		try{
			ClsProdutoRepositorio.GetInstancia().SetHabilitarInformarQtd(true);
			itInserProdutos = new Intent(this, ActProdutoBusca.class);
	    	itInserProdutos.putExtra("ComingFrom","Acticity 1");
			startActivityForResult(itInserProdutos,1);
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// resultCode is not checked; only the presence of a result Intent decides whether anything
		// changes.
		switch(requestCode) 
		{
			case (1) : 
			{
				if (data != null) 
				{ 
					// Items are rebuilt from scratch from the repository quantities, so a product
					// whose quantities are now zero drops out of the sale.
					_negociacao.GetItensVendidos().clear();
					
					for (ClsProduto produto : ClsProdutoRepositorio.GetInstancia().GetProdutos()) 
					{
						// compareTo == 1 means strictly above zero, so a product with 0 sold but 2
						// returned is still added, with id 0, its sale price, its descontoAplicado
						// and its returned quantity.
						if(produto.GetQtdInformada().compareTo(new BigDecimal(0)) == 1
						|| produto.GetQtdDevolvido().compareTo(new BigDecimal(0)) == 1)
							_negociacao.AddItemVendido(new ClsNegociacaoItemVendido(0, _negociacao, produto, produto.GetQtdInformada(), produto.GetPrecoVenda(), new BigDecimal(0), produto.descontoAplicado, produto.GetQtdDevolvido()));
					}
					_adapter.ResetBindings(true); 
				}
				break;
			}
			case (2) : 
			{
				if(data != null)
				{
					// Looks up the client by the long extra "BuscaCliente", default 0; an unknown
					// id shows a toast and leaves the current client.
					ClsCliente cliente = ClsClienteRepositorio.GetInstancia().Find(data.getLongExtra("BuscaCliente", 0));
					if(cliente != null)
					{
						_negociacao.SetCliente(cliente);
						// Only when ClsTabelaPrecoItem.hasTabela is set are the listed items reset
						// after a client change.
						if(ClsTabelaPrecoItem.hasTabela)
							_adapterItemVendido.ResetItens();						
						_adapter.ResetBindings(true);
					}
					else
					{
						Toast.makeText(this, "Cliente não encontrado.",Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	} 
	
	/**
	 * Replaces the edited object without touching the views; call ResetBindings(true) afterwards
	 * to show it.
	 */
	public void SetNegociacao(ClsNegociacaoFull pNegociacao)
	{
		_negociacao = pNegociacao;
	}	

	@SuppressLint("HandlerLeak")
	private Handler hdlTransmitir = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null || msg.obj == null || !msg.obj.getClass().equals(String.class))
				_pdTransmitir.dismiss();
			else if (msg.what == 0)
				_pdTransmitir.setMessage((String) msg.obj);
			else if (msg.what == -1)
			{
				_pdTransmitir.dismiss();
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
				dialog.setIcon(R.drawable.ic_alert);
				dialog.setTitle((String)msg.obj);
				dialog.setPositiveButton("OK", null);
				dialog.show();
			}
			else {
				_pdTransmitir.dismiss();
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
				dialog.setIcon(R.drawable.ok_48);
				dialog.setTitle((String)msg.obj);
				dialog.setPositiveButton("OK", msg.what == 8 ? null : new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Reset();
					}
				});
				dialog.show();
			}
		}
	};
	
	/**
	 * Pulls view values into the object first. With confirmaUsuario set it asks for seller and
	 * password: a match stores the seller and saves, a mismatch closes the dialog and calls Salvar
	 * again to re-prompt; otherwise it saves directly.
	 */
	public void Salvar(final View v)	
	{		
		if(_negociacao!=null)
		{
			_adapter.ResetBindings(false);
			
			try
			{
				if(ClsBDPostgreSQL.GetInstancia().confirmaUsuario)
				{
					final LayoutInflater factory = LayoutInflater.from(ActNegociacao.this); 
					final View vw = factory.inflate(R.layout.vendedor_senha,null);
				    final Spinner spn = (Spinner)vw.findViewById(R.id.spnVendedor);
				    final EditText edtSenha = (EditText)vw.findViewById(R.id.edtVendedorSenha); 
				    spn.setAdapter(new ClsUsuarioAdapter(ActNegociacao.this));
				    
				    if(ClsUsuarioRepositorio.GetInstancia().lastUser != null)
				    {
				    	// p becomes the index, in GetUsuarios order, of the user whose id matches
				    	// lastUser, used to preselect that user.
				    	int p = 0;
				    	for(ClsUsuario u : ClsUsuarioRepositorio.GetInstancia().GetUsuarios())
				    	{
				    		if(u.GetId()==ClsUsuarioRepositorio.GetInstancia().lastUser.GetId())
				    			break;
				    		p++;
				    	}
				    	spn.setSelection(p);
				    }
				    
				    // Stores every selection in the repository so the next prompt opens on the
				    // same seller.
				    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							ClsUsuarioRepositorio.GetInstancia().lastUser = (ClsUsuario)spn.getSelectedItem();							
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							ClsUsuarioRepositorio.GetInstancia().lastUser = null;
						}
					});

				    
				    AlertDialog.Builder form = new AlertDialog.Builder(vw.getContext());
				    form.setView(vw);
				    form.setTitle("Vendedor");
				    form.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ClsUsuario user = (ClsUsuario)spn.getSelectedItem();						
							String strPass = edtSenha.getText().toString();
							// Plain string equality against the seller's stored password.
							if(strPass.equals(user.GetSenha()))
							{	
								_negociacao.SetUsuario(user);
								Salva();
							}
							else
							{
								dialog.cancel();
								Salvar(v);	
							}
						}
				    });
				    form.setNegativeButton("Cancelar", null);
				    form.show();
				}
				else
				{		
					Salva();
				}
			}
			catch (Exception e) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
				dialog.setMessage(e.getMessage());
				dialog.setIcon(R.drawable.alert_dialog_icon);
				dialog.show();
			}		
			
		}
	}
	
	/**
	 * Persists the negotiation; with transmissaoAutomatica set it transmits at once, else offers a
	 * new sale, closing, or continued editing. A save exception is shown in a dialog and nothing
	 * else happens.
	 */
	private void Salva()
	{
		try {
			
			_negociacao.Save();
			
			if(ClsBDPostgreSQL.GetInstancia().transmissaoAutomatica)
			{
				Transmitir();
			}				
			else
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
				dialog.setMessage("Negociação salva.");
				dialog.setIcon(R.drawable.ok_48);

				dialog.setPositiveButton("Nova Venda", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Reset();
					}
				});

				dialog.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Reset();
                        // Besides Reset, closing zeroes descontoAplicado on every repository
                        // product so those discounts are not carried into a later sale.
                        for(ClsProduto p : ClsProdutoRepositorio.GetInstancia().GetProdutos())
                       		p.descontoAplicado = new BigDecimal(0);                        
						
							finish();
					}
				});
				dialog.setNeutralButton("Continuar Editando", null);						
				dialog.show();
			}
			
		}catch (Exception e) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
			dialog.setMessage(e.getMessage());
			dialog.setTitle("Atenção");
			dialog.show();
		}
	}																	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_negociacao, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
			case R.menu.negociacao_deletar:
			{
				// An unsaved negotiation (local id 0) has nothing to delete, so the item is
				// consumed silently.
				if(_negociacao.GetIdLocal() == 0)
					return true;
				
				try {
					
					_negociacao.Delete();
					AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
					dialog.setMessage("Negociação Deletada.");	

					dialog.setPositiveButton("Nova Venda", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Reset();
						}
					});

					dialog.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Closing after delete clears the item adapter and product discounts
							// but, unlike "Nova Venda", does not call Reset.
							_adapterItemVendido.ResetItens();
							 for(ClsProduto p : ClsProdutoRepositorio.GetInstancia().GetProdutos())
		                        	p.descontoAplicado = new BigDecimal(0);
							finish();
						}
					});
					dialog.show();
					
				} catch (Exception ex) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
					dialog.setMessage(ex.getMessage());
					dialog.setTitle("Atenção");
					dialog.show();
					return false;
				}
			}
			break;
			
			case R.menu.negociacao_imprimir: 
			{
				// Printing is blocked only when the sale has neither a local id nor a seller.
				if(_negociacao.GetIdLocal()==0 && _negociacao.GetUsuario()==null)
				{
					AlertDialog.Builder b = new AlertDialog.Builder(ActNegociacao.this);
					b.setTitle("Atenção");
					b.setMessage("Salve a venda primeiro.");
					b.setPositiveButton("Ok", null);
					AlertDialog alert = b.create();
		            alert.show();
		            return false;
				}
				
				try
				{
					// A note number is fetched from GetNextNroNota only when none is set yet; if
					// that throws, the field starts empty.
					if(_negociacao.nroNtImpressa <=0)
						_negociacao.nroNtImpressa = ClsNegociacaoFull.GetNextNroNota();
				}
				catch(Exception ex){
				}
				
				AlertDialog.Builder buildPrint = new AlertDialog.Builder(ActNegociacao.this);
				final EditText edt = new EditText(this);
				edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				if(_negociacao.nroNtImpressa > 0)
					edt.setText(String.valueOf(_negociacao.nroNtImpressa));
				// Each edit stores the typed number; text that does not parse leaves the previous
				// number.
				edt.addTextChangedListener(new TextWatcher()
				{
				    @Override
				    public void onTextChanged(CharSequence s, int start, int before, int count) {
				    }

				    @Override
				    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				    }

				    @Override
				    public void afterTextChanged(Editable s) 
				    {
				    	try{
				    		_negociacao.nroNtImpressa = Long.parseLong(edt.getText().toString());
				    	}
				    	catch(Exception ex){}
				    }   
				});	
				buildPrint.setView(edt);
				buildPrint.setTitle("Imprimir?");
				buildPrint.setMessage("Nro da nota:");
				buildPrint.setCancelable(false);
				buildPrint.setPositiveButton("Sim",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The print runs on a worker thread behind a progress dialog;
								// layoutPrintNt 2 and 1 choose the two print routines, any other
								// value throws and is reported as "Não enviado." with the message.
								_pdTransmitir = ProgressDialog.show(ActNegociacao.this,
										"", "Enviando para impressora", true);
								Thread imprimeNF = new Thread() {
									@Override
									public void run() {
										String erro = "";
										try {
											if(ClsBDPostgreSQL.GetInstancia().layoutPrintNt == 2)
												_negociacao.ImprimeNotaJosias();
											else if(ClsBDPostgreSQL.GetInstancia().layoutPrintNt == 1)
												_negociacao.ImprimeNotaZetty();
											else
												throw new Exception("Nenhum layout de impressão definido.");
										} 
										catch (Exception e) {
											if (erro.length() > 0)
												erro += "\n";
											erro += "Não enviado.\n" + e.getMessage();
										}
										// Failure goes out as -1 with the error text; success is
										// changed to 8 so the handler shows ok without resetting
										// the sale.
										Message msg = new Message();
										msg.what = -1;
										if (erro.length() > 0) {
											msg.obj = erro;
											hdlTransmitir.sendMessage(msg);
										} else {
											msg.what = 8;
											msg.obj = "Enviado para impressora com sucesso.";
											hdlTransmitir.sendMessage(msg);
										}
									}
								};
								imprimeNF.start();
							}
						});
				buildPrint.setNegativeButton("Não",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = buildPrint.create();
				alert.show();
			}
		}
		return true;
	}
	
	/**
	 * Shows a cancelable progress dialog and transmits on a worker thread. An empty sale and any
	 * exception are sent as what 0, so the message replaces the progress text and the dialog stays
	 * open; success sends 1 with senhaAtendimento read after the transmission, so OK starts a new
	 * sale.
	 */
	private void Transmitir() 
	{
		_pdTransmitir = ProgressDialog.show(ActNegociacao.this,
				"Transmitindo", "Iniciando transmissão...", true, true);
		Thread checkUpdate = new Thread() {
			@Override
			public void run() {
				try {
					if (_negociacao.GetItensVendidos().size() < 1) {
						Message msg = new Message();
						msg.obj = "Negociação sem itens.";
						msg.what = 0;
						hdlTransmitir.sendMessage(msg);
					} 
					else {
						_negociacao.Transmitir(ActNegociacao.this);
						Message msg = new Message();
						msg.obj = "Sucesso! Ticket: " + _negociacao.senhaAtendimento; 
						msg.what = 1;
						hdlTransmitir.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = new Message();
					// getMessage can be null, in which case toString supplies the exception class
					// name.
					msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
					msg.what = 0;
					hdlTransmitir.sendMessage(msg);
				}
			}
		};
		checkUpdate.start();
	}
	

	/**
	 * After confirmation, clears the item adapter and closes without saving.
	 */
	public void Cancelar(View v)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(ActNegociacao.this);
		dialog.setIcon(R.drawable.alert_dialog_icon);
		dialog.setTitle("Cancelar negociação?");
		dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_adapterItemVendido.ResetItens();
				finish();
			}
		});
		dialog.setNegativeButton("Não", null);
		dialog.show();
	}
	
	/**
	 * Builds the date picker starting from the negotiation date; with showDialog the framework
	 * creates a dialog once per id and reuses it on later calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
		
			case DATE_DIALOG_ID:
			{
				try{
					
					GregorianCalendar c= new GregorianCalendar();
					c.setTime(_negociacao.GetData());
					
					int ano = c.get(GregorianCalendar.YEAR);
					int mes = c.get(GregorianCalendar.MONTH);
					int dia = c.get(GregorianCalendar.DAY_OF_MONTH);
					
					return new DatePickerDialog(ActNegociacao.this, _dtpAlterarData, ano, mes, dia);
	
				}catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		return null;
	}

	/**
	 * Page 0 lists the sold products and page 1 holds client, date, payment, entry value and
	 * observation; each layout is inflated and wired only once, guarded by the jah flags, and a
	 * later call for the same position returns a null view.
	 */
	public class MyPagerAdapter extends PagerAdapter implements TitleProvider {
		private final String[] titles = { "Produtos", "Negociação"};

		private ImageButton _imgBuscarCliente;
		private Button _btnData;
		private ListView _lstProdutos;
		private TextView _txtMensagemNumeroProdutos;

		private Boolean jahNegociacaoGeral = false;
		private Boolean jahNegociacaoProdutos = false;

		@Override
		public int getCount() {
			return this.titles.length;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View view = null;

			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (position) {
			case 1: {
				if (!jahNegociacaoGeral) {
					jahNegociacaoGeral = true;
					view = inflater.inflate(R.layout.negociacao_geral, null);
					((ViewPager) collection).addView(view, 0);

					Spinner spnFrPg = (Spinner) view.findViewById(R.id.spnFormaPg);
					// One listener class serves both payment spinners, told apart by its boolean
					// argument.
					spnFrPg.setOnItemSelectedListener(new MyOnItemSelectedListener(_negociacao, true));
					
					Spinner spnOpcPg = (Spinner) view.findViewById(R.id.spnOpcaoPg);
					spnOpcPg.setOnItemSelectedListener(new MyOnItemSelectedListener(_negociacao, false));
													
					// Looked up through the activity after addView has put the page into the
					// hierarchy.
					final EditText txtObs = (EditText) findViewById(R.negociacao.txtObs);
					txtObs.addTextChangedListener(new TextWatcher()
					{
					    @Override
					    public void onTextChanged(CharSequence s, int start, int before, int count) {
					    }

					    @Override
					    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					    }

					    @Override
					    public void afterTextChanged(Editable s) 
					    {
					    	if (_negociacao != null) 
					    		_negociacao.obs = txtObs.getText().toString();	
					    }   
					});	
					
					_btnData = (Button) findViewById(R.negociacao.btnData);
					_btnData.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showDialog(DATE_DIALOG_ID);
						}
					});
					_imgBuscarCliente = (ImageButton) findViewById(R.negociacao.imgBuscarCliente);
					_imgBuscarCliente.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {		
								
								Intent it = new Intent(ActNegociacao.this, ActClienteBusca.class);
						        it.putExtra("BuscaCliente", "Acticity 1");
						        startActivityForResult(it,2);				
								
							} catch (Exception e) {
								Toast.makeText(ActNegociacao.this, e.getMessage(),Toast.LENGTH_LONG).show();
							}
						}
					});
					ResetBindings(true);
				}
				break;
			}
			case 0: {
				if (!jahNegociacaoProdutos) {
					jahNegociacaoProdutos = true;
					view = inflater.inflate(R.layout.negociacao_produtos, null);
					((ViewPager) collection).addView(view, 0);
					// The item adapter reads from _negociacao and is refreshed with Update on
					// every ResetBindings.
					_adapterItemVendido = new ClsNegociacaoItemVendidoAdapter(_negociacao, ActNegociacao.this); 					    				
					_adapterItemVendido.Update();
					_lstProdutos = (ListView) findViewById(R.negociacao.lstProdutos);
					_lstProdutos.setAdapter(_adapterItemVendido);
					_txtMensagemNumeroProdutos = (TextView) findViewById(R.negociacao.txtMensagemNumeroProdutos);
					ResetBindings(true);
				}
				break;
			}
			}
			// Runs for every position, so the binding refresh also happens on calls that inflate
			// nothing.
			ResetBindings(true);
			return view;
		}

		/**
		 * With true, copies the object into the views: total, observation, entry value, payment
		 * condition and form, client name. With false, copies observation and entry value back
		 * into the object. Both then refresh the product count, date button and adapters. Setting
		 * edtTotal fires its watcher, which calls back here; _auxEditTotal turns that nested call
		 * into a no-op and stops the watcher from deriving a discount.
		 */
		public void ResetBindings(Boolean pUpdateInstanceToViews) {
			try {
				if (!_auxEditTotal) {
					_auxEditTotal = true;
					EditText txtObs = (EditText) findViewById(R.negociacao.txtObs);
					EditText edtTotal = (EditText) findViewById(R.id.edtTotal);
					EditText txtValorEntrada = (EditText) findViewById(R.negociacao.txtValorEntrada);
					Spinner sFrPg = (Spinner) findViewById(R.id.spnFormaPg);
					Spinner sOpcPg = (Spinner) findViewById(R.id.spnOpcaoPg);
					
					EditText txtNomeCliente = (EditText) findViewById(R.negociacao.txtNomeCliente);

					if (_negociacao == null) {
						edtTotal.setText("0.00");
					} 
					else if (pUpdateInstanceToViews) {
						edtTotal.setText(String.valueOf(_negociacao.GetValorTotalVenda()));
						if (txtObs != null)
							txtObs.setText(_negociacao.obs);
							
						if (txtValorEntrada != null)
							txtValorEntrada.setText(String.valueOf(_negociacao.GetValorEntrada()));
						
						// seleciona a condição de pagamento da negociação
						if (sOpcPg != null) {
							// Picks the first entry equal to condicaoPagamento, ignoring case;
							// with no match the selection stays as it was.
							for(int i = 0; i< sOpcPg.getCount();i++){
								if(sOpcPg.getItemAtPosition(i)!= null){
									if(((String) sOpcPg.getItemAtPosition(i)).equalsIgnoreCase(_negociacao.condicaoPagamento)){
										sOpcPg.setSelection(i);
										break;
									}
								}
							}							
						}
						
						if (txtNomeCliente != null) {
							if(_negociacao.GetCliente() != null){
								txtNomeCliente.setText(_negociacao.GetCliente().GetNome());
							}else 
								txtNomeCliente.setText("");								
						}

						if (sFrPg != null) {
							// Indices 0, 1 and 2 assume the spinner lists promissory note, boleto
							// and others in that order; any other form leaves the selection
							// unchanged.
							if(_negociacao.getFormaPagamento() == ClsNegociacaoParcela.EnumFormaPagamento.Nota_Promissoria)
								sFrPg.setSelection(0);
							else if(_negociacao.getFormaPagamento() == ClsNegociacaoParcela.EnumFormaPagamento.Boleto)
								sFrPg.setSelection(1);
							else if(_negociacao.getFormaPagamento() == ClsNegociacaoParcela.EnumFormaPagamento.Outros)
								sFrPg.setSelection(2);
						}
					} 
					else if (_negociacao != null && !pUpdateInstanceToViews) {
						if (txtObs != null)	
							_negociacao.obs = String.valueOf(txtObs.getText());
						
						// Empty text leaves the entry value as is; a comma is accepted as the
						// decimal separator.
						if (txtValorEntrada != null && txtValorEntrada.getText().length()>0)
							_negociacao.SetValorEntrada(BigDecimal.valueOf(Double.parseDouble(txtValorEntrada.getText().toString().replace(',', '.'))));
					}
					if (_txtMensagemNumeroProdutos != null) {

						String mensagem = "Nenhum produto vendido";

						// Three items give "3 produtos"; an empty list keeps "Nenhum produto
						// vendido".
						if (_negociacao != null && _negociacao.GetItensVendidos().size() > 0)
							mensagem = String.valueOf(_negociacao.GetItensVendidos().size())+ " produtos";

						_txtMensagemNumeroProdutos.setText(mensagem);
					}						

					if (_btnData != null) {
						if (_negociacao != null) {
							// Two-digit day and month followed by the four-digit year, separated
							// by slashes.
							SimpleDateFormat format = new SimpleDateFormat(
									"dd/MM/yyyy");
							_btnData.setText(format.format(_negociacao.GetData()));
						}
						else
							_btnData.setText("");
					}
					_adapter.notifyDataSetChanged();
					if (_adapterItemVendido != null) {
						_adapterItemVendido.Update();
						_adapterItemVendido.notifyDataSetChanged();
					}
					_auxEditTotal = false;
				}				
			} catch (Exception e) {
				// Lowered here too, or a failed parse above would turn every later call into a no-op.
				_auxEditTotal = false;
				e.printStackTrace();
			}
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page View itself as its key, so identity is the match.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public String getTitle(int position) {
			return this.titles[position];
		}
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Tem certeza que deseja sair?")
		       .setCancelable(false)
		       .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   finish();
		           }
		       }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();            
	}
}
