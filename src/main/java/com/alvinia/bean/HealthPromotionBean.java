/*
 * Health promotion reply: a list of articles, each with title, content, picture and link.
 */
package com.alvinia.bean;

import java.util.List;

/**
 * 健康宣传
 */
public class HealthPromotionBean extends ResponeBase {

	public List<HealthPromotionData> data;

	public static class HealthPromotionData {
		public String title;
		public String content;
		public String pic;
		public String url;
	}
}
