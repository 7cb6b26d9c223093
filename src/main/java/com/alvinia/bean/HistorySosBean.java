/*
 * SOS history reply: when each alarm was raised and the address given.
 */
package com.alvinia.bean;

import java.util.List;

/**
 * SOS记录
 */
public class HistorySosBean extends ResponeBase {

	public List<HistorySosData> data;

	public static class HistorySosData {
		public String create_time;
		public String address;
	}
}
