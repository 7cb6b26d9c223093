/*
 * Person picker shown as a half-transparent window and filled from AddUserApi.getUserList. The
 * reply reaches mHandler, which appends the names to list and refreshes UserAdapter. A tap stores
 * the chosen person_id in the "api_key" preferences, returns person_name to the caller with
 * RESULT_OK, and finishes. The adapter and the click listener read the same list, so a row
 * position maps straight to its entry.
 */
package com.alvinia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.api.AddUserApi;
import com.alvinia.bean.AddUserListBean;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends Activity {

	private ListView lvContactList;
	private Context mContext;
	private UserAdapter adapter;

	private AddUserListBean userListBean = null;
	/**
	 * Starts empty, so getCount returns 0 and the list shows nothing until the reply arrives.
	 */
	private List<AddUserListBean.DeviceUserInfo> list = new ArrayList<AddUserListBean.DeviceUserInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_dialog);

		Window window = this.getWindow();
		DisplayMetrics dm = new DisplayMetrics();

		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams layoutParams = window.getAttributes();

		layoutParams.width = dm.widthPixels;
		// Both sides use widthPixels, so on a 720-pixel-wide screen the window is 720 by 720.
		layoutParams.height = dm.widthPixels;

		// An alpha of 0.5 makes the whole window, its content included, half transparent.
		layoutParams.alpha = 0.5f;

		window.setAttributes(layoutParams);

		lvContactList = (ListView) findViewById(R.id.lv_contact_list);
		adapter = new UserAdapter();
		lvContactList.setAdapter(adapter);

		// The request goes out after the adapter is attached, so the handler's
		// notifyDataSetChanged refreshes a list that is already on screen.
		AddUserApi.getUserList(mContext, mHandler);

		lvContactList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {

						// person_id goes to "person_id_key" in the "api_key" preferences, while
						// only person_name travels in the result intent. position indexes list
						// directly because the adapter serves list in order.
						new PreferensesUtil(mContext, "api_key").saveInt("person_id_key", list.get(position).person_id);
						Intent mIntent = new Intent(UserActivity.this, UserEquipmentActivity.class);
						mIntent.putExtra("person_name", list.get(position).person_name);
						UserActivity.this.setResult(Activity.RESULT_OK, mIntent);
						finish();
					}
				});
	}

	/**
	 * Reads the outer list directly; getView builds a new TextView on each call instead of reusing
	 * convertView.
	 */
	class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list != null ? list.get(position) : "";
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler works from position, not from the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView tvName = new TextView(mContext);

			tvName.setText(list.get(position).person_name);

			tvName.setTextSize(20);
			tvName.setPadding(10, 15, 15, 10);
			return tvName;
		}

	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constants.IS_ADD_USER_LIST_SUCCESS:
				userListBean = (AddUserListBean) msg.obj;
				// A null or empty reply leaves list as it was; otherwise the entries are appended
				// to whatever list already holds.
				if (userListBean != null && userListBean.data != null && userListBean.data.size() >= 1) {
					list.addAll(userListBean.data);
					adapter.notifyDataSetChanged();
				}
				break;
			case Constants.MSG_ERROR:
				// The error message only shows a toast; the window stays open with its current
				// rows.
				ToastUtils.showToastMessage(mContext, "数据加载失败！", 0);
				break;
			default:
				break;
			}
		}
	};
}
