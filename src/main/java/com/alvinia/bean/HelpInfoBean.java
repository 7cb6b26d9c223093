package com.alvinia.bean;

/**
 * 求助详情; reply is null until the request is answered.
 */
public class HelpInfoBean extends ResponeBase {

	public HelpInfoData data;

	public static class HelpInfoData {
		public String title;
		public String content;
		/**
		 * Null until the request is answered, so check it before reading remark or content.
		 */
		public HelpInfoReply reply;
	}

	public static class HelpInfoReply {
		public String remark;
		public String content;
	}
}
