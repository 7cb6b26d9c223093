/*
 * One card transaction with its time and cost as text; it carries no reply status.
 */
package com.alvinia.bean;

/**
 * 一卡通交易记录
 */
public class TradingRecordBean {

	public String time;
	public String cost;
}
