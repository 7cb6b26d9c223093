/*
 * Lists health information items using the same file_management_item layout and holder shape as
 * the record list. Each row shows a title, a value and a unit, with empty text for null fields.
 * Rows are recycled through a tag-held holder, and the list given to setList is used by reference
 * without a refresh.
 */
package com.alvinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.bean.HealthInformationBean;

import java.util.List;

/**
 * 健康资讯适配器
 *
 */
public class HealthInformationAdapter extends BaseAdapter {

	private Context mContext;
	private List<HealthInformationBean.HealthInformationData.HealthInformationInfo> list;
	
	private int type = 0;//设置是什么条目
	
	public HealthInformationAdapter(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * 设置list
	 * @param list
	 */
	public void setList(List<HealthInformationBean.HealthInformationData.HealthInformationInfo> list) {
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
		// A null list reads as empty, so the adapter can be attached before data arrives.
		return list != null ? list.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns an empty string, not null, when no list is set, so callers casting to
		// HealthInformationInfo must check the type.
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
		
		if (convertView == null) {
			// Reuses the record list's item layout, so the ids looked up below must exist in
			// file_management_item.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_management_item, null);
			mh = new ManageHolder();
			mh.tvManageTitle = (TextView) convertView.findViewById(R.id.tv_manage_title);
			mh.tvCountOfScore = (TextView) convertView.findViewById(R.id.tv_count_of_score);
			mh.tvCountOfScoreKey = (TextView) convertView.findViewById(R.id.tv_count_of_score_key);
			convertView.setTag(mh);
		}else {
			mh = (ManageHolder) convertView.getTag();
		}

		// A null entry leaves the recycled row's previous texts in place.
		HealthInformationBean.HealthInformationData.HealthInformationInfo data = list.get(position);
		if (data != null) {
			mh.tvManageTitle.setText(data.title != null ? data.title : "");
			// The unit fills tv_count_of_score_key and the value fills tv_count_of_score.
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
