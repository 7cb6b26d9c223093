/*
 * Stand-in for the video platform SDK's camera (package com.hikvision.vmsnetsdk): the camera, the
 * device that serves its stream, and its type.
 */
package com.hikvision.vmsnetsdk;

public class CameraInfo {

	public String cameraID;
	public String deviceID;
	public int cameraType;
	public String name;
}
