package com.alvinia.bean;

/**
 * 一卡通账户; status is a text, shown as the city.
 */
public class OneCardPassBean extends ResponeBase {

	public OneCardPassData data;

	public static class OneCardPassData {
		public String card_no;
		public String status;
		/**
		 * Text, so the amount is shown exactly as the backend sends it.
		 */
		public String amount;
	}
}
