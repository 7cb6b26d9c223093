package com.alvinia.bean;

/**
 * Fields every backend reply carries: status 1 means success, message is shown to the user.
 */
public class ResponeBase {

	public String message;
	/**
	 * 0 when the reply leaves it out, which reads as failure because only 1 is success.
	 */
	public int status;
}
