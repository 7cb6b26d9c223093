/*
 * Declares a player that is given its parameters and a message callback, started on a SurfaceView,
 * where it can fail with NetException, and stopped; the constants are its event codes.
 */
package com.alvinia.video;

import android.view.SurfaceView;

public abstract class MediaPlayer {
	
	public static final int PLAY_RTSP_SUCCESS = 10000;
	public static final int START_OPEN_FAILED = 10001;
	public static final int PLAY_DISPLAY_SUCCESS = 10002;
	public static final int STOP_SUCCESS = 10003;

	public abstract void setMessageCallback(
			MediaPlayerMessageCallback callback, int id);

	public abstract void setParam(int channelId, String server_url, String user, String psd);
	
	public abstract void stop();
	
	public abstract void start(SurfaceView surface) throws NetException;

}
