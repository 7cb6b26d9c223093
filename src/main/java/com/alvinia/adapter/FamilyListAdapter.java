/*
 * Shows a device's family members, one per family_list_item row, with the relationship and mobile
 * number, and empty text for null fields. Rows are recycled through a tag-held holder. The call
 * button is shown only on the row whose person_id equals the integer stored under person_id_key in
 * the api_key preferences, and is hidden on every other row.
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
import com.alvinia.util.PreferensesUtil;

import java.util.List;

public class FamilyListAdapter extends BaseAdapter {

	private Context mContext;
	private List<AddUserListBean.DeviceUserInfo> list;

	public FamilyListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Kept by reference and not copied, and no refresh happens here, so callers notify after
	 * setting the list.
	 */
	public void setList(List<AddUserListBean.DeviceUserInfo> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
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

		if (convertView == null) {
			fnh = new FamilyNoHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.family_list_item, null);

			fnh.tvContactName = (TextView) convertView.findViewById(R.id.tv_contact_name);
			fnh.tvContactPhone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
			fnh.ibMakePhoneCall = (ImageView) convertView.findViewById(R.id.ib_make_phone_call);
			convertView.setTag(fnh);

		} else {
			fnh = (FamilyNoHolder) convertView.getTag();
		}

		// A null entry keeps the recycled row's previous texts.
		AddUserListBean.DeviceUserInfo bean = list.get(position);
		if (bean != null) {

			fnh.tvContactName.setText(bean.relationship != null ? bean.relationship : "");
			fnh.tvContactPhone.setText(bean.mobile != null ? bean.mobile : "");
		}

		// The preference is read anew for each row bound. Visibility is set in both branches, so a
		// recycled row never keeps the previous row's button state.
		PreferensesUtil pu = new PreferensesUtil(mContext, "api_key");
		if (pu.getInt("person_id_key") == bean.person_id) {
			fnh.ibMakePhoneCall.setVisibility(View.VISIBLE);
		} else {
			fnh.ibMakePhoneCall.setVisibility(View.GONE);
		}
		return convertView;
	}

	class FamilyNoHolder {
		TextView tvContactName;
		TextView tvContactPhone;
		ImageView ibMakePhoneCall;
	}
}
