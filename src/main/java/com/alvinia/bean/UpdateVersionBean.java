package com.alvinia.bean;

/**
 * 版本更新; data is null when the app is up to date.
 */
public class UpdateVersionBean extends ResponeBase {

	public UpdateVersionData data;

	public static class UpdateVersionData {
		public String content;
		/**
		 * Check data for null first, since it is null when the app is up to date.
		 */
		public String update_url;
	}
}
