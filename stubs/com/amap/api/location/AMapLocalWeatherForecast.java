/*
 * Stand-in for the location SDK's weather forecast (package com.amap.api.location). No caller
 * reads it and no forecast is ever delivered.
 */
package com.amap.api.location;

public class AMapLocalWeatherForecast {
}
