/*
 * Loads the user's contact list from the server through AddUserApi and shows it in a list, where
 * tapping an entry that has a mobile number offers to call it. initDate shows a loading dialog and
 * starts the request. The reply reaches mHandler as a message; mHandler closes the dialog and, for
 * a non-empty list, calls showData to fill the adapter and bind the tap handler. The shared flag
 * Constants.ADD_USER_SUCCESS is cleared on creation and on every click, and onResume reloads the
 * list only while that flag is set.
 */
package com.alvinia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.adapter.FamilyNumberAdapter;
import com.alvinia.api.AddUserApi;
import com.alvinia.bean.AddUserListBean;
import com.alvinia.setting.c_window;
import com.alvinia.util.Constants;
import com.alvinia.util.StringUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

public class FamilyNumberActivity extends BaseActivity implements View.OnClickListener {

	private LoadingDialog ld;
	private EditText edDeviceNameShow;
	private ImageButton ibTitleLeft;
	private ListView lvContactList;
	private LinearLayout LinearContactList;
	private FamilyNumberAdapter adapter;
	/**
	 * Holds the last reply that mHandler received; showData and the item listener both index into
	 * its data list.
	 */
	private AddUserListBean userListBean = null;
	private TextView tvTitle;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		setContentView(R.layout.activity_family_number);
		mContext = this;
		adapter = new FamilyNumberAdapter(FamilyNumberActivity.this);
		// onResume runs right after onCreate, so clearing the flag here stops a second load from
		// starting on top of initDate's.
		Constants.ADD_USER_SUCCESS = false;
		initDate();
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only while the shared flag is true; otherwise coming back to this screen keeps
		// the rows already shown.
		if (Constants.ADD_USER_SUCCESS) {
			initDate();
			init();
		}

	}

	/**
	 * Each call creates and shows a new loading dialog and stores it in ld, so that closeDialog
	 * can dismiss it.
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
	 * A second call after a dismiss does nothing, because ld is then null.
	 */
	private void closeDialog() {
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}

	/**
	 * 联系人列表
	 */
	private void initDate() {
		startDialog();
		// The reply comes later on mHandler, and the loading dialog stays up until then.
		AddUserApi.getUserList(FamilyNumberActivity.this, mHandler);
	}

	/**
	 * Called only after mHandler has checked that userListBean and its data list are non-null and
	 * hold at least one entry, so a tapped position indexes into that same list.
	 */
	private void showData() {
		adapter.setList(userListBean.data);
		lvContactList.setAdapter(adapter);
		lvContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// An entry that is null, or whose mobile number StringUtil.isNullString reports as
				// empty, gets a toast instead of the call dialog.
				if (userListBean.data.get(position) != null && !StringUtil.isNullString(userListBean.data.get(position).mobile)) {
					showSendDialog("\u662f\u5426\u62e8\u6253\u7535\u8bdd\uff1a", userListBean.data.get(position).mobile);
				} else {
					ToastUtils.showToastMessage(FamilyNumberActivity.this.mContext, "\u5f53\u524d\u7528\u6237\u8fd8\u6ca1\u6dfb\u52a0\u624b\u673a\u53f7", 0);
				}
			}
		});
	}

	/**
	 * init runs in onCreate before any reply can be handled, because mHandler's messages are
	 * processed only after onCreate returns, so lvContactList is set before showData uses it.
	 */
	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.text_family_number));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		lvContactList = (ListView) findViewById(R.id.lv_contact_list);
		LinearContactList = (LinearLayout) findViewById(R.id.Linear_contact_list);
		edDeviceNameShow = (EditText) findViewById(R.id.ed_device_name_show);

		ibTitleLeft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click clears the shared flag, so a later onResume on this screen will not reload.
		Constants.ADD_USER_SUCCESS = false;
		if (v == ibTitleLeft) {
			this.finish();
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.IS_ADD_USER_LIST_SUCCESS:
				closeDialog();
				userListBean = (AddUserListBean) msg.obj;
				// For example, a reply whose data list has size 0 closes the dialog but leaves the
				// list as it was.
				if (userListBean != null && userListBean.data != null && userListBean.data.size() >= 1) {
					showData();
				}
				break;
			case Constants.MSG_ERROR:
				closeDialog();
				ToastUtils.showToastMessage(mContext, "\u6570\u636e\u52a0\u8f7d\u5931\u8d25\uff01", 0);
				break;
			}
		}
	};

	/**
	 * 是拨打电话
	 */
	private void showSendDialog(String message, final String userPhoe) {
		// The dialog's message is the given prefix followed by the number. Confirming starts a
		// call to "tel:" plus the number, and cancelling only closes the dialog.
		AlertDialog dialog = new android.app.AlertDialog.Builder(mContext).setMessage(message + userPhoe).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The CALL action dials at once instead of opening the dialer, and Android
				// requires the call-phone permission for it.
				Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + userPhoe));
				if (intent != null) {
					startActivity(intent);
				}
			}
		}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create();
		dialog.show();
	}
}
