/*
 * Shows one level of the control-unit tree as a flat list. On the first resume with no rows, a
 * background task logs in with the host activity's address and credentials. It then fetches the
 * child control units, regions and cameras of mUnitId into three shared fields. onPostExecute, on
 * the UI thread, turns those fields into ListInfos rows tagged by state and hands them to the
 * adapter. A tap on a unit pushes another FragmentList2, a tap on a region pushes a FragmentList3,
 * and a tap on a camera opens LiveActivity.
 */
package com.alvinia.video;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.ControlUnitInfo;
import com.hikvision.vmsnetsdk.RegionInfo;
import com.alvinia.MyApplication;
import com.alvinia.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentList2 extends Fragment implements AdapterView.OnItemClickListener {

	private ListView mListView;

	private ListAdapter mAdapter;

	private List<ControlUnitInfo> mCtrlUnitList;

	private List<RegionInfo> mRegionInfos;

	private List<CameraInfo> mCameraList;

	/**
	 * Rows shared by reference with the adapter; it starts empty and only onPostExecute adds to
	 * it, so a non-empty list means the level is already loaded.
	 */
	private List<ListInfos> mListDatas = new ArrayList<ListInfos>();

	/**
	 * Control unit whose children are listed; 0 marks the root, which doInBackground resolves to
	 * the first unit the server returns.
	 */
	private int mUnitId = 0;
	
	private RealPlayVideo mActivity;

	public FragmentList2() {

	}

	public FragmentList2(int id) {
		mUnitId = id;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.video_list, container, false);
		
		// The host must be a RealPlayVideo, which supplies the server address, the credentials and
		// pushFragment.
		mActivity =(RealPlayVideo) getActivity();
		mListView = (ListView) v.findViewById(R.id.video_list);
		TextView emptyView = (TextView) v.findViewById(R.id.empty_text);
		mListView.setOnItemClickListener(this);

		mAdapter = new ListAdapter(mActivity, mListDatas);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(emptyView);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when empty, so coming back to this fragment keeps its rows instead of
		// appending the same rows a second time.
		if (mListDatas == null || mListDatas.size() <= 0) {
			new GetControlUnitList2().execute();
		}

	}

	private class GetControlUnitList2 extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. If login fails, mCtrlUnitList keeps its old value (null on
			// the first load), and then no regions or cameras are fetched either.
			boolean ret = MyApplication.getInstance().unitTest.islogin(mActivity.getServAddr(), mActivity.getUserName(),
					mActivity.getPassWord());

			if (ret) {
				Log.e("", "doInBackground-----mUnitId = " + mUnitId);
				mCtrlUnitList = MyApplication.getInstance().unitTest.getControlUnitList(mActivity.getServAddr(), mUnitId);
			}
			Log.e("", "doInBackground-----mCtrlUnitList = " + mCtrlUnitList);
			// At the root (id 0) the first unit returned, the platform's centre unit, is the parent
			// for all three lists, and if none is returned nothing more is queried; a tapped unit
			// is the parent of its own lists.
			if (mCtrlUnitList != null && (mUnitId != 0 || mCtrlUnitList.size() > 0)) {
				int unitId = mUnitId;
				if (mUnitId == 0) {
					// Example: if the root query returns units 5 and 8, unitId becomes 5 and the
					// unit list is replaced by the children of 5. Unit 8 is not shown.
					unitId = mCtrlUnitList.get(0).controlUnitID;
					mCtrlUnitList = MyApplication.getInstance().unitTest.getControlUnitList(mActivity.getServAddr(), unitId);
				}

				mRegionInfos = MyApplication.getInstance().unitTest.getRegionListFromCtrlUnit(mActivity.getServAddr(), unitId);

				mCameraList = MyApplication.getInstance().unitTest.getCameraListFromCtrlUnit(mActivity.getServAddr(), unitId);
				Log.e("", "doInBackground-----mCtrlUnitList = " + mCtrlUnitList);
				Log.e("", "doInBackground-----mRegionInfos = " + mRegionInfos);
				Log.e("", "doInBackground-----mCameraList = " + mCameraList);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Rows are appended units first, then regions, then cameras. State 0, 1 or 2 records
			// the kind of each row for onItemClick and for the adapter's icon.
			if (mCtrlUnitList != null && mCtrlUnitList.size() > 0) {
				for (int i = 0; i < mCtrlUnitList.size(); i++) {
					ListInfos infos = new ListInfos();
					infos.setName(mCtrlUnitList.get(i).name);
					infos.setParentId(mCtrlUnitList.get(i).parentID);
					infos.setUnitId(mCtrlUnitList.get(i).controlUnitID);
					infos.setState(0);

					Log.e("", "onPostExecute---name = " + mCtrlUnitList.get(i).name);
					Log.e("", "onPostExecute---parentID = " + mCtrlUnitList.get(i).parentID);
					Log.e("", "onPostExecute---controlUnitID = " + mCtrlUnitList.get(i).controlUnitID);

					mListDatas.add(infos);
				}
			}
			if (mRegionInfos != null && mRegionInfos.size() > 0) {
				for (int i = 0; i < mRegionInfos.size(); i++) {
					ListInfos infos = new ListInfos();
					infos.setName(mRegionInfos.get(i).name);
					infos.setParentId(mRegionInfos.get(i).parentID);
					infos.setUnitId(mRegionInfos.get(i).controlUnitID);
					infos.setRegionId(mRegionInfos.get(i).regionID);
					infos.setState(1);
					mListDatas.add(infos);
				}
			}
			if (mCameraList != null && mCameraList.size() > 0) {
				for (int i = 0; i < mCameraList.size(); i++) {
					ListInfos infos = new ListInfos();
					infos.setName(mCameraList.get(i).name);
					// Camera rows keep the device id, the camera type and the camera id, the three
					// values later passed to LiveActivity.
					infos.setCaremaDeviceId(mCameraList.get(i).deviceID);
					infos.setCaremaType(mCameraList.get(i).cameraType);
					infos.setCaremaId(mCameraList.get(i).cameraID);
					infos.setState(2);

					mListDatas.add(infos);
				}
			}
			mAdapter.setDataChange(mListDatas);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The position indexes the same list that was filled above, so the row's state picks the
		// kind of screen to open.
		switch (mAdapter.getState(pos)) {
		case 0:

			mActivity.pushFragment(new FragmentList2(mAdapter.getCtrlUnitId(pos)));

			break;
		case 1:

			mActivity.pushFragment(new FragmentList3(mAdapter.getRegionId(pos)));
			break;
		case 2:
			// A camera tap starts live view, with the row's camera values carried under these
			// exact extra keys.
			Intent intent = new Intent(getActivity(), LiveActivity.class);
			intent.putExtra("camara_device_id", mAdapter.getCamaraDeviceId(pos));
			intent.putExtra("camara_id", mAdapter.getCamaraId(pos));
			intent.putExtra("camara_type", mAdapter.getCamaraType(pos));
			startActivity(intent);

			break;

		default:
			break;

		}
	}
}
