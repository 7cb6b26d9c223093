/*
 * Lists past SOS alerts, one help_notice_item row per entry, each with its creation time and
 * address and empty text for null fields. Rows are recycled through a holder kept in the view's
 * tag. The list given to setList is used by reference without a refresh, so callers notify after
 * changing it.
 */
package com.alvinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.bean.HistorySosBean;

import java.util.List;

public class HelpNoticeAdapter extends BaseAdapter {

	private Context mContext;
	
	private List<HistorySosBean.HistorySosData> list;
	
	public HelpNoticeAdapter(Context mContext) {
		this.mContext = mContext;
	}
	
	public void setList(List<HistorySosBean.HistorySosData> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// A null list reads as empty.
		return list != null ?list.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		// Without a list this returns an empty string rather than null, so callers casting to
		// HistorySosData must check the type.
		return list != null ? list.get(position) : "";
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		HelpNoticeHolder hnh = null;
		
		// Only new rows look up their views, and recycled rows reuse those stored in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.help_notice_item, null);
			hnh = new HelpNoticeHolder();
			hnh.tvHelpNoticeTime = (TextView) convertView.findViewById(R.id.tv_help_notice_time);
			hnh.tvHelpNoticeAddress = (TextView) convertView.findViewById(R.id.tv_help_notice_address);
			convertView.setTag(hnh);
		}else {
			hnh = (HelpNoticeHolder) convertView.getTag();
		}

		HistorySosBean.HistorySosData data = list.get(position);
		// Both texts are always rewritten, so a recycled row never shows the previous alert's
		// values.
		hnh.tvHelpNoticeTime.setText(data.create_time != null ? data.create_time : "");
		hnh.tvHelpNoticeAddress.setText(data.address != null ? data.address : "");
		return convertView;
	}

	class HelpNoticeHolder {
		TextView tvHelpNoticeTime;
		TextView tvHelpNoticeAddress;
	}
}
