/*
 * Reply holding a device's family numbers: up to three mobile numbers.
 */
package com.alvinia.bean;

/**
 * 设备的亲情号码
 */
public class AddUserPhoneBean extends ResponeBase {

	public AddUserPhoneData data;

	public static class AddUserPhoneData {
		public String mobile1;
		public String mobile2;
		public String mobile3;
	}
}
