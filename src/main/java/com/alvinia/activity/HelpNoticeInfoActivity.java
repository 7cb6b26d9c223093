/*
 * Shows one help request and its reply, chosen by the integer intent extra "id". init binds the
 * title, question and reply views, shows a loading dialog and asks HistoryHelpApi.getHelpInfo for
 * that id as a string. The handler closes the dialog on success or error. On success, showHelpInfo
 * fills the question fields and, when a reply exists, the reply fields.
 */
package com.alvinia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.api.HistoryHelpApi;
import com.alvinia.bean.HelpInfoBean;
import com.alvinia.util.Constants;
import com.alvinia.widget.LoadingDialog;

/**
 * 求救通知
 */
public class HelpNoticeInfoActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	private Context mContext;
 	private TextView tvNoticeTitle;
 	private TextView tvAskNoticeContent;
 	private TextView tvHelpRemark;
 	private TextView tvAnswerNoticeContent;
 	private LoadingDialog ld;
 	private int id;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_notice_info);
		
		// A missing extra yields -1, which is still sent as "-1".
		id = getIntent().getIntExtra("id", -1);

		mContext = this;
		init();

	}
	

	/**
	 * Both handled codes close the loading dialog first so it never outlives the request.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_HELP_INFO_SUCCESS:
				closeDialog();
				HelpInfoBean bean = (HelpInfoBean) msg.obj;
				showHelpInfo(bean);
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
		tvTitle.setText(getResources().getString(R.string.text_history));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);

 		tvNoticeTitle = (TextView) findViewById(R.id.tv_notice_title);
		tvAskNoticeContent = (TextView) findViewById(R.id.tv_ask_notice_content);
		tvAnswerNoticeContent = (TextView) findViewById(R.id.tv_answer_notice_content);
		tvHelpRemark = (TextView) findViewById(R.id.tv_help_remark);
		ibTitleLeft.setOnClickListener(this);
		
        startDialog();
		// The id field is already set in onCreate before init runs, so the request uses the passed
		// value.
		HistoryHelpApi.getHelpInfo(mContext, mHandler, String.valueOf(id));
	}

	/**
	 * Null title or content strings are shown as empty text. With no reply object, the reply views
	 * keep their layout defaults. A null bean or null data leaves every view untouched.
	 */
	private void showHelpInfo(HelpInfoBean bean) {
        if(bean!=null && bean.data != null){
        	HelpInfoBean.HelpInfoData data = bean.data;
        	
        	tvNoticeTitle.setText(data.title!=null?data.title:"");
        	tvAskNoticeContent.setText(data.content!=null?data.content:"");
        	
    		HelpInfoBean.HelpInfoReply  reply  = data.reply;
        	if(reply!=null){
	    		tvHelpRemark.setText(reply.remark!=null?reply.remark:"");
	    		tvAnswerNoticeContent.setText(reply.content!=null?reply.content:"");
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
