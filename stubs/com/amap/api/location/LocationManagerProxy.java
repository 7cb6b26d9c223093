/*
 * Stand-in for the location SDK's entry point (package com.amap.api.location). Location requests
 * go to Android's LocationManager and hand on the device's own fixes. The live-weather service
 * cannot be reached from here: a request reports WEATHER_UNREACHABLE with a message, unless
 * setWeather has given the weather to report.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {

	public static final int WEATHER_TYPE_LIVE = 1;

	/** Error code of a weather request while the service is unreachable. */
	public static final int WEATHER_UNREACHABLE = 27;

	private static AMapLocalWeatherLive weatherLive;

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private boolean destroyed;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Sets the live weather that later requests report. A null city makes the service
	 * unreachable again.
	 */
	public static void setWeather(String city, String weather, String temperature) {
		weatherLive = city == null ? null
				: new AMapLocalWeatherLive(new AMapException(0, ""), city, weather, temperature);
	}

	/**
	 * Reports on the main thread, once, unless destroy comes first.
	 */
	public void requestWeatherUpdates(int weatherType, final AMapLocalWeatherListener listener) {
		final AMapLocalWeatherLive live = weatherLive != null ? weatherLive
				: new AMapLocalWeatherLive(new AMapException(WEATHER_UNREACHABLE,
						"weather service unreachable"), null, null, null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					listener.onWeatherLiveSearched(live);
				}
			}
		});
	}

	/**
	 * Requests listen to the named provider only, so the GPS switch changes nothing here.
	 */
	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location, new AMapException(0, "")));
			}

			@Override
			public void onProviderDisabled(String name) {
				listener.onProviderDisabled(name);
			}

			@Override
			public void onProviderEnabled(String name) {
				listener.onProviderEnabled(name);
			}

			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				listener.onStatusChanged(name, status, extras);
			}
		};
		locationManager.requestLocationUpdates(provider, minTime, minDistance, forward,
				Looper.getMainLooper());
		listeners.add(forward);
	}

	/**
	 * Stops every request of this proxy; reports still pending are dropped.
	 */
	public void destroy() {
		destroyed = true;
		for (LocationListener l : listeners) {
			locationManager.removeUpdates(l);
		}
		listeners.clear();
	}
}
