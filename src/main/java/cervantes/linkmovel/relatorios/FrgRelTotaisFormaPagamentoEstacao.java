/*
 * Builds one tab per station active in a date range, each listing that station's payment-method
 * totals. A worker thread started in onCreateView first loads the stations and then, only when
 * some exist, loads payment-method rows for the same range. It then attaches each row to the
 * station whose id matches its cash-register station id. One message with code 0, 1 or 2 goes to
 * the handler, which either builds the pager or shows a message. estacaoList and
 * formaPagamentoTotalList are shared between the thread, the handler and the inner adapter.
 */
package cervantes.linkmovel.relatorios;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cervantes.linkmovel.R;
import cervantes.linkmovel.padroes.BaseFragments;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.List;

public class FrgRelTotaisFormaPagamentoEstacao extends BaseFragments {
	
	PagerAdapter mAdapter;
	ViewPager mPager;
	PageIndicator mIndicator;
	TextView txtNadaEncontrado;
	ProgressBar pgLoad;
	List<ClsEstacao> estacaoList;
	List<ClsFormaPagamento> formaPagamentoTotalList;
	FiltroData filtroData;

	@Override
	protected String getTitle() {
		return "Relatório";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.simple_tabs, container,
				false);

		getSherlockActivity().setTitle(getTitle());
		
		// The filter comes from the hosting activity's intent and supplies both query bounds.
		filtroData = (FiltroData) getSherlockActivity()
				.getIntent().getSerializableExtra(EXTRA_FILTRO_DATA);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		// The indicator is cast to TitlePageIndicator, which takes its titles from the adapter
		// through TitleProvider.
		mIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		pgLoad = (ProgressBar) view.findViewById(R.id.pgLoad);
		txtNadaEncontrado = (TextView) view.findViewById(R.id.txtMsgNadaEncontrado);
		
		Thread consulta = new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				
				msg.obj = "RESULTADO";
				
				try{
					estacaoList = new ClsEstacao()
					.BuscarEstacaoPeriodo(
							filtroData.getDataFormatada("dd/MM/yyyy HH:mm:ss",
									FiltroData.EnumTipoData.Inicial),
							filtroData.getDataFormatada("dd/MM/yyyy HH:mm:ss",
									FiltroData.EnumTipoData.Final));
					
					// With no stations, the second query is skipped, the list field is not
					// assigned here, and the null check below reports code 1.
					if(estacaoList.size() > 0){
						formaPagamentoTotalList = new ClsFormaPagamento()
						.BuscarFormaPagamentoPorEstacao(
								filtroData.getDataFormatada("dd/MM/yyyy HH:mm:ss",
										FiltroData.EnumTipoData.Inicial),
								filtroData.getDataFormatada("dd/MM/yyyy HH:mm:ss",
										FiltroData.EnumTipoData.Final));
					}
					
					if(formaPagamentoTotalList != null) {
						if(formaPagamentoTotalList.size() > 0){
							// Each row is compared with every station, so a row whose id matches
							// no station is dropped. A row matching several stations is added to
							// each of them.
							for(ClsFormaPagamento f : formaPagamentoTotalList){
								for(ClsEstacao e : estacaoList) {
									if(e.getIdEstacao() == f.getIdCaixaEstacao()){
										e.getFormaPagamentoList().add(f);
									}
								}
							}
							
							msg.what = 0;
						} else {
							msg.what = 1;
						}
					} else {
						msg.what = 1;
					}
				} catch(Exception e){
					e.printStackTrace();
					msg.what = 2;
				}
				
				handler.sendMessage(msg);
			}
		};
		
		consulta.start();
		
		return view;
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.obj.equals("RESULTADO")) {
				pgLoad.setVisibility(View.GONE);
				
				if(msg.what == 0) {
					// The child fragment manager is used because the pages are fragments nested
					// inside this fragment.
					FragmentManager fragmentManager = getChildFragmentManager();
			        mAdapter = new PagerAdapter(fragmentManager, estacaoList);
			        
			        mPager.setAdapter(mAdapter);
			        // The indicator must be linked after the pager has its adapter so it can read
			        // the page count and titles.
			        mIndicator.setViewPager(mPager);
				} else if(msg.what == 1) {
					txtNadaEncontrado.setText("Nenhuma informação encontrada para o período informado.");
					txtNadaEncontrado.setVisibility(View.VISIBLE);
				} else if(msg.what == 2) {
					txtNadaEncontrado.setText("Não foi possível realizar a consulta.");
					txtNadaEncontrado.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * Page titles come from the outer estacaoList. That list must keep the same size and order as
	 * the fragments built in the constructor.
	 */
	class PagerAdapter extends FragmentPagerAdapter implements TitleProvider{
		
		private List<Fragment> fragments = new ArrayList<Fragment>();
		
		/**
		 * Creates one FrgFormaPagamentoEstacao page per station, in list order, so page positions
		 * line up with station indexes.
		 */
		public PagerAdapter(FragmentManager fm, List<ClsEstacao> estacaoList) {
			super(fm);
			
			for(ClsEstacao e : estacaoList){
				fragments.add(FrgFormaPagamentoEstacao.newInstance(e));
			}
		}

		@Override
		public Fragment getItem(int position) {	
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return estacaoList.get(position).getNomeEstacao();
		}

		@Override
		public String getTitle(int position) {
			return estacaoList.get(position).getNomeEstacao();
		}
	}
}
