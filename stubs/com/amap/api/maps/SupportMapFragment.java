/*
 * Stand-in for the map SDK's map fragment (package com.amap.api.maps): a support Fragment whose
 * view is a plain coloured area, and whose map keeps what the screen puts on it.
 */
package com.amap.api.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final AMap map = new AMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(222, 235, 214));
		return view;
	}

	public AMap getMap() {
		return map;
	}
}
