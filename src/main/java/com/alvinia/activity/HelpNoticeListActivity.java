/*
 * Shows the user's past SOS records in a list. init sets the title bar, attaches the adapter,
 * shows a loading dialog and requests the records through HistorySosApi.getSosList with mHandler
 * as the callback. On the success message the handler closes the dialog and showHistorySos appends
 * the returned records to the shared list before refreshing the adapter. The request is made once,
 * in onCreate.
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
import com.alvinia.adapter.HelpNoticeAdapter;
import com.alvinia.api.HistorySosApi;
import com.alvinia.bean.HistorySosBean;
import com.alvinia.util.Constants;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 求救通知
 */
public class HelpNoticeListActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	private ListView lvHelpNotice;
	private Context mContext;
	private HelpNoticeAdapter adapter;
	/**
	 * Shared with the adapter through setList; records are appended, not replaced.
	 */
	private List<HistorySosBean.HistorySosData> data = new ArrayList<HistorySosBean.HistorySosData>();
	private LoadingDialog ld;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_history);

		mContext = this;
		init();
	}

	/**
	 * Only the list success code is handled; it is the one path that closes the loading dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_SOS_LIST_SUCCESS:
				closeDialog();
				HistorySosBean bean = (HistorySosBean) msg.obj;
				showHistorySos(bean);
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
		tvTitle.setText(getResources().getString(
				R.string.text_record_for_help));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		
		lvHelpNotice = (ListView) findViewById(R.id.lv_help_notice);
		adapter = new HelpNoticeAdapter(mContext);
		lvHelpNotice.setAdapter(adapter);
		ibTitleLeft.setOnClickListener(this);

		startDialog();
		HistorySosApi.getSosList(mContext, mHandler);
	} 
 
	/**
	 * A null bean, null data or an empty list leaves the list as it was.
	 */
	private void showHistorySos(HistorySosBean bean) {
	    if(bean!=null && bean.data != null){
			if (bean.data.size() >= 1) {
				data.addAll(bean.data);
				adapter.setList(data);
				adapter.notifyDataSetChanged();	
			}
	   } 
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
	 * Dismisses and clears the reference, so a second call does nothing.
	 */
	private void closeDialog() {
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}

}
