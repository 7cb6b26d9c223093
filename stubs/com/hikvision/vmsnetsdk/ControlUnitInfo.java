/*
 * Stand-in for the video platform SDK's control unit (package com.hikvision.vmsnetsdk): a node of
 * the platform's tree; parentID 0 marks a root unit.
 */
package com.hikvision.vmsnetsdk;

public class ControlUnitInfo {

	public int controlUnitID;
	public int parentID;
	public String name;
}
