/*
 * Receives a player's event code together with two integer arguments.
 */
package com.alvinia.video;

public interface MediaPlayerMessageCallback {
	
	void onMessageCallback(int msg, int channel, int preChannelId);

}
