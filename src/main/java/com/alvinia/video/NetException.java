/*
 * Checked exception that pairs a message with an integer error code given at construction.
 */
package com.alvinia.video;

public class NetException extends Exception {

	private static final long serialVersionUID = 1L;
	private static final int NO_ERROR = 0;

	private int mErrorCode = NO_ERROR;

	public NetException(String des, int errCode) {
		super(des);
		mErrorCode = errCode;
	}
}
