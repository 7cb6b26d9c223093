/*
 * Shows a device's family numbers in family_number_item rows, each with the member's person_name
 * and mobile number, and empty text for null fields. Rows are recycled through a holder kept in
 * the view's tag. The list passed to setList is used by reference without a refresh, so callers
 * notify the adapter after changing it.
 */
package com.alvinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.bean.AddUserListBean;

import java.util.List;

public class FamilyNumberAdapter extends BaseAdapter {

	private Context mContext;
	private List<AddUserListBean.DeviceUserInfo> list;

	public FamilyNumberAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setList(List<AddUserListBean.DeviceUserInfo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list reads as an empty one.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FamilyNoHolder fnh = null;

		// Child views are looked up only when a row is first inflated, then reused from the tag.
		if (convertView == null) {
			fnh = new FamilyNoHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.family_number_item, null);

			fnh.tvContactName = (TextView) convertView.findViewById(R.id.tv_contact_name);
			fnh.tvContactPhone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
			fnh.ibMakePhoneCall = (ImageView) convertView.findViewById(R.id.ib_make_phone_call);
			convertView.setTag(fnh);

		} else {
			fnh = (FamilyNoHolder) convertView.getTag();
		}

		// A null entry leaves the recycled row's previous texts in place.
		AddUserListBean.DeviceUserInfo bean = list.get(position);
		if (bean != null) {

			// Shows person_name here, where FamilyListAdapter shows the relationship in the same
			// view id.
			fnh.tvContactName.setText(bean.person_name != null ? bean.person_name : "");
			fnh.tvContactPhone.setText(bean.mobile != null ? bean.mobile : "");
		}

		return convertView;
	}

	class FamilyNoHolder {
		TextView tvContactName;
		TextView tvContactPhone;
		ImageView ibMakePhoneCall;
	}
}
