/*
 * Stand-in for the location SDK's live weather report (package com.amap.api.location): city,
 * weather and temperature, or an error report when the service could not be reached.
 */
package com.amap.api.location;

public class AMapLocalWeatherLive {

	private final AMapException exception;
	private final String city;
	private final String weather;
	private final String temperature;

	public AMapLocalWeatherLive(AMapException exception, String city, String weather,
			String temperature) {
		this.exception = exception;
		this.city = city;
		this.weather = weather;
		this.temperature = temperature;
	}

	public AMapException getAMapException() {
		return exception;
	}

	public String getCity() {
		return city;
	}

	public String getWeather() {
		return weather;
	}

	public String getTemperature() {
		return temperature;
	}
}
