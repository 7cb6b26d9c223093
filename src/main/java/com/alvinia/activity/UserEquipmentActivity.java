/*
 * Device list screen with an add-device form in the same layout; isFirst records which of the two
 * is showing. On create it shows a loading dialog and asks DeviceListApi for the list, and the
 * reply on mHandler refills list and refreshes DeviceListAdapter. The first tap on a title-right
 * control switches to the form, and the next tap sends the typed name to DeviceListApi.addDevice.
 * An add reply with data and status 1 reloads the list, returns to the list page, resets isFirst
 * and stores the device serial under "device_sn". Back on the form returns to the list, and the
 * person row opens UserActivity, whose result fills in the name.
 */
package com.alvinia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.adapter.DeviceListAdapter;
import com.alvinia.api.DeviceListApi;
import com.alvinia.bean.AddDeviceBean;
import com.alvinia.bean.DeviceListBean;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class UserEquipmentActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request code for the person picker; onActivityResult checks only resultCode, not this value.
	 */
	private static final int GET_RESULT = 0;
	private LinearLayout LinearContactList;
	private LinearLayout linearAddUserInfo;
	private EditText edDeviceNameShow;
	private RelativeLayout relativePerson;
	private TextView tvPersonNameShow;
	private ImageButton ibTitleLeft;
	private ImageButton ibTitleRight;
	private Button ibTilteRightBtn;
	private TextView tvTitle;
	private DeviceListAdapter adapter;

	private ListView lvContactList;
	private Context mContext;
	/**
	 * True while the list page is showing and false while the add form is; it decides what the
	 * title-right taps and the back key do.
	 */
	private boolean isFirst = true;

	/**
	 * Handed to the adapter through setList; showData clears and refills this same instance.
	 */
	private List<AddDeviceBean.AddDeviceData> list = new ArrayList<AddDeviceBean.AddDeviceData>();

	private LoadingDialog ld;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_equipment);
		mContext = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Constants.ADD_USER_DEVICE) {
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.MSG_DEVICE_LIST_SUCCESS:
				// The dialog is closed before showData, so it goes away even when the reply holds
				// no devices.
				closeDialog();
				DeviceListBean deviceListBean = (DeviceListBean) msg.obj;
				showData(deviceListBean);
				break;
			case Constants.MSG_ADD_DEVICE_SUCCESS:
				closeDialog();
				AddDeviceBean addDeviceBean = (AddDeviceBean) msg.obj;
				if (null != addDeviceBean) {
					if (null != addDeviceBean.message) {
						ToastUtils.showToastMessage(mContext,
								addDeviceBean.message, 0);
					}
					// Needs both non-null data and status 1; otherwise only the message toast
					// appears and the form stays open.
					if (null != addDeviceBean.data && addDeviceBean.status == 1) {
						// initData opens a new loading dialog and refetches the list; the reply
						// then resets the title buttons through showData.
						initData();
						setFirstPage();
						isFirst = true;
						// An empty string is stored when the reply has no deviceSn, so the key is
						// written on every successful add.
						new PreferensesUtil(mContext, "api_key").saveString("device_sn",addDeviceBean.data.deviceSn != null ? addDeviceBean.data.deviceSn :"");
					}
				}
				break;
			default:
				break;
			}
		}
	};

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

	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		ibTitleRight = (ImageButton) findViewById(R.id.ib_title_right);
		ibTilteRightBtn = (Button) findViewById(R.id.btn_title_right);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.user_equipment));
		// At start the add icon is visible and the text button hidden; they swap when the form
		// opens from the icon.
		ibTitleRight.setVisibility(View.VISIBLE);
		ibTilteRightBtn.setVisibility(View.GONE);
		ibTilteRightBtn.setText("保 存");
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		ibTitleRight.setBackgroundResource(R.drawable.btn_add);
		lvContactList = (ListView) findViewById(R.id.lv_contact_list);
		LinearContactList = (LinearLayout) findViewById(R.id.Linear_contact_list);
		linearAddUserInfo = (LinearLayout) findViewById(R.id.linear_add_user_info);
		edDeviceNameShow = (EditText) findViewById(R.id.ed_device_name_show);
		relativePerson = (RelativeLayout) findViewById(R.id.relative_person);
		tvPersonNameShow = (TextView) findViewById(R.id.tv_person_name_show);
		adapter = new DeviceListAdapter(mContext);
		lvContactList.setAdapter(adapter);
		ibTitleLeft.setOnClickListener(this);
		ibTitleRight.setOnClickListener(this);
		ibTilteRightBtn.setOnClickListener(this);
		relativePerson.setOnClickListener(this);

		// Runs last, so every view field the reply handler touches is set before the list request
		// goes out.
		initData();
	}

	private void initData() {
		startDialog();
		DeviceListApi.getDeviceList(mContext, mHandler);
	}

	private void showData(DeviceListBean bean) {
		// The title buttons are reset on every list reply, even an empty one; this is how leaving
		// the form restores the add icon.
		ibTitleRight.setVisibility(View.VISIBLE);
		ibTilteRightBtn.setVisibility(View.GONE);
		// A reply with no devices leaves the previous list and adapter contents unchanged.
		if (null != bean && null != bean.data && bean.data.size() >= 1) {
			if (null != list) {
				list.clear();
			}
			list.addAll(bean.data);
			adapter.setList(list);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			finish();
		} else if (v == ibTitleRight) {
			// The first tap hides this icon and shows the text button, so on the form the
			// submitting tap normally comes through ibTilteRightBtn.
			if (isFirst) {
				LinearContactList.setVisibility(View.GONE);
				linearAddUserInfo.setVisibility(View.VISIBLE);
				ibTitleRight.setVisibility(View.GONE);
				ibTilteRightBtn.setVisibility(View.VISIBLE);
				tvTitle.setText("添加设备");
				isFirst = false;
			} else {
				startDialog();
				// Sends the field's current text as it is.
				DeviceListApi.addDevice(mContext, mHandler,
						edDeviceNameShow.getText().toString());
			}
		} else if (v == relativePerson) {
			showPerson();
		}else if(v == ibTilteRightBtn){
			// This branch matches the icon branch but leaves the title buttons' visibility
			// unchanged.
			if (isFirst) {
				LinearContactList.setVisibility(View.GONE);
				linearAddUserInfo.setVisibility(View.VISIBLE);
				tvTitle.setText("添加设备");
				isFirst = false;
			} else {
				startDialog();
				DeviceListApi.addDevice(mContext, mHandler,
						edDeviceNameShow.getText().toString());
			}
		}
	}

	/**
	 * This restores only the list view and title. isFirst is reset by the caller; the list reply
	 * resets the title buttons.
	 */
	private void setFirstPage() {
		LinearContactList.setVisibility(View.VISIBLE);
		linearAddUserInfo.setVisibility(View.GONE);
		tvTitle.setText(getResources().getString(R.string.user_equipment));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down event of the back key is handled here; all other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// On the form, back returns to the list and returns true to consume the key, so the
			// activity stays open.
			if (!isFirst) {
				ibTitleRight.setVisibility(View.VISIBLE);
				ibTilteRightBtn.setVisibility(View.GONE);
				setFirstPage();
				isFirst = true;
			} else {
				ibTitleRight.setVisibility(View.GONE);
				ibTilteRightBtn.setVisibility(View.VISIBLE);
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void showPerson() {
		// UserActivity saves the chosen person_id to the preferences itself; only the name comes
		// back in the result.
		Intent mIntent = new Intent(this, UserActivity.class);
		startActivityForResult(mIntent, GET_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 判断请求是否成功
		if (resultCode == RESULT_OK) {
			// Reads the "person_name" extra that UserActivity puts on its result Intent.
			tvPersonNameShow.setText(data.getExtras().getString("person_name"));
		}
	}

}
