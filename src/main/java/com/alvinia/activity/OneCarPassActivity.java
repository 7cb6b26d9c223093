/*
 * Shows the one-card account screen. OneCardPassApi.getAccount reports to mHandler, which fills
 * the card number, city and balance TextViews from the returned bean. The trading-record ListView
 * is filled from a fixed local list built by data(). Tapping the trading-record row opens
 * HealthWebViewActivity with a URL built from the stored user_key. The back key restores the card
 * view through setFirst while isFirst is false, and otherwise takes the default path.
 */
package com.alvinia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.adapter.TradingRecordAdapter;
import com.alvinia.api.OneCardPassApi;
import com.alvinia.bean.OneCardPassBean;
import com.alvinia.bean.TradingRecordBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @note 一卡通Activity
 * 
 */
public class OneCarPassActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Path segment placed after the base address, with the stored user_key appended after it.
	 */
	private static final String Url = "health/api/card/bill/api_key/";
	
	//标题
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	//交易记录
	private RelativeLayout relativeTradingRecord;
	//交易记录对应的listview
	private ListView lvTradingRecord;
	//交易记录适配器
	private TradingRecordAdapter tradingRecordAdapter;
	
	//公交信息
	private LinearLayout linearBusCarInfo;
	
	/**
	 * Read by onKeyDown: while it is true, back falls through to the default handling; when it is
	 * false, back first restores the card view.
	 */
	private boolean isFirst = true;
	
	private Context mContext;
	
	//公交信息
	private TextView tvBusCardNumber;
	private TextView tvCity;
	private TextView tvBalance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, so it acts on the window before the layout is inflated.
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_one_car_pass);
		mContext = this;
		init();
	}
	
	/**
	 * 功能：初始化控件
	 */
	private void init(){
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("一卡通");
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		relativeTradingRecord = (RelativeLayout) findViewById(R.id.relative_trading_record);
		linearBusCarInfo = (LinearLayout) findViewById(R.id.linear_bus_car_info);
		lvTradingRecord = (ListView) findViewById(R.id.lv_trading_record);
		
		//公交信息
		tvBusCardNumber = (TextView) findViewById(R.id.tv_bus_card_number);
		tvCity = (TextView) findViewById(R.id.tv_city);
		tvBalance = (TextView) findViewById(R.id.tv_balance);
		
		//交易记录加载
		tradingRecordAdapter = new TradingRecordAdapter(this);
		// The list is set before the adapter is attached; it comes from data(), not from the
		// server.
		tradingRecordAdapter.setList(data());
		lvTradingRecord.setAdapter(tradingRecordAdapter);
		
		ibTitleLeft.setOnClickListener(this);
		// Only the back button and the trading-record row get click listeners.
		relativeTradingRecord.setOnClickListener(this);
		
		//获取一卡通相关数据
		OneCardPassApi.getAccount(mContext, mHandler);
	}

	@Override
	public void onClick(View v) {
		if(v == ibTitleLeft){
			finish();
		}else if(v == relativeTradingRecord){
			//交易记录
	        Intent mIntent = new Intent(mContext, HealthWebViewActivity.class);
	        // The URL is the base address, then Url, then the user_key read from the "api_key"
	        // preferences; for example, a key "k1" ends the URL with "api_key/k1".
	        mIntent.putExtra("url", "https://www.health-app.example/" + Url + new PreferensesUtil(mContext, "api_key").getString("user_key"));
	        mIntent.putExtra("title", "交易记录");
	        // Started directly through mContext, without the c_window transition the login screen
	        // uses.
	        mContext.startActivity(mIntent);	
		}
	}
	
	/**
	 * Only MSG_ACCOUNT_SUCCESS is handled; any other code, errors included, leaves the three
	 * fields as they are.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case Constants.MSG_ACCOUNT_SUCCESS:
				OneCardPassBean oneCardPassBean = (OneCardPassBean)msg.obj;
				if(oneCardPassBean != null && oneCardPassBean.data != null) {
					// Each null field is shown as an empty string rather than skipped, so it
					// clears any earlier text.
					tvBusCardNumber.setText(oneCardPassBean.data.card_no != null ? oneCardPassBean.data.card_no : "");
					// The city TextView receives the bean's status field.
					tvCity.setText(oneCardPassBean.data.status != null ? oneCardPassBean.data.status : "");
					tvBalance.setText(oneCardPassBean.data.amount != null ? oneCardPassBean.data.amount : "");
				}
				break;
			}
		}
		
	};
	
	/**
	 * Puts the screen back into card-info mode: sets isFirst, resets the title, hides the record
	 * list and shows the card info.
	 */
	private void setFirst(){
		isFirst = true;
		tvTitle.setText("一卡通");
		lvTradingRecord.setVisibility(View.GONE);
		linearBusCarInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * @note 交易记录列表虚拟数据
	 */
	private List<TradingRecordBean> data(){
		List<TradingRecordBean> list = new ArrayList<TradingRecordBean>();
		TradingRecordBean tradingRecordBean1 = new TradingRecordBean();
		tradingRecordBean1.time = "2015.03.13 09:12";
		tradingRecordBean1.cost = "5.75元";
		list.add(tradingRecordBean1);
		
		TradingRecordBean tradingRecordBean2 = new TradingRecordBean();
		tradingRecordBean2.time = "2015.03.13 19:25";
		tradingRecordBean2.cost = "5.36元";
		list.add(tradingRecordBean2);
		
		TradingRecordBean tradingRecordBean3 = new TradingRecordBean();
		tradingRecordBean3.time = "2015.03.18 02:42";
		tradingRecordBean3.cost = "1.35元";
		list.add(tradingRecordBean3);
		
		TradingRecordBean tradingRecordBean4 = new TradingRecordBean();
		tradingRecordBean4.time = "2015.04.13 06:34";
		tradingRecordBean4.cost = "5.48元";
		list.add(tradingRecordBean4);
		
		TradingRecordBean tradingRecordBean5 = new TradingRecordBean();
		tradingRecordBean5.time = "2015.04.16 12:12";
		tradingRecordBean5.cost = "2.72元";
		list.add(tradingRecordBean5);
		
		TradingRecordBean tradingRecordBean6 = new TradingRecordBean();
		tradingRecordBean6.time = "2015.04.23 13:52";
		tradingRecordBean6.cost = "5.35元";
		list.add(tradingRecordBean6);
		
		TradingRecordBean tradingRecordBean7 = new TradingRecordBean();
		tradingRecordBean7.time = "2015.04.27 09:22";
		tradingRecordBean7.cost = "6.75元";
		list.add(tradingRecordBean7);
		
		return list;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key-down event is intercepted, and only when isFirst is false; then setFirst
        // runs and the event is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
        	if(!isFirst){
                setFirst();
                return true;
        	}
        }
        // Any other key, or back while isFirst is true, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }
	
}
