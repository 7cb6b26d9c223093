/*
 * Track history reply: the points of a past route, each a latitude and longitude string.
 */
package com.alvinia.bean;

import java.util.List;

/**
 * 历史轨迹的点
 */
public class HistoryLocationBean extends ResponeBase {

	public List<HistoryLocationData> data;

	public static class HistoryLocationData {
		public String lat;
		public String lng;
	}
}
