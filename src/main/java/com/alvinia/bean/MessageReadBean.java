/*
 * Unread message reply; data.count is the number of unread messages.
 */
package com.alvinia.bean;

/**
 * 未读消息数
 */
public class MessageReadBean extends ResponeBase {

	public MessageReadData data;

	public static class MessageReadData {
		public int count;
	}
}
