/*
 * Health reading reply: one datetime and a list of readings, each shown as a title, value and
 * unit.
 */
package com.alvinia.bean;

import java.util.List;

/**
 * 健康信息
 */
public class HealthInformationBean extends ResponeBase {

	public HealthInformationData data;

	public static class HealthInformationData {
		public String datetime;
		public List<HealthInformationInfo> info;

		public static class HealthInformationInfo {
			public String title;
			public String value;
			public String unit;
		}
	}
}
