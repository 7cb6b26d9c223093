package com.alvinia.bean;

/**
 * 绑定设备返回; the device keys are camelCase in JSON as here.
 */
public class AddDeviceBean extends ResponeBase {

	/**
	 * Null when the reply carries no data object.
	 */
	public AddDeviceData data;

	public static class AddDeviceData {
		public String deviceSn;
		public String deviceId;
		public String personId;
		public String deviceType;
		public String relationship;
	}
}
