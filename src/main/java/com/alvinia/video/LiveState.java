/*
 * Names the lifecycle states that a LivePlayer reports through GetState.
 */
package com.alvinia.video;

public enum LiveState {

	INIT, STREAM, DISPLAY, RELEASE
}
