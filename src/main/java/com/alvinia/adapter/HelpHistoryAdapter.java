/*
 * Lists past help requests, each row showing the title, creation time, content and status text
 * exactly as the entry gives them. Tapping a row opens HelpNoticeInfoActivity with the entry's id
 * under the extra key id. Rows are recycled through a tag-held holder, so each bind rewrites all
 * four texts and the click listener. The list passed to setList is used by reference and is not
 * refreshed here.
 */
package com.alvinia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.activity.HelpNoticeInfoActivity;
import com.alvinia.bean.HistoryHelpBean;
import com.alvinia.widget.CustomImageView;

import java.util.List;

public class HelpHistoryAdapter extends BaseAdapter {

	private Context mContext;
	
	private List<HistoryHelpBean.HistoryHelpData> list;
	
	public HelpHistoryAdapter(Context mContext) {
		this.mContext = mContext;
	}
	
	public void setList(List<HistoryHelpBean.HistoryHelpData> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// A null list reads as empty.
		return list != null ? list.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		HelpNoticeHolder hnh = null;
		
		// Views are looked up once when a row is inflated and afterwards taken from its tag.
		if (convertView == null) {
			hnh = new HelpNoticeHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.help_history_item, null);

			hnh.relativeBg = (RelativeLayout) convertView.findViewById(R.id.relative_bg);
			hnh.tvHelpNoticeTitle = (TextView) convertView.findViewById(R.id.tv_help_notice_title);
			hnh.tvHelpNoticeTime = (TextView) convertView.findViewById(R.id.tv_help_notice_time);
			hnh.tvHelpNoticeContent = (TextView) convertView.findViewById(R.id.tv_help_notice_content);
			hnh.tvHelpNoticeStatus = (TextView) convertView.findViewById(R.id.tv_help_notice_status);
			convertView.setTag(hnh);
		}else {
			hnh = (HelpNoticeHolder) convertView.getTag();
		}

		final HistoryHelpBean.HistoryHelpData bean = list.get(position);
		// Set without null checks, and TextView shows a null text as empty.
		hnh.tvHelpNoticeTitle.setText(bean.title);
		hnh.tvHelpNoticeTime.setText(bean.create_time);
		hnh.tvHelpNoticeContent.setText(bean.content);
		hnh.tvHelpNoticeStatus.setText(bean.status_text);
		
		switch (bean.status) {
		case 2:
			
			break;
		case 3:
			
			break;
		case 5:

			break;
		}
		
		
		// The whole row background is the click target. Its listener is replaced on every bind so
		// that a recycled row opens the entry it now shows.
		hnh.relativeBg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, HelpNoticeInfoActivity.class);
				mIntent.putExtra("id", bean.id);
				mContext.startActivity(mIntent);
			}
		});
		
		return convertView;
	}

	class HelpNoticeHolder {
		CustomImageView ivUserIcon;
		
		RelativeLayout relativeBg;
		TextView tvHelpNoticeTitle;
		TextView tvHelpNoticeTime;
		TextView tvHelpNoticeContent;
		TextView tvHelpNoticeStatus;
	}
}
