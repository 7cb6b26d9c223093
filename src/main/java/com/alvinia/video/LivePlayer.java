/*
 * Adds to the MediaPlayer contract a way to ask for the player's current LiveState.
 */
package com.alvinia.video;

public abstract class LivePlayer extends MediaPlayer {

	public abstract LiveState GetState();
}
