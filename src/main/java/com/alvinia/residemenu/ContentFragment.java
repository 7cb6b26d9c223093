package com.alvinia.residemenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocalWeatherForecast;
import com.amap.api.location.AMapLocalWeatherListener;
import com.amap.api.location.AMapLocalWeatherLive;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.alvinia.R;
import com.alvinia.activity.FileManagementActivity;
import com.alvinia.activity.LocationActivity;
import com.alvinia.activity.OneCarPassActivity;
import com.alvinia.activity.RemoteGuardActivity;
import com.alvinia.activity.SmartCallActivity;
import com.alvinia.util.LogUtil;
import com.alvinia.util.ToastUtils;
import com.alvinia.video.RealPlayVideo;

/**
 * @Description 登陆界面主Fragment
 */
@SuppressLint("ValidFragment")
public class ContentFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout relativeFileManagement, relativeSmartCall, relativeOneCarPass;
	private RelativeLayout relativeRemoteGuard, relativeLocation,relativeVideoMonitoring;
	private TextView tvBannerLocation;
	private Context mContext;
	private View rootView;
	// 获取位置信息
	private LocationManagerProxy mLocationManagerProxy;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// The inflated view is kept across onCreateView calls, so the views are looked up only
		// once per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.layout_content, null);
			relativeFileManagement = (RelativeLayout) rootView.findViewById(R.id.relative_file_management);
			relativeSmartCall = (RelativeLayout) rootView.findViewById(R.id.relative_smart_call);
			relativeOneCarPass = (RelativeLayout) rootView.findViewById(R.id.relative_one_car_pass);
			relativeRemoteGuard = (RelativeLayout) rootView.findViewById(R.id.relative_remote_guard);
			relativeLocation = (RelativeLayout) rootView.findViewById(R.id.relative_location);
			relativeVideoMonitoring = (RelativeLayout) rootView.findViewById(R.id.relative_video_monitoring);
			tvBannerLocation = (TextView) rootView.findViewById(R.id.tv_banner_location);
		}
		// A cached rootView can still be attached to the previous container; returning it without
		// detaching would fail when the new container adds it.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// init runs on every onCreateView, so weather and location requests are made again each
		// time the view is recreated.
		init();
		relativeFileManagement.setOnClickListener(this);
		relativeSmartCall.setOnClickListener(this);
		relativeOneCarPass.setOnClickListener(this);
		relativeRemoteGuard.setOnClickListener(this);
		relativeLocation.setOnClickListener(this);
		relativeVideoMonitoring.setOnClickListener(this);
		return rootView;
	}

	
	/** 
	 * @Title: init 
	 * @Description: 初始化(获取实时天气、位置)
	 */
	private void init() {
		// 初始化实时天气
		mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
		// Only live weather is requested; the forecast callback below is left empty.
		mLocationManagerProxy.requestWeatherUpdates(LocationManagerProxy.WEATHER_TYPE_LIVE, new AMapLocalWeatherListener() {
			
			@Override
			public void onWeatherLiveSearched(AMapLocalWeatherLive weatherLive) {
				// 获取实时天气
				if (weatherLive != null && weatherLive.getAMapException().getErrorCode() == 0) {
					// The banner shows city, weather and temperature separated by tabs, e.g.
					// "<city>\t<weather>\t25℃".
					tvBannerLocation.setText(weatherLive.getCity()+"\t"+weatherLive.getWeather()+"\t"+weatherLive.getTemperature()+"℃");
				}else {
					// A null result gives a message with an empty reason after the colon.
					ToastUtils.showToastMessage(mContext, "获取天气预报失败:"+(weatherLive == null ? "" : weatherLive.getAMapException().getErrorMessage()), 0);
				}
			}
			
			@Override
			public void onWeatherForecaseSearched(
					AMapLocalWeatherForecast weatherForecast) {
			}
		});
		// 获取位置
		mLocationManagerProxy.setGpsEnable(false);
		// Network positioning only, because GPS is switched off just above; updates come at most
		// every 60000 ms (1*60*1000) or after moving 15 units of distance.
		mLocationManagerProxy.requestLocationData(LocationProviderProxy.AMapNetwork, 1*60*1000, 15, new AMapLocationListener() {
			
			@Override
			public void onLocationChanged(Location location) {
			}
			
			@Override
			public void onLocationChanged(AMapLocation amapLocation) {
				// Only failures are acted on, and only by logging; a good fix is not used here.
				if (amapLocation == null || amapLocation.getAMapException().getErrorCode() != 0) {
					LogUtil.E("AmapErr", "Location ERR:"+(amapLocation == null ? "null" : String.valueOf(amapLocation.getAMapException().getErrorCode())));
				}
			}
			
			@Override
			public void onProviderDisabled(String provider) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent mIntent = null;
		if (v == relativeFileManagement) {
			mIntent = new Intent(getActivity(), FileManagementActivity.class);
		}else if (v == relativeSmartCall) {
			mIntent = new Intent(getActivity(), SmartCallActivity.class);
		}else if (v == relativeOneCarPass) {
			mIntent = new Intent(getActivity(), OneCarPassActivity.class);
		}else if (v == relativeRemoteGuard) {
			mIntent = new Intent(getActivity(), RemoteGuardActivity.class);
		}else if (v == relativeLocation) {
			mIntent = new Intent(getActivity(), LocationActivity.class);
		}else if (v == relativeVideoMonitoring) {
			mIntent = new Intent(getActivity(), RealPlayVideo.class);
		}
		if (mIntent != null) {
			startActivity(mIntent);
		}
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The proxy is destroyed with the view, and init creates a new one the next time the view
		// is built.
		mLocationManagerProxy.destroy();
	}
	
}
