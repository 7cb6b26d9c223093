/*
 * Shows TradingRecordBean entries as rows with a time and a cost, with data supplied through
 * setList. Recycled rows are reused through a TradingRecordHolder kept in each row's tag.
 */
package com.alvinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvinia.R;
import com.alvinia.bean.TradingRecordBean;

import java.util.List;

public class TradingRecordAdapter extends BaseAdapter {
	private Context mContext;
	private List<TradingRecordBean> list;
	
	public TradingRecordAdapter(Context mContext){
		this.mContext = mContext;
	}
	
	public void setList(List<TradingRecordBean> list){
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty, so getView, which indexes list directly, is never asked
		// for a row.
		return (list!=null? list.size():0);
	}

	@Override
	public Object getItem(int position) {
		return (list!=null? list.get(position):null);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TradingRecordHolder trh = null;
		// The first use of a row inflates trading_record_item and caches its two text views in the
		// tag; recycled rows take the cached holder instead of searching again.
		if(null == convertView){
			trh = new TradingRecordHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.trading_record_item, null);
			trh.tvTradingRecordTime = (TextView) convertView.findViewById(R.id.tv_trading_record_time);
			trh.tvTradingRecordCost = (TextView) convertView.findViewById(R.id.tv_trading_record_cost);
			convertView.setTag(trh);
		}else{
			trh = (TradingRecordHolder) convertView.getTag();
		}
		TradingRecordBean bean = list.get(position);
		trh.tvTradingRecordTime.setText(bean.time);
		trh.tvTradingRecordCost.setText(bean.cost);
		return convertView;
	}

	class TradingRecordHolder{
		TextView tvTradingRecordTime;
		TextView tvTradingRecordCost;
	}
}
