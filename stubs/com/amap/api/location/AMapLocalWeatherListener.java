/*
 * Stand-in for the location SDK's weather listener (package com.amap.api.location).
 */
package com.amap.api.location;

public interface AMapLocalWeatherListener {

	void onWeatherLiveSearched(AMapLocalWeatherLive weatherLive);

	void onWeatherForecaseSearched(AMapLocalWeatherForecast weatherForecast);
}
