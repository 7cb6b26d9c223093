/*
 * Shows and edits up to three family phone numbers for the device whose id arrives in the
 * "deviceId" intent extra. init binds the views, then at once starts a loading dialog and asks
 * DeviceListApi.numberList for the current numbers. The MSG_NUMBER_SUCCESS reply fills the three
 * fields through showNumber. Pressing save sends all three field texts with
 * DeviceListApi.numberSave; the MSG_NUMBER_SAVE_SUCCESS reply shows the server message and
 * finishes on status 1. Both requests share the single ld dialog, which each reply closes.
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
import com.alvinia.api.DeviceListApi;
import com.alvinia.bean.AddUserPhoneBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.util.Constants;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

/*
 * 
 * 设置亲情号
 * 
 */
public class AddUserPhoneActivity extends BaseActivity implements View.OnClickListener{

	private Button ibTitleRight;
	private ImageButton ibTitleLeft;
	private TextView tvTitle;
	
	private LoadingDialog ld;
	private Context mContext;

	//亲情号输入框
	private EditText etUserPhoneFirst;
	private EditText etUserPhoneSecond;
	private EditText etUserPhoneThird;

	private String deviceId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user_phone);
		
		mContext = this;
		// Read once here and reused by both the load and save requests. It is null if the starting
		// Intent carried no such extra.
		deviceId  = getIntent().getStringExtra("deviceId");

		init();
	}
	
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_NUMBER_SUCCESS:
				closeDialog();
				// A null obj is tolerated here because showNumber returns early on null.
				AddUserPhoneBean body = (AddUserPhoneBean) msg.obj;
				
				
				showNumber(body);
				
				break;
			case Constants.MSG_NUMBER_SAVE_SUCCESS:
				closeDialog();
				Object reply = msg.obj;
				if(reply!=null){
					ResponeBase bean = (ResponeBase) reply;
					if(bean!=null){
						if(bean.message!=null){
							ToastUtils.showToastMessage(mContext, bean.message, 0);
						}
						
						if(bean.status==1){
							finish();
						}
					}
				}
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
		tvTitle.setText("添加亲情号");
		ibTitleRight = (Button) findViewById(R.id.btn_title_right);
		ibTitleRight.setVisibility(View.VISIBLE);
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		ibTitleRight.setText("保 存");
		
		etUserPhoneFirst = (EditText) findViewById(R.id.et_user_phone_first);
		etUserPhoneSecond = (EditText) findViewById(R.id.et_user_phone_second);
		etUserPhoneThird = (EditText) findViewById(R.id.et_user_phone_third);
		
		ibTitleLeft.setOnClickListener(this);
		ibTitleRight.setOnClickListener(this);

		
		// Loading starts as soon as the views are bound, so the fields stay blank until the reply
		// fills them.
		startDialog();
		DeviceListApi.numberList(mContext, mHandler,deviceId);
	}
	
	
	@Override
	public void onClick(View v) {
		if(v==ibTitleLeft){
			finish();
		}else if(v==ibTitleRight){
			// 亲情号
			startDialog();
			DeviceListApi.numberSave(mContext, mHandler,deviceId, etUserPhoneFirst.getText().toString(), etUserPhoneSecond.getText().toString(), etUserPhoneThird.getText().toString());
			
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
	
	private void closeDialog(){
		if(ld!=null){
			ld.dismiss();
			ld=null;
		}
	}
	
	
	/**
	 * A missing body or data leaves the fields as they are. A null mobile value becomes an empty
	 * string, so setText never receives null.
	 */
	private void showNumber(AddUserPhoneBean body){
		if(body==null||body.data==null){
			return;
		}
		
		
		etUserPhoneFirst.setText(body.data.mobile1!=null?body.data.mobile1:"");
		etUserPhoneSecond.setText(body.data.mobile2!=null?body.data.mobile2:"");
		etUserPhoneThird.setText(body.data.mobile3!=null?body.data.mobile3:"");
		
	}

}
