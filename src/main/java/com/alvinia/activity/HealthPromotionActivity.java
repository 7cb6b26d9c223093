/*
 * Shows a list of health promotion entries fetched from the server on screen creation. init builds
 * the title bar and list adapter, shows a loading dialog, then asks RemoteGuardApi.adviceIndex for
 * page 1 of 10 items, passing mHandler as the callback. The handler closes the dialog on success
 * or error, and on success hands the bean to showHealthPromotion, which appends its entries to the
 * shared data list and refreshes the adapter. Only one page is requested, since pageNo is never
 * changed.
 */
package com.alvinia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.adapter.HealthPromotionAdapter;
import com.alvinia.api.RemoteGuardApi;
import com.alvinia.bean.HealthPromotionBean;
import com.alvinia.util.Constants;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 健康宣教
 */
public class HealthPromotionActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	private ListView lvHealthPromotion;
	private Context mContext;
	private HealthPromotionAdapter healthPromotionAdapter;
	private LoadingDialog ld;

	/**
	 * Backing list handed to the adapter; results are appended, so it grows with each successful
	 * response.
	 */
	private List<HealthPromotionBean.HealthPromotionData> data = new ArrayList<HealthPromotionBean.HealthPromotionData>();
	/**
	 * Sent to the API as strings, so the first request is "1" and "10".
	 */
	private int pageNo = 1;
	private int pageSize = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_promotion);

		mContext = this;
		init();
	}

	/**
	 * Receives API results by message code; both branches close the loading dialog first so it
	 * never outlives the request.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_ADVICE_INDEX_SUCCESS:
				closeDialog();
				HealthPromotionBean bean = (HealthPromotionBean) msg.obj;
				showHealthPromotion(bean);
				break;
			case Constants.MSG_ERROR:
				closeDialog();
				break;
			}
		}
	};


	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			finish();
		}
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.health_promotion));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		lvHealthPromotion = (ListView) findViewById(R.id.lv_health_promotion); 
		healthPromotionAdapter = new HealthPromotionAdapter(HealthPromotionActivity.this); 
		lvHealthPromotion.setAdapter(healthPromotionAdapter); 		
		ibTitleLeft.setOnClickListener(this);
        
		startDialog();
        // The request starts only after the adapter is attached, so a quick response always finds
        // a list to fill.
        RemoteGuardApi.adviceIndex(mContext, mHandler, String.valueOf(pageNo), String.valueOf(pageSize));
	} 
 
	/**
	 * Always ends with a newly created, shown dialog whose reference is kept so closeDialog can
	 * dismiss it.
	 */
	private void startDialog() {
		if (ld != null) {
			ld = null;
		}
		if (ld == null) {
			ld = new LoadingDialog(mContext);
			ld.setDialogTextResource(R.string.loading);
			ld.show();
		}
	}

 
	/**
	 * Clearing the reference after dismissing makes a second call do nothing.
	 */
	private void closeDialog() {
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}

	/**
	 * A null bean, null data or an empty list leaves the current list on screen unchanged.
	 */
	private void showHealthPromotion(HealthPromotionBean bean) {
		if (bean != null && bean.data != null) {
			if (bean.data.size() >= 1) {
				data.addAll(bean.data);
				healthPromotionAdapter.setList(data);
				healthPromotionAdapter.notifyDataSetChanged();	
			}
		}
	}

}
