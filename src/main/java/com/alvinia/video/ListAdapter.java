/*
 * Adapter that shows ListInfos rows as an icon plus a name, and offers per-row getters that the
 * list fragments call on a click. It keeps a reference to the fragment's list, not a copy, so rows
 * added to that list appear once setDataChange calls notifyDataSetChanged. Each getter returns 0
 * or null when the list is null or empty, and otherwise indexes the list directly.
 */
package com.alvinia.video;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinia.R;

import java.util.List;

public class ListAdapter extends BaseAdapter {
	/**
	 * Holds rows of every kind, units, regions and cameras, not only control units.
	 */
	List<ListInfos> mCtrlUnitList;
	private Context mContext;

	public ListAdapter(Context context, List<ListInfos> list) {
		super();
		this.mContext = context;
		this.mCtrlUnitList = list;
	}

	/**
	 * The fragments pass the same list they gave the constructor, so the reference stays the same
	 * and the refresh is what matters.
	 */
	public void setDataChange(List<ListInfos> list) {
		this.mCtrlUnitList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCtrlUnitList == null ? 0 : mCtrlUnitList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCtrlUnitList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String getCtrlUnitName(int pos) {
		String name = null;
		if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
			name = mCtrlUnitList.get(pos).getName();
			Log.e("", "getCtrlUnitName name = " + name);

		}
		return name;
	}

	/**
	 * Returns 0 for a null or empty list, the same value that FragmentList2 treats as the root.
	 */
	public int getCtrlUnitId(int pos) {
		int id = 0;
		if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
			id = mCtrlUnitList.get(pos).getUnitId();
			Log.e("", "getCtrlUnitName name = " + id);

		}
		return id;
	}

	public int getRegionId(int pos) {
		int id = 0;
		if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
			id = mCtrlUnitList.get(pos).getRegionId();
			Log.e("", "getCtrlUnitName name = " + id);

		}
		return id;
	}

	public String getCamaraDeviceId(int pos) {
		String id = null;
		if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
			id = mCtrlUnitList.get(pos).getCaremaDeviceId();
			Log.e("", "getCamaraDeviceId ID = " + id);

		}
		return id;
	}

	public String getCamaraId(int pos) {
		String id = null;
		if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
			id = mCtrlUnitList.get(pos).getCaremaId();
			Log.e("", "getCamaraId ID = " + id);

		}
		return id;
	}

	public int getCamaraType(int pos) {
		int id = 0;
		if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
			id = mCtrlUnitList.get(pos).getCaremaType();
			Log.e("", "getCamaraType ID = " + id);

		}
		return id;
	}

	public int getState(int pos) {
		int state = 0;
		if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
			state = mCtrlUnitList.get(pos).getState();
			Log.e("", "getState state = " + state);

		}
		return state;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			// Inflated with a null parent, so the layout parameters on the root of list_text are
			// not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_text, null);

			holder.listText = (TextView) convertView.findViewById(R.id.text);
			holder.imageView = (ImageView) convertView.findViewById(R.id.left_image);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.listText.setText(getCtrlUnitName(position));
		// State 0 rows get the centre icon; regions, cameras and unknown states all share
		// video_icon.
		switch (getState(position)) {
		case 0:
			holder.imageView.setImageResource(R.drawable.video_list_center);
			break;
		case 1:
			holder.imageView.setImageResource(R.drawable.video_icon);
			break;
		case 2:
			holder.imageView.setImageResource(R.drawable.video_icon);
			break;
			
		default:
			holder.imageView.setImageResource(R.drawable.video_icon);
			break;
		}
		return convertView;
	}

	/**
	 * Keeps the two child views on the recycled row, so findViewById runs once per inflated row
	 * and not on every bind.
	 */
	private static class ViewHolder {
		TextView listText;
		ImageView imageView;
	}

}
