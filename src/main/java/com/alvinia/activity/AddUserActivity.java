/*
 * Collects a user number, a relationship and a family phone number, and submits them with
 * AddUserApi.addUser when the title bar's save button is pressed. A loading dialog covers the
 * request, and the reply comes back as a Message on mHandler, which closes the dialog and shows
 * the server's message. On status 1 it sets the static Constants.ADD_USER_SUCCESS flag and
 * finishes; FamilyListActivity reads that flag in onResume to reload its list. An error message
 * clears the flag instead.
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
import com.alvinia.api.AddUserApi;
import com.alvinia.bean.ResponeBase;
import com.alvinia.util.Constants;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

/*
 * 
 * 添加用户
 * 
 */
public class AddUserActivity extends BaseActivity implements View.OnClickListener{

	private Button ibTitleRight;
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	private EditText et_user_idcard;
	private EditText et_user_relation_ship;
	private EditText et_user_phone;
	
	private LoadingDialog ld;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user);
		
		mContext = this;
		
		init();
	}
	
	
	/**
	 * The Handler is created on the main thread while the activity is constructed, so
	 * handleMessage runs on the UI thread and may touch views and dialogs directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_ADD_USER_SUCCESS:
				//添加用户返回
				closeDialog();
				Object reply = msg.obj;
				if(reply!=null){
					ResponeBase bean = (ResponeBase) reply;
					if(bean!=null){
						if(bean.message!=null){
							ToastUtils.showToastMessage(mContext, bean.message, 0);
						}
						
						// Only status 1 counts as success. Any other status keeps the screen open
						// so the user can correct the input after reading the message.
						if(bean.status==1){
							Constants.ADD_USER_SUCCESS=true;
							finish();
						}
					}
				}
				break;
			case Constants.MSG_ERROR:
				closeDialog();
				Constants.ADD_USER_SUCCESS=false;
				ToastUtils.showToastMessage(mContext, "添加失败！", 0);
				break;

			default:
				break;
			}
		}
	};
	
	
	
	/**
	 * findViewById
	 */
	private void init() {
		// titlebar
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("添加用户");
		ibTitleRight = (Button) findViewById(R.id.btn_title_right);
		ibTitleRight.setVisibility(View.VISIBLE);
		
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		ibTitleRight.setText("保 存");
		
		//用户编号
		et_user_idcard = (EditText) findViewById(R.id.et_user_idcard);
		//关系
		et_user_relation_ship = (EditText) findViewById(R.id.et_user_relation_ship);
		//亲情号
		et_user_phone = (EditText) findViewById(R.id.et_user_phone);
		
		ibTitleLeft.setOnClickListener(this);
		ibTitleRight.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		if(v==ibTitleLeft){
			finish();
		}else if(v==ibTitleRight){
			// 添加用户
			startDialog();
			// The three fields are sent as typed, empty strings included. The dialog started just
			// above stays open until mHandler closes it.
			AddUserApi.addUser(mContext, mHandler,et_user_idcard.getText().toString(), et_user_relation_ship.getText().toString(), et_user_phone.getText().toString());
		}
	}

	
	private void startDialog(){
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
	 * Nulls ld after dismissing it, so a repeat call does nothing.
	 */
	private void closeDialog(){
		if(ld!=null){
			ld.dismiss();
			ld=null;
		}
	}
	

}
