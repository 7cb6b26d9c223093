/*
 * A password-reset screen. The user asks for a verification code for a phone number, then sends
 * that code with a new password through PasswordApi. Asking for a code disables the code button
 * and starts a 60-step countdown, which timeRunnable drives through mHandler once a second and
 * which enables the button again when it reaches zero. mHandler shows the server message from the
 * reset reply and closes the screen when the status is 1.
 */
package com.alvinia.activity;

import android.app.Activity;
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
import com.alvinia.api.PasswordApi;
import com.alvinia.api.RegistApi;
import com.alvinia.bean.ResponeBase;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.StringUtil;
import com.alvinia.util.ToastUtils;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {

	private String phoneNumber, token, inputAuthCode = "", password = "";
	private EditText edForgetPhone, edForgetAuthCode, edPassword;
	private ImageButton ibTitleLeft;
	private Button btnConfrim;
	private TextView tvGetAuthCode, tvTitle;
	private Context mContext;
	/**
	 * The number of seconds left in the countdown; it is reset to 60 on each code request.
	 */
	private int waitTime = 60;
	private boolean isTimeOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_forget_password);
		mContext = this;
		init();
	}

	@Override
	protected void onDestroy() {
		// The countdown ends with the screen.
		mHandler.removeCallbacks(timeRunnable);
		super.onDestroy();
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("\u627e\u56de\u5bc6\u7801");
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		tvGetAuthCode = (TextView) findViewById(R.id.btn_get_auth_code);
		edForgetPhone = (EditText) findViewById(R.id.ed_forget_phone);
		edForgetAuthCode = (EditText) findViewById(R.id.ed_forget_auth_code);
		edPassword = (EditText) findViewById(R.id.ed_password);
		btnConfrim = (Button) findViewById(R.id.btn_confrim);

		ibTitleLeft.setOnClickListener(this);
		btnConfrim.setOnClickListener(this);
		tvGetAuthCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			ForgetPasswordActivity.this.finish();
		} else if (v == tvGetAuthCode) {
			phoneNumber = edForgetPhone.getText().toString();
			// With an empty phone number nothing happens: no countdown starts and no code is
			// requested.
			if (!StringUtil.isNullString(phoneNumber)) {
				// Disabling the label blocks another request until timeRunnable enables it again,
				// so only one countdown is scheduled at a time.
				tvGetAuthCode.setEnabled(false);
				isTimeOut = false;
				waitTime = 60;
				// This is always true right after the reset, so the first tick comes one second
				// after the tap.
				if (waitTime > 0) {
					mHandler.postDelayed(timeRunnable, 1000);
				}
				RegistApi.getVcode(mContext, mHandler, phoneNumber);
			}
		} else if (v == btnConfrim) {
			phoneNumber = edForgetPhone.getText().toString();
			isCheck();
		}
	}

	Runnable timeRunnable = new Runnable() {

		@Override
		public void run() {
			// Worked example: the first tick goes from 60 to 59 and shows 59. After 59 more ticks
			// waitTime is 0, so the button is enabled again about 60 seconds after the tap.
			waitTime--;
			if (waitTime > 0) {
				tvGetAuthCode.setEnabled(false);
				mHandler.postDelayed(timeRunnable, 1000);
				tvGetAuthCode.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801(" + waitTime + ")");
				tvGetAuthCode.setBackgroundColor(getResources().getColor(R.color.color_gray_font));
			} else {
				isTimeOut = true;
				// Removes any tick still queued, so the countdown stops here.
				mHandler.removeCallbacks(timeRunnable);
				tvGetAuthCode.setEnabled(true);
				tvGetAuthCode.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
				tvGetAuthCode.setBackgroundColor(getResources().getColor(R.color.file_management_bule_text));
			}
		}
	};

	/**
	 * Checks the code first and then the password. The first empty field gets a toast and the
	 * reset is not sent. The phone number is sent as read in onClick, without a check here.
	 */
	private void isCheck() {
		inputAuthCode = edForgetAuthCode.getText().toString();
		if (StringUtil.isNullString(inputAuthCode)) {
			ToastUtils.showToastMessage(mContext, "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", 0);
		} else {
			password = edPassword.getText().toString();
			if (StringUtil.isNullString(password)) {
				ToastUtils.showToastMessage(mContext, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", 0);
			} else {
				PasswordApi.forgetPassword(this, mHandler, phoneNumber, password, inputAuthCode);
			}
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_FORGET_PWD_SUCCESS:
				ResponeBase responeBase = (ResponeBase) msg.obj;
				if (responeBase != null) {
					// The server message is shown whatever the status is.
					if (responeBase.message != null) {
						ToastUtils.showToastMessage(mContext, responeBase.message, 0);
					}
					// Only status 1 closes the screen; any other status leaves it open so the user
					// can try again.
					if (responeBase.status == 1) {
						finish();
					}
				}
				break;
			}
		}
	};
}
