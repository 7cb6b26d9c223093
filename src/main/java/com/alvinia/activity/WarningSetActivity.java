/*
 * Shows the warning settings as an editable list and saves them back. init starts the load through
 * RemoteGuardApi.setInfo, and the reply reaches mHandler, which swaps in the returned list and
 * refreshes the adapter. Each row's value field writes edits straight into its FileManagementData,
 * so saving posts the same list object the rows have edited. A loading dialog stays up from each
 * request until its reply, success or failure, reaches the handler.
 */
package com.alvinia.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.api.RemoteGuardApi;
import com.alvinia.bean.FileManagementBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.util.Constants;
import com.alvinia.util.ToastUtils;
import com.alvinia.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * @note 报警设置：每项一行，数值可编辑，保存后提交全部设置
 * 
 */
public class WarningSetActivity extends BaseActivity implements View.OnClickListener {

	//标题
	private ImageButton ibTitleLeft;
	private Button btnTitleRight;
	private TextView tvTitle;

	private ListView lvWarningSet;
	private WarningSetAdapter adapter;
	/**
	 * Starts empty so the adapter has a list to count before the load replies; the reply replaces
	 * the reference rather than filling this list.
	 */
	private List<FileManagementBean.FileManagementData> list = new ArrayList<FileManagementBean.FileManagementData>();

	private Context mContext;
	private LoadingDialog ld;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning_set);
		mContext = this;
		init();
	}

	/**
	 * 功能：初始化控件
	 */
	private void init() {
		ibTitleLeft = (ImageButton) findViewById(R.id.ib_title_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.warning_set));
		ibTitleLeft.setBackgroundResource(R.drawable.btn_title_back);
		btnTitleRight = (Button) findViewById(R.id.btn_title_right);
		btnTitleRight.setVisibility(View.VISIBLE);
		btnTitleRight.setText("保 存");
		lvWarningSet = (ListView) findViewById(R.id.lv_manage);
		adapter = new WarningSetAdapter();
		lvWarningSet.setAdapter(adapter);

		ibTitleLeft.setOnClickListener(this);
		btnTitleRight.setOnClickListener(this);

		startDialog();
		RemoteGuardApi.setInfo(mContext, mHandler);
	}

	@Override
	public void onClick(View v) {
		if (v == ibTitleLeft) {
			finish();
		} else if (v == btnTitleRight) {
			startDialog();
			// Sends the list with every edit the rows have written into it; the answer returns as
			// MSG_SET_SAVE_SUCCESS.
			RemoteGuardApi.saveInfo(mContext, mHandler, list);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there
	 * and may touch the views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Any failed request, load or save, ends here with the same toast.
			case Constants.MSG_ERROR:
				closeDialog();
				ToastUtils.showToastMessage(mContext, "数据加载失败！", 0);
				break;
			case Constants.MSG_SET_INFO_SUCCESS:
				//报警设置项
				closeDialog();
				FileManagementBean bean = (FileManagementBean) msg.obj;
				if (bean != null && bean.data != null) {
					// The adapter reads the list field on every call, so pointing it at the new
					// list and notifying is enough to redraw.
					list = bean.data;
					adapter.notifyDataSetChanged();
				}
				break;
			case Constants.MSG_SET_SAVE_SUCCESS:
				//保存返回
				closeDialog();
				ResponeBase body = (ResponeBase) msg.obj;
				// The server's message is shown as it comes; with none, the dialog just closes.
				if (body != null && body.message != null) {
					ToastUtils.showToastMessage(mContext, body.message, 0);
				}
				break;
			}
		}
	};

	/**
	 * Each call makes and shows a new dialog and keeps it in ld, the one closeDialog dismisses.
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

	/**
	 * Rows of title, editable value and unit; an edit goes straight into the row's setting.
	 */
	private class WarningSetAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final WarningSetHolder holder;
			// A newly inflated row gets its own TextWatcher once; recycled rows keep theirs and
			// only change which setting holder.data points to.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.warning_set_item, null);
				holder = new WarningSetHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_manage_title);
				holder.etValue = (EditText) convertView.findViewById(R.id.et_count_of_score);
				holder.tvUnit = (TextView) convertView.findViewById(R.id.tv_count_of_score_key);
				holder.etValue.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Writes each change into whichever setting the row is bound to now, not
						// the one it was created for.
						if (holder.data != null) {
							holder.data.value = s.toString();
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (WarningSetHolder) convertView.getTag();
			}
			FileManagementBean.FileManagementData data = list.get(position);
			// The row is unbound while its text is filled in, so only the user's edits reach the
			// setting.
			holder.data = null;
			if (data != null) {
				holder.tvTitle.setText(data.title != null ? data.title : "");
				holder.etValue.setText(data.value != null ? data.value : "");
				holder.tvUnit.setText(data.unit != null ? data.unit : "");
			}
			// From here on edits in this row change this position's setting; a null entry binds
			// nothing, so edits on that row are dropped.
			holder.data = data;
			return convertView;
		}
	}

	class WarningSetHolder {
		/**
		 * The setting this row is bound to; the row's TextWatcher writes through it.
		 */
		FileManagementBean.FileManagementData data;
		TextView tvTitle;
		EditText etValue;
		TextView tvUnit;
	}
}
