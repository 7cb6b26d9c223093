package com.alvinia.bean;

/**
 * 当前位置; lat and lng are decimal strings.
 */
public class LocationBean extends ResponeBase {

	public LocationData data;

	public static class LocationData {
		public String lat;
		public String lng;
		/**
		 * Null when the reply leaves the address out.
		 */
		public String address;
	}
}
