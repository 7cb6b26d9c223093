/*
 * A plain bean with no checks or logic: each field starts at null or 0, and each getter returns
 * what the matching setter stored.
 */
package com.alvinia.video;

/**
 * One row of the video lists: a control unit (state 0), a region (state 1) or a camera (state 2),
 * with the ids that opening it needs.
 */
public class ListInfos {

	private String name;
	private int parentId;
	/**
	 * The id for the unit-based list calls; regionId is the one for the region-based calls.
	 */
	private int unitId;
	private int regionId;
	/**
	 * Holds 0, 1 or 2 as the class comment gives them; no value is rejected.
	 */
	private int state;
	/**
	 * String ids, the form in which getDeviceInfo and getRealPlayURL of VMSNetSDKUnitTest take
	 * them.
	 */
	private String caremaDeviceId;
	private int caremaType;
	private String caremaId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public int getRegionId() {
		return regionId;
	}

	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCaremaDeviceId() {
		return caremaDeviceId;
	}

	public void setCaremaDeviceId(String caremaDeviceId) {
		this.caremaDeviceId = caremaDeviceId;
	}

	public int getCaremaType() {
		return caremaType;
	}

	public void setCaremaType(int caremaType) {
		this.caremaType = caremaType;
	}

	public String getCaremaId() {
		return caremaId;
	}

	public void setCaremaId(String caremaId) {
		this.caremaId = caremaId;
	}
}
