/*
 * Chooses whether a stream is requested transcoded or in real time.
 */
package com.selravia.mcu;

public enum IStreamType {
	TRANSCODE,
	REALTIME;
}
