/*
 * Stand-in for the location SDK's error report (package com.amap.api.location): an error code,
 * 0 for success, and a message.
 */
package com.amap.api.location;

public class AMapException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public AMapException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
