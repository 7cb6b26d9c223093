/*
 * Feeds a ListView with bound-device rows built from family_list_item, reusing recycled rows
 * through a holder kept in the view's tag. Each row shows the device type, relationship and
 * serial. Tapping the title area opens AddUserPhoneActivity with the device id. Confirming the
 * unbind dialog records the row in curPosition and calls DeviceListApi.unbindDevice with mHandler.
 * When the reply arrives, mHandler removes that row from the same List object given to setList,
 * clears the stored device serial if it matches, and refreshes the list.
 */
package com.alvinia.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.activity.AddUserPhoneActivity;
import com.alvinia.api.DeviceListApi;
import com.alvinia.bean.AddDeviceBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;
import com.alvinia.util.ToastUtils;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

	private Context mContext; 
	/**
	 * Held by reference, not copied, so the unbind handler's removal shrinks the caller's list as
	 * well.
	 */
	private List<AddDeviceBean.AddDeviceData> list; 
	/**
	 * Row of the most recent confirmed unbind, read when the server reply arrives. Stays -1 until
	 * one is confirmed.
	 */
	private int curPosition = -1;
	
	public DeviceListAdapter(Context mContext) { 
		this.mContext = mContext; 
	}
	
	/**
	 * Does not call notifyDataSetChanged, so callers must refresh the view after swapping the
	 * list.
	 */
	public void setList(List<AddDeviceBean.AddDeviceData> list) { 
		this.list = list; 
	}
	
	@Override 
	public int getCount() { 
		// A null list reads as empty, so the adapter can be attached to its ListView before
		// setList is called.
		return list != null ? list.size() : 0;
	}
	
	@Override 
	public Object getItem(int position) { 
		return list != null ? list.get(position) : null;
	}
	
	@Override 
	public long getItemId(int position) { 
		// Every row reports id 0, so row ids cannot tell entries apart.
		return 0; 
	}
	
	@Override	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		FamilyNoHolder fnh = null; 
		
		// Only a freshly inflated row looks up its child views. Recycled rows take them from the
		// tag set below, so the holder fields and the layout ids must stay in step.
		if (convertView == null) { 
			// Inflated without a parent, so the layout_* attributes on the item's root are not
			// applied against the list.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.family_list_item, null);
			fnh = new FamilyNoHolder();			
			
			fnh.tvContactName = (TextView)convertView.findViewById(R.id.tv_contact_name);
			fnh.tvContactPhone = (TextView)convertView.findViewById(R.id.tv_contact_phone);
			fnh.tvContactType = (TextView)convertView.findViewById(R.id.tv_contact_type);
			fnh.tvUnbind = (TextView)convertView.findViewById(R.id.tv_unbind);
			fnh.ibMakePhoneCall = (ImageView)convertView.findViewById(R.id.ib_make_phone_call);
			fnh.relativeTitle = (RelativeLayout)convertView.findViewById(R.id.relative_title);
			convertView.setTag(fnh); 
			
		} else { 
			fnh = (FamilyNoHolder) convertView.getTag(); 
		}
		
		// A null entry leaves the recycled row's previous texts in place, but the listeners below
		// are still rebound.
		final AddDeviceBean.AddDeviceData bean = list.get(position);
		if(bean != null){
			
			fnh.tvContactType.setText(bean.deviceType != null ? bean.deviceType : "");
			fnh.tvContactName.setText("家人:" + (bean.relationship != null ? bean.relationship : ""));
			fnh.tvContactPhone.setText("ID:" + (bean.deviceSn != null ? bean.deviceSn : ""));
		}
		
		// Set on every bind, so no row keeps a call button from another adapter's use of the same
		// layout.
		fnh.ibMakePhoneCall.setVisibility(View.GONE);
		fnh.tvUnbind.setVisibility(View.VISIBLE);
		// Listeners are replaced on every bind so that a recycled row acts on the entry it now
		// shows, captured as the final bean and position.
		fnh.relativeTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent mIntent = new Intent(mContext, AddUserPhoneActivity.class);
				mIntent.putExtra("deviceId", bean.deviceId);
				mContext.startActivity(mIntent);
			}
		});
		
		fnh.tvUnbind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unbinding is offered only for entries with a relationship, which the dialog
				// message names.
				if(bean != null && bean.relationship != null){
					// Copied when the dialog opens, so the request sends the identifiers of that
					// moment.
					final String deviceSn = bean.deviceSn;
					final String deviceID = bean.deviceId;
					final String person_id = bean.personId;
					new AlertDialog.Builder(mContext)
					.setTitle("解除绑定")
					.setMessage("是否把" + bean.relationship + "的设备解除绑定")
					.setPositiveButton("确定解除", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Recorded on confirmation. If a second unbind is confirmed before the first
							// reply arrives, the reply removes the later row.
							curPosition = position;
							// The server reply comes back to mHandler as MSG_UNBIND_SUCCESS.
							DeviceListApi.unbindDevice(mContext, mHandler, deviceSn, deviceID, person_id);
						}
					})
					.setNegativeButton("放弃解除", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
				}
			}
		});
		
		return convertView;
	}

	class FamilyNoHolder{ 
		TextView tvContactName;
		TextView tvContactPhone;
		TextView tvContactType;
		TextView tvUnbind;
		ImageView ibMakePhoneCall;
		RelativeLayout relativeTitle;
	}
	
	/**
	 * Handles the unbind reply. Only status 1 removes the row, and it removes it by curPosition,
	 * not by device identity; then the stored device serial is cleared if it was that row's.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only MSG_UNBIND_SUCCESS is handled, and any other message is ignored.
			switch (msg.what) {
			case Constants.MSG_UNBIND_SUCCESS:
				ResponeBase body = (ResponeBase) msg.obj;
				if (body != null) {
					if (body.message != null) {
						ToastUtils.showToastMessage(mContext, body.message, 0);
					}
					if (body.status == 1) {
						AddDeviceBean.AddDeviceData removed = list.remove(curPosition);
						// The api_key preferences hold the currently selected device serial under
						// device_sn.
						PreferensesUtil pu = new PreferensesUtil(mContext, "api_key");
						// A null deviceSn throws here.
						if(removed.deviceSn.equals(pu.getString("device_sn"))){
							// Cleared to an empty string rather than removed.
							pu.saveString("device_sn", "");
						}
						// Lets the ListView reread getCount after the removal. Without it, the
						// view is out of step with the shortened list.
						notifyDataSetChanged();
					}
				}
				break;

			}
		};
	};
	
}
