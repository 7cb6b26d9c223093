/*
 * Password change form. Confirm reads the three fields, and only when none is empty by
 * StringUtil.isNullString does it show a loading dialog and pass them to
 * PasswordApi.modifyPassword. The reply comes back on mHandler, which closes the dialog on both
 * the error and the success message. On success it toasts the server's message and finishes only
 * when status is 1. checkInfo fills the three password fields, and onClick reads them right after,
 * so that order must hold.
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
import com.alvinia.bean.ResponeBase;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.StringUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

public class UpdatePasswordActivity extends Activity implements View.OnClickListener {

	private ImageButton ibTitleLeft;
	private LoadingDialog ld;
	private TextView tvTitle;

	private EditText etOldPassword;
	private EditText etNewPassword;
	private EditText etConfirmPassword;

	private Button btnConfirm;

	/**
	 * Set by checkInfo, so the request carries exactly the values that were just checked.
	 */
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_update_password);
		mContext = this;
		init();
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("修改密码");
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);

		etOldPassword = (EditText) findViewById(R.id.et_old_password);
		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);

		btnConfirm = (Button) findViewById(R.id.btn_confirm);

		ibTitleLeft.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			finish();
		} else if (v == btnConfirm) {
			// When any field is empty the click does nothing and no request is sent.
			if (checkInfo()) {
				startDialog();
				PasswordApi.modifyPassword(mContext, mHandler, oldPassword,
						newPassword, confirmPassword);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_ERROR:
				// Both handled messages close the dialog first, so it goes away even when the
				// reply body is unusable.
				closeDialog();
				break;
			case Constants.MSG_MODIFY_PWD_SUCCESS:
				closeDialog();
				ResponeBase responeBase = (ResponeBase) msg.obj;
				if (null != responeBase) {
					if (null != responeBase.message) {
						ToastUtils.showToastMessage(mContext,
								responeBase.message, 0);
					}
					// Status 1 means success and closes the screen; any other status keeps the
					// form open, with the server message shown if it had one.
					if (responeBase.status == 1) {
						finish();
					}
				}
				break;
			}
		}
	};

	/**
	 * Builds and shows a fresh LoadingDialog on each call; closeDialog dismisses it and clears ld,
	 * so a second close does nothing.
	 */
	private void startDialog() {
		if (null != ld) {
			ld = null;
		}
		if (null == ld) {
			ld = new LoadingDialog(mContext);
			ld.setDialogTextResource(R.string.loading);
			ld.show();
		}
	}

	private void closeDialog() {
		if (null != ld) {
			ld.dismiss();
			ld = null;
		}
	}

	/**
	 * Returns false when any of the three fields is empty; new and confirm are not compared here,
	 * and all three go to the server.
	 */
	private boolean checkInfo() {
		oldPassword = etOldPassword.getText().toString();
		newPassword = etNewPassword.getText().toString();
		confirmPassword = etConfirmPassword.getText().toString();
		return !(StringUtil.isNullString(oldPassword)
				|| StringUtil.isNullString(newPassword) || StringUtil
					.isNullString(confirmPassword));
	}
}
