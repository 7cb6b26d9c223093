/*
 * Lists record entries as rows of file_management_item, each showing a title, a value and its
 * unit, with empty text for null fields. Rows are recycled through a holder stored in the view's
 * tag. The list passed to setList is kept by reference and is not refreshed here, so callers
 * notify after changing it.
 */
package com.alvinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.bean.FileManagementBean;

import java.util.List;

/**
 * 档案管理适配器
 *
 */
public class FileManagementAdapter extends BaseAdapter {

	private Context mContext;
	private List<FileManagementBean.FileManagementData> list;
	
	private int type = 0;//设置是什么条目
	
	public FileManagementAdapter(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * 设置list
	 * @param list
	 */
	public void setList(List<FileManagementBean.FileManagementData> list) {
		this.list = list;
	}
	
	/**
	 * 设置类型
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public int getCount() {
		// A null list reads as empty.
		return list != null ?list.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		// Without a list this returns an empty string rather than null, so a caller that casts the
		// result to FileManagementData must check its type first.
		return list != null ? list.get(position) : "";
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ManageHolder mh = null;
		
		// Views are looked up once per inflated row and then reused from the tag on recycling.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_management_item, null);
			mh = new ManageHolder();
			mh.tvManageTitle = (TextView) convertView.findViewById(R.id.tv_manage_title);
			mh.tvCountOfScore = (TextView) convertView.findViewById(R.id.tv_count_of_score);
			mh.tvCountOfScoreKey = (TextView) convertView.findViewById(R.id.tv_count_of_score_key);
			convertView.setTag(mh);
		}else {
			mh = (ManageHolder) convertView.getTag();
		}

		// A null entry keeps the recycled row's previous texts.
		FileManagementBean.FileManagementData data = list.get(position);
		if (data != null) {
			mh.tvManageTitle.setText(data.title != null ? data.title : "");
			// The unit goes into tv_count_of_score_key and the value into tv_count_of_score, so
			// swapping those ids swaps what the row shows.
			mh.tvCountOfScoreKey.setText(data.unit != null ? data.unit : "");
			mh.tvCountOfScore.setText(data.value != null ? data.value : "");
		}
		return convertView;
	}

	class ManageHolder {
		TextView tvManageTitle;
		TextView tvCountOfScore;
		TextView tvCountOfScoreKey;
	}
}
