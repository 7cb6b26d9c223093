/*
 * Shows health information fetched once, through RemoteGuardApi.hrmShow, when the screen is
 * created. A loading dialog covers the request, and mHandler closes it on both the success and
 * error codes. On success, showHealthInformation fills the date label and the adapter's list from
 * the reply. A popup window with its own touch-to-dismiss behaviour is built by initPopuptWindow
 * and managed through getPopupWindow.
 */
package com.alvinia.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.adapter.HealthInformationAdapter;
import com.alvinia.api.RemoteGuardApi;
import com.alvinia.bean.HealthInformationBean;
import com.alvinia.util.Constants;
import com.alvinia.widget.LoadingDialog;

public class HealthInformationActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton ibTitleLeft;
	private TextView tvTitle, tvDate;
	private ImageView ivBeforeDay, ivAfterDay, ivPopuDismiss;
	private ListView lvManage;
	private String date;
	private HealthInformationAdapter adapter;
	private Context mContext;
	private LoadingDialog ld;
	private PopupWindow popupWindow;
	private View popupWindowView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_information);
		mContext = this;
		init();
	}

	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			finish();
		}
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("\u5065\u5eb7\u4fe1\u606f");
		tvDate = (TextView) findViewById(R.id.tv_date);
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		ivBeforeDay = (ImageView) findViewById(R.id.iv_before_day);
		ivAfterDay = (ImageView) findViewById(R.id.iv_after_day);
		lvManage = (ListView) findViewById(R.id.lv_manage);
		adapter = new HealthInformationAdapter(mContext);
		lvManage.setAdapter(adapter);

		ibTitleLeft.setOnClickListener(this);
		ivBeforeDay.setOnClickListener(this);
		ivAfterDay.setOnClickListener(this);

		// The request is sent from init, so it runs once each time the screen is created.
		getHealthInformation();
	}

	private void getHealthInformation() {
		startDialog();
		RemoteGuardApi.hrmShow(mContext, mHandler);
	}

	private void initPopuptWindow() {
		// 获取自定义布局的视图
		View popupWindow_view = getLayoutInflater().inflate(R.layout.popupwindow, null, false);
		// 创建PopupWindow实例,全屏宽，高度固定为400
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, 400);
		// 点击其他地方消失
		popupWindow.setFocusable(true);
		// ARGB colour with alpha 0xb0 over black, which gives the popup a translucent dark
		// background.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		// A touch anywhere on the popup's own view dismisses it and clears the reference. It
		// returns false so the touch is not consumed.
		popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (HealthInformationActivity.this.popupWindow != null && HealthInformationActivity.this.popupWindow.isShowing()) {
					HealthInformationActivity.this.popupWindow.dismiss();
					HealthInformationActivity.this.popupWindow = null;
				}
				return false;
			}
		});
	}

	/**
	 * If a popup already exists, it is dismissed but still referenced. Otherwise a new one is
	 * built, but this method does not show it.
	 */
	private void getPopupWindow() {

		if (popupWindow != null) {
			popupWindow.dismiss();
			return;
		} else {
			this.initPopuptWindow();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On error only the dialog is closed, and the list keeps whatever it was showing.
			case Constants.MSG_ERROR:
				closeDialog();
				break;
			case Constants.MSG_HRM_SHOW_SUCCESS:
				closeDialog();
				HealthInformationBean data = (HealthInformationBean) msg.obj;
				showHealthInformation(data);
				break;
			}
		}
	};

	/**
	 * Creates and shows a new loading dialog on each call and keeps it in ld for closeDialog.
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

	private void closeDialog() {
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}

	private void showHealthInformation(HealthInformationBean data) {
		// A null datetime shows an empty label. A missing or empty info list leaves the adapter
		// unchanged, while the date is still updated.
		if (data != null && data.data != null) {
			tvDate.setText(data.data.datetime != null ? data.data.datetime : "");
			if (data.data.info != null && data.data.info.size() >= 1) {
				adapter.setList(data.data.info);
				adapter.notifyDataSetChanged();
			}
		}

	}
}
