/*
 * Help request history reply: each entry has its id, text, creation time, and a status code with
 * its display text.
 */
package com.alvinia.bean;

import java.util.List;

/**
 * 求助记录
 */
public class HistoryHelpBean extends ResponeBase {

	public List<HistoryHelpData> data;

	public static class HistoryHelpData {
		public int id;
		public String title;
		public String content;
		public String create_time;
		public int status;
		public String status_text;
	}
}
