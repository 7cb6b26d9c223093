/*
 * Shows the user's messages in a ListView. init sets up the title and the adapter, shows a loading
 * dialog and asks MessageApi.messageList to report back to mHandler. mHandler closes the dialog on
 * success or on error. On success it passes the MessageBean to showMessages, which replaces the
 * shared list and refreshes the adapter.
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
import com.alvinia.adapter.MessageAdapter;
import com.alvinia.api.MessageApi;
import com.alvinia.bean.MessageBean;
import com.alvinia.util.Constants;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * @note 消息列表界面
 * 
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener{
	

	
	//列表listview
	private ListView lvMessage;
	
	//适配器
	private MessageAdapter messageAdapter;
	
	//当前Activity的对象
	private Context mContext;
	//加载对话框
	private LoadingDialog ld;
	//标题
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	
	//消息列表数据
	private List<MessageBean.MessageData> list = new ArrayList<MessageBean.MessageData>();
	
	//当前页数
	private int pageNo = 1;
	//每次加载数据数量
	private int pageSize = 1;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the health-promotion layout, so the list view is found under lv_health_promotion.
		setContentView(R.layout.activity_health_promotion);
		mContext = this;
		init();
	}
	
	@Override
	public void onClick(View v) {
		if(v == ibTitleLeft){
			finish();
		}
	}
	
	/**
	 * 功能：初始化控件
	 */
	private void init(){
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.user_message));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		lvMessage = (ListView) findViewById(R.id.lv_health_promotion);
		// The adapter starts empty; rows appear only after showMessages hands it the list.
		messageAdapter = new MessageAdapter(this);
		lvMessage.setAdapter(messageAdapter);
		ibTitleLeft.setOnClickListener(this);
		
		//获取消息列表
		startDialog();
		// The result comes back asynchronously as a Message to mHandler; the dialog stays up until
		// then.
		MessageApi.messageList(mContext, mHandler);
	}
	
	
    /**
     * Creates and shows a fresh LoadingDialog with the loading text and keeps it in ld for
     * closeDialog.
     */
    private void startDialog(){
        if(ld!=null)
            ld = null;
        if(ld == null){
            ld = new LoadingDialog(mContext); 
			ld.setDialogTextResource(R.string.loading);
			ld.show();	
        }
    }
    
    private void closeDialog(){
    	if(ld!=null){
			ld.dismiss(); 
			ld = null;
		}
    }
    
	/**
	 * Handles only the list-success and error codes; other codes are ignored.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case Constants.MSG_MESSAGE_LIST_SUCCESS:
	    		closeDialog();
				MessageBean messageBean = (MessageBean)msg.obj;
				showMessages(messageBean);
				break;
			case Constants.MSG_ERROR:
	    		// An error only closes the dialog: there is no toast, and any rows already shown
	    		// stay.
	    		closeDialog();
				break;
			}
		}
		
	};
	
	//赋值
	private void showMessages(MessageBean messageBean){
		// Needs at least one item. A null bean, null data or an empty list leaves the current rows
		// unchanged; for example, an empty reply keeps the earlier messages on screen.
		if(messageBean != null && messageBean.data != null && messageBean.data.size() >= 1) {
			if(list != null) {
				list.clear();
			}
			list.addAll(messageBean.data);
			// The same list object is handed over on every refresh, and notifyDataSetChanged
			// redraws the rows from it.
			messageAdapter.setList(list);
			messageAdapter.notifyDataSetChanged();
		}
	}
	
}
