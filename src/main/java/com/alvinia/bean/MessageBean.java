package com.alvinia.bean;

import java.util.List;

/**
 * 消息列表; is_read is 1 for a read message, 0 otherwise.
 */
public class MessageBean extends ResponeBase {

	public List<MessageData> data;

	public static class MessageData {
		public String title;
		public String content;
		/**
		 * 1 is read and 0 unread. Gson also leaves it 0 when the key is absent.
		 */
		public int is_read;
		public String url;
	}
}
