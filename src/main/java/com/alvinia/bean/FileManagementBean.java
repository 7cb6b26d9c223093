package com.alvinia.bean;

import java.util.List;

/**
 * 档案管理读数，也是报警设置项 (name is the form field a setting is saved under)
 */
public class FileManagementBean extends ResponeBase {

	public List<FileManagementData> data;

	public static class FileManagementData {
		public String name;
		public String title;
		/**
		 * Kept as text and edited in place on the settings screen.
		 */
		public String value;
		public String unit;
	}
}
