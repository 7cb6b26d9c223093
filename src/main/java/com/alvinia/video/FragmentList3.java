/*
 * Lists the sub-regions and cameras of one region. On the first resume with no rows, a background
 * task queries the SDK by mRegionID for child regions and cameras. On the UI thread it then
 * appends them as ListInfos rows with state 1 or 2 and passes them to the adapter. Tapping a
 * region pushes another FragmentList3 for that region, so regions nest to any depth; tapping a
 * camera opens LiveActivity.
 */
package com.alvinia.video;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.RegionInfo;
import com.alvinia.MyApplication;
import com.alvinia.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentList3 extends Fragment implements AdapterView.OnItemClickListener {

	private ListView mListView;

	private ListAdapter mAdapter;

	private List<RegionInfo> mRegionInfos;

	private List<CameraInfo> mCameraList;

	private List<ListInfos> mListDatas = new ArrayList<ListInfos>();

	/**
	 * Region whose children are shown; only the one-argument constructor sets it, so the
	 * no-argument constructor leaves it at 0.
	 */
	private int mRegionID;
	
	private RealPlayVideo mActivity;

	public FragmentList3() {
		super();
	}

	public FragmentList3(int regionID) {
		super();
		mRegionID = regionID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.video_list, container, false);
		
		mActivity =(RealPlayVideo) getActivity();

		mListView = (ListView) v.findViewById(R.id.video_list);
		mListView.setOnItemClickListener(this);

		mAdapter = new ListAdapter(getActivity(), mListDatas);
		mListView.setAdapter(mAdapter);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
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

			// Unlike FragmentList2, no islogin call is made before these queries.
			mRegionInfos = MyApplication.getInstance().unitTest.getRegionListFromRegion(mActivity.getServAddr(), mRegionID);

			mCameraList = MyApplication.getInstance().unitTest.getCameraListFromRegion(mActivity.getServAddr(), mRegionID);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Regions come before cameras. A null or empty result adds no rows, so if both are
			// empty the list stays empty and the next resume queries again.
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
		// There is no case 0 because this list never holds control-unit rows; on an empty list the
		// adapter's getState returns 0, which falls to default and does nothing.
		switch (mAdapter.getState(pos)) {

		case 1:

			mActivity.pushFragment(new FragmentList3(mAdapter.getRegionId(pos)));
			break;
		case 2:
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
