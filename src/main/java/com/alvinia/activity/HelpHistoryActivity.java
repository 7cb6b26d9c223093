/*
 * Lists the user's past help requests and opens a form for new ones. init builds the title bar,
 * with a visible add button on the right, and attaches the adapter. The request to
 * HistoryHelpApi.getHelpList is made in onResume, not onCreate, so the list reloads each time the
 * screen comes back into view, for example after a new request is sent from HelpInformActivity.
 * The handler closes the loading dialog and, on success, showHistoryHelp replaces the list
 * contents.
 */
package com.alvinia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.adapter.HelpHistoryAdapter;
import com.alvinia.api.HistoryHelpApi;
import com.alvinia.bean.HistoryHelpBean;
import com.alvinia.util.Constants;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 求救通知
 */
public class HelpHistoryActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton ibTitleLeft;
	private ImageButton ibTitleRight;
	private TextView tvTitle;
	private ListView lvHelpNotice;
	private Context mContext;
	private HelpHistoryAdapter noticeAdapter;
	private LoadingDialog ld;

	/**
	 * Shared with the adapter; its contents are replaced, not appended, on each successful load.
	 */
	private List<HistoryHelpBean.HistoryHelpData> data = new ArrayList<HistoryHelpBean.HistoryHelpData>();
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_notice);

		mContext = this;
		init();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_HELP_LIST_SUCCESS:
				closeDialog();
				HistoryHelpBean bean = (HistoryHelpBean) msg.obj;
				showHistoryHelp(bean);
				break;
			case Constants.MSG_ERROR:
				closeDialog();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Stays null for the back button, so only the add button leads to startActivity.
		Intent mIntent = null;
		if (v == ibTitleLeft) {
			finish();
		}else if(v == ibTitleRight){
			mIntent = new Intent(this, HelpInformActivity.class);
		}
		
		if (mIntent != null) {
			startActivity(mIntent);
		}
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		ibTitleRight = (ImageButton) findViewById(R.id.ib_title_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.text_history));
		ibTitleRight.setVisibility(View.VISIBLE);
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		ibTitleRight.setBackgroundResource(R.drawable.btn_add);
		
		lvHelpNotice = (ListView) findViewById(R.id.lv_help_notice);
		noticeAdapter = new HelpHistoryAdapter(HelpHistoryActivity.this);
		lvHelpNotice.setAdapter(noticeAdapter);

		ibTitleLeft.setOnClickListener(this);
		ibTitleRight.setOnClickListener(this);
	}

	/**
	 * Runs on first display and again after returning from another screen, showing a dialog each
	 * time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		startDialog();
		HistoryHelpApi.getHelpList(mContext, mHandler);
	}

	/**
	 * An empty or missing response keeps the previous list rather than clearing it. A response
	 * with entries clears the old ones first, so repeated resumes do not duplicate rows.
	 */
	private void showHistoryHelp(HistoryHelpBean bean) {
		if (bean != null && bean.data != null) {
			if (bean.data.size() >= 1) {
				// The field is initialised at declaration, so this check always passes.
				if(data != null){
					data.clear();
				}
				data.addAll(bean.data);
				noticeAdapter.setList(data);
				noticeAdapter.notifyDataSetChanged();	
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
