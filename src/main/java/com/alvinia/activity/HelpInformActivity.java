/*
 * Form for sending a new help request with a title and content. The right title button runs
 * sendHelp, which checks both fields in order and only then shows a loading dialog and calls
 * HistoryHelpApi.getSendHelp with mHandler. On the success message the server's message, if any,
 * is shown as a toast, and the screen closes only when the response status is 1. An error message
 * just closes the dialog, leaving the form filled in.
 */
package com.alvinia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.api.HistoryHelpApi;
import com.alvinia.bean.ResponeBase;
import com.alvinia.util.Constants;
import com.alvinia.util.StringUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

/**
 * 发求救通知
 */
public class HelpInformActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton ibTitleLeft;
	/**
	 * A text Button rather than an ImageButton, so it is labelled with text in init.
	 */
	private Button ibTitleRight;
	private TextView tvTitle;
	private Context mContext;
	private EditText etTitle;
	private EditText etContent;
	private LoadingDialog ld;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_inform);

		mContext = this;
		init();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_SEND_HELP_SUCCESS:
				closeDialog();
				ResponeBase bean = (ResponeBase) msg.obj;
				// Shows any server message whether or not the request succeeded; a status other
				// than 1 keeps the form open so the user can retry.
				if (bean != null) {
					if (bean.message != null) {
						ToastUtils.showToastMessage(mContext, bean.message, 0);
					}	
					if(bean.status == 1){
						finish();
					}
				}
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
		}else if(v == ibTitleRight){
			// Field values are passed as typed, without trimming.
			sendHelp(etTitle.getText().toString(), etContent.getText().toString());
		}
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		ibTitleRight = (Button) findViewById(R.id.btn_title_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(
				R.string.text_send_for_help));
		ibTitleRight.setVisibility(View.VISIBLE);
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		ibTitleRight.setText("确 定");  
		etTitle = (EditText) findViewById(R.id.et_title); 
		etContent =  (EditText) findViewById(R.id.et_content); 
		ibTitleLeft.setOnClickListener(this);
		ibTitleRight.setOnClickListener(this);
	}
	
	/**
	 * Checks the title before the content, so when both are empty only the title prompt is shown
	 * and no request is made.
	 */
	private  void sendHelp(String title , String content){	
		if(StringUtil.isNullString(title)){
			ToastUtils.showToastMessage(mContext, "请输入您的疑惑...", 0);
		}else if(StringUtil.isNullString(content)){
			ToastUtils.showToastMessage(mContext, "把您的来龙去脉说清楚...", 0);
		}else{
			startDialog();
			HistoryHelpApi.getSendHelp(mContext, mHandler, title, content);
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
