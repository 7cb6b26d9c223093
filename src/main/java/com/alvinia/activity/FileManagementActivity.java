/*
 * A two-page screen. The first page offers four kinds of health records, and the second lists the
 * records of one kind for one day, fetched through FileManagementApi. Choosing a kind sets type
 * and today's date, switches to the second page and requests that day; the day arrows move the
 * date in tvDate and request again. Replies reach mHandler, which closes the loading dialog and
 * appends the returned rows to list, which the adapter displays. isFirst tracks which page is
 * showing, so the title button and the hardware back key return to the first page before they
 * close the screen.
 */
package com.alvinia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.adapter.FileManagementAdapter;
import com.alvinia.api.FileManagementApi;
import com.alvinia.bean.FileManagementBean;
import com.alvinia.util.Constants;
import com.alvinia.util.TimeUtil;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManagementActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = FileManagementActivity.class.getSimpleName();
	private ImageButton ibTitleLeft;
	private TextView tvTitle, tvDate;
	private RelativeLayout relativeBloodPressure, relativeBloodFat, relativeBloodGlucose, relativeBloodEcg;
	private LinearLayout linearFirstPage, linearSecondPage;
	private ImageView ivBeforeDay, ivAfterDay;
	private ListView lvManage;
	/**
	 * type is the kind string sent to the server ("pressure", "tc", "diabetes" or "ecg"), and date
	 * is the yyyy-MM-dd day last requested. The day arrows reuse type.
	 */
	private String type,date;
	/**
	 * The same list object is handed to the adapter on every reply, so setSecondPage clearing it
	 * and showFileManagement appending to it are what change the rows.
	 */
	private List<FileManagementBean.FileManagementData> list = new ArrayList<FileManagementBean.FileManagementData>();
	private FileManagementAdapter adapter;
	private Context mContext;
	private boolean isFirst = true;// 是否处于第一页
	private LoadingDialog ld;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_management);
		mContext = this;
		init();
	}

	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			// On the second page the title button goes back to the first page instead of closing
			// the screen.
			if (isFirst) {
				finish();
			} else {
				setFirst();
			}
		} else if (v == relativeBloodPressure) {
			type = "pressure";
			// Picking a kind always resets the shown day to today, and date is read back from the
			// label so that both hold the same string.
			tvDate.setText(TimeUtil.getDateFromDate("yyyy-MM-dd",new Date()));
			date = tvDate.getText().toString();
			setSecondPage(type,date);
		} else if (v == relativeBloodFat) {
			type = "tc";
			tvDate.setText(TimeUtil.getDateFromDate("yyyy-MM-dd",new Date()));
			date = tvDate.getText().toString();
			setSecondPage(type,date);
		} else if (v == relativeBloodGlucose) {
			type = "diabetes";
			tvDate.setText(TimeUtil.getDateFromDate("yyyy-MM-dd",new Date()));
			date = tvDate.getText().toString();
			setSecondPage(type,date);
		} else if (v == relativeBloodEcg) {
			type = "ecg";
			tvDate.setText(TimeUtil.getDateFromDate("yyyy-MM-dd",new Date()));
			date = tvDate.getText().toString();
			setSecondPage(type,date);
		} else if (v == ivBeforeDay) {
			// The new day is computed from the label text, not from the date field, and is then
			// written to both before the request.
			date = TimeUtil.getOtherDay(tvDate.getText().toString(), 1);
			tvDate.setText(date);
			setSecondPage(type,date);
		} else if (v == ivAfterDay) {
			date = TimeUtil.getOtherDay(tvDate.getText().toString(), 2);
			tvDate.setText(date);
			setSecondPage(type,date);
		}
	}

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.text_file_management));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		relativeBloodPressure = (RelativeLayout) findViewById(R.id.relative_blood_pressure);
		relativeBloodFat = (RelativeLayout) findViewById(R.id.relative_blood_fat);
		relativeBloodGlucose = (RelativeLayout) findViewById(R.id.relative_blood_glucose);
		relativeBloodEcg = (RelativeLayout) findViewById(R.id.relative_blood_ecg);
		linearFirstPage = (LinearLayout) findViewById(R.id.linear_first_page);
		linearSecondPage = (LinearLayout) findViewById(R.id.linear_second_page);
		tvDate = (TextView) findViewById(R.id.tv_date);
		ivBeforeDay = (ImageView) findViewById(R.id.iv_before_day);
		ivAfterDay = (ImageView) findViewById(R.id.iv_after_day);
		lvManage = (ListView) findViewById(R.id.lv_manage);
		adapter = new FileManagementAdapter(mContext);
		lvManage.setAdapter(adapter);

		ibTitleLeft.setOnClickListener(this);
		relativeBloodPressure.setOnClickListener(this);
		relativeBloodFat.setOnClickListener(this);
		relativeBloodGlucose.setOnClickListener(this);
		relativeBloodEcg.setOnClickListener(this);
		ivBeforeDay.setOnClickListener(this);
		ivAfterDay.setOnClickListener(this);
	}

	/**
	 * Clearing first keeps rows from the previous kind or day out of the new reply. The adapter is
	 * told about the change only in showFileManagement.
	 */
	private void setSecondPage(String type,String date) {
		if (list != null) {
			list.clear();
		}
		isFirst = false;
		linearSecondPage.setVisibility(View.VISIBLE);
		linearFirstPage.setVisibility(View.GONE);
		getFileManagement(type,date);
	}

	private void setFirst() {
		isFirst = true;
		linearSecondPage.setVisibility(View.GONE);
		linearFirstPage.setVisibility(View.VISIBLE);
	}

	private void getFileManagement(String type,String date) {
		startDialog();
		// The reply arrives later on mHandler as MSG_MANAGE_HEALTH_SUCCESS.
		FileManagementApi.manageHealth(mContext, mHandler, type,date);
	}

	private void showFileManagement(FileManagementBean data) {
		// An empty response shows the cleared list, so a day without readings shows no rows.
		if (data != null && data.data != null && data.data.size() >= 1) {
			list.addAll(data.data);
		}
		// setList is given the same list object on every reply, so the adapter always shows the
		// current contents of list.
		adapter.setList(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN && !isFirst) {
				setFirst();
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the success code is handled; messages with any other code are ignored.
			switch (msg.what) {
			case Constants.MSG_MANAGE_HEALTH_SUCCESS:
				closeDialog();
				FileManagementBean data = (FileManagementBean) msg.obj;
				showFileManagement(data);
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

	/**
	 * Does nothing if ld is already null, so calling it twice has no further effect.
	 */
	private void closeDialog() {
		if (ld != null) {
			ld.dismiss();
			ld = null;
		}
	}
}
