/*
 * Settings screen with four controls: a back button, a row that opens the password change screen,
 * a row that checks for a new version, and a message-push switch. The push flag is read from the
 * "api_key" preferences on create. Each tap on its row flips the flag in memory and redraws the
 * icon, and the flag is written back only in onDestroy. The version check shows a toast instead of
 * running while Constants.IS_DOWNING is set. Otherwise UpdateVersionApi replies through mHandler,
 * which either opens the download dialog or shows a toast.
 */
package com.alvinia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinia.R;
import com.alvinia.api.UpdateVersionApi;
import com.alvinia.bean.UpdateVersionBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.util.UpdateDialogUtil;

public class SetEquipmentActivity extends Activity implements View.OnClickListener {

	private ImageButton ibTitleLeft;
	private TextView tvTitle;

	private RelativeLayout relativeUpdatePassword;
	private RelativeLayout relativeCheckVersion;
	private RelativeLayout msgpushLayout;
	
	private ImageView ivIconTurn;
	private Context mContext;
	private PreferensesUtil pfu;

	/**
	 * The default of true holds only until onCreate reads the stored value, which uses the same
	 * default, so a first launch shows the switch as on.
	 */
	private boolean isMsgPush = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_set_equipment);
		mContext = this;
		pfu = new PreferensesUtil(mContext,"api_key");
		// Must run before init(), because init picks the switch icon from this flag.
		isMsgPush = pfu.getBoolean("isMsgPush", true);
		init();
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("设置");
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		
		ivIconTurn = (ImageView) findViewById(R.id.iv_icon_turn);
		if(isMsgPush){
			ivIconTurn.setImageResource(R.drawable.btn_turn_on);
		}else{
			ivIconTurn.setImageResource(R.drawable.btn_turn_off);
		}

		relativeUpdatePassword = (RelativeLayout) findViewById(R.id.relative_update_password);
		relativeCheckVersion = (RelativeLayout) findViewById(R.id.relative_check_version);
		msgpushLayout = (RelativeLayout) findViewById(R.id.msg_push_layout);

		ibTitleLeft.setOnClickListener(this);
		relativeUpdatePassword.setOnClickListener(this);
		relativeCheckVersion.setOnClickListener(this);
		msgpushLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the password row sets an Intent, so the shared startActivity call at the end fires
		// for that row alone.
		Intent mIntent = null;
		if (v == ibTitleLeft) {
			finish();
		} else if (v == relativeUpdatePassword) {
			mIntent = new Intent(this, UpdatePasswordActivity.class);
		} else if (v == relativeCheckVersion) {
			// While a download is marked as running, no second version request is sent; the user
			// gets a toast instead.
			if(!Constants.IS_DOWNING){
				UpdateVersionApi.getUpdateVersion(mContext, mHandler);
			}else{
				ToastUtils.showToastMessage(mContext,"正在下载中..",0);
			}
		}else if(v == msgpushLayout){
			// Flips the flag, then redraws the icon from its new value, so the icon always matches
			// the flag.
			if(isMsgPush){
				isMsgPush = false;
			}else{
				isMsgPush = true;
			}
			if(isMsgPush){
				ivIconTurn.setImageResource(R.drawable.btn_turn_on);
			}else{
				ivIconTurn.setImageResource(R.drawable.btn_turn_off);
			}
		}

		if (mIntent != null) {
			this.startActivity(mIntent);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the success message is acted on, and any other what value falls through to the
			// empty default branch.
			switch (msg.what) {
			case Constants.MSG_UPDATE_VERSION_SUCCESS:
				UpdateVersionBean updateVersionBean = (UpdateVersionBean) msg.obj;
				// A reply that is null or has null data counts as already up to date.
				if (null != updateVersionBean && null != updateVersionBean.data) {
					UpdateDialogUtil dialogUtil = new UpdateDialogUtil(mContext);
					dialogUtil.showDownLoad(updateVersionBean);
				} else {
					c_window.showToast(SetEquipmentActivity.this, "当前已经是最新版本！", Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The toggle reaches the preferences only here, so a change made on this screen is stored
		// when the activity is destroyed.
		pfu.saveBoolean("isMsgPush", isMsgPush);
	}
}
