/*
 * Stand-in for the video platform SDK's region (package com.hikvision.vmsnetsdk): a group of
 * cameras under a control unit; parentID is the enclosing region, 0 for a top region of the unit.
 */
package com.hikvision.vmsnetsdk;

public class RegionInfo {

	public int regionID;
	public int parentID;
	public int controlUnitID;
	public String name;
}
