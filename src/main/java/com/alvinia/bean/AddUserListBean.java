/*
 * Member list reply: each entry pairs a person with a device serial and the video account's name
 * and password.
 */
package com.alvinia.bean;

import java.util.List;

/**
 * 成员列表
 */
public class AddUserListBean extends ResponeBase {

	public List<DeviceUserInfo> data;

	public static class DeviceUserInfo {
		public int person_id;
		public String person_name;
		public String relationship;
		public String mobile;
		public String device_sn;
		public String video_name;
		public String video_pwd;
	}
}
