/*
 * The sessions map is the only shared state, and each method that reads or writes it holds the
 * instance lock. islogin has to succeed for an address before the list, device and play-URL calls,
 * which look the session up by address and pass it to the SDK, or pass null if none is kept; the
 * SDK call itself runs outside the lock. The login-based *Test methods leave the map untouched and
 * walk from the first root control unit only as far as each check needs; the list and URL checks
 * count a non-null result, even an empty list, as success.
 */
package com.alvinia.video;

import android.util.Log;

import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.ControlUnitInfo;
import com.hikvision.vmsnetsdk.DeviceInfo;
import com.hikvision.vmsnetsdk.RegionInfo;
import com.hikvision.vmsnetsdk.VMSNetSDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's access to the video platform. It keeps one login session per platform address, so the
 * list and play calls take only the address. The *Test calls check the platform step by step,
 * each with a login of its own, and log what they get.
 */
public class VMSNetSDKUnitTest {

	private final static String TAG = "VMSNetSDKUnitTest";

	private final VMSNetSDK sdk = VMSNetSDK.getInstance();

	/** 平台地址 -> 登录会话 */
	private final Map<String, String> sessions = new HashMap<String, String>();

	/**
	 * Null when no session is kept for the address; callers pass it straight on to the SDK.
	 */
	private synchronized String session(String servAddr) {
		return sessions.get(servAddr);
	}

	/**
	 * Logs in unless a session for the address is already kept.
	 * 
	 * @return whether a session for the address is kept now
	 */
	public synchronized boolean islogin(String servAddr, String userName, String password) {
		// A kept session wins even if other credentials are given; call loginOut first to switch
		// user.
		if (sessions.get(servAddr) != null) {
			return true;
		}
		String sessionID = sdk.login(servAddr, userName, password);
		// Nothing is stored on failure, so the next islogin call for the address tries again.
		if (sessionID == null) {
			Log.e(TAG, "login fail:" + servAddr);
			return false;
		}
		sessions.put(servAddr, sessionID);
		return true;
	}

	public synchronized void loginOut(String servAddr) {
		// Removing first means a second loginOut for the same address sends no logout.
		String sessionID = sessions.remove(servAddr);
		if (sessionID != null) {
			sdk.logout(servAddr, sessionID);
		}
	}

	/** unitId 0 gives the root units. */
	public List<ControlUnitInfo> getControlUnitList(String servAddr, int unitId) {
		return sdk.getControlUnitList(servAddr, session(servAddr), unitId);
	}

	public List<RegionInfo> getRegionListFromCtrlUnit(String servAddr, int unitId) {
		return sdk.getRegionListFromCtrlUnit(servAddr, session(servAddr), unitId);
	}

	public List<CameraInfo> getCameraListFromCtrlUnit(String servAddr, int unitId) {
		return sdk.getCameraListFromCtrlUnit(servAddr, session(servAddr), unitId);
	}

	public List<RegionInfo> getRegionListFromRegion(String servAddr, int regionId) {
		return sdk.getRegionListFromRegion(servAddr, session(servAddr), regionId);
	}

	public List<CameraInfo> getCameraListFromRegion(String servAddr, int regionId) {
		return sdk.getCameraListFromRegion(servAddr, session(servAddr), regionId);
	}

	public DeviceInfo getDeviceInfo(String servAddr, String deviceId) {
		return sdk.getDeviceInfo(servAddr, session(servAddr), deviceId);
	}

	/**
	 * The platform knows the camera by device and camera id; the type does not change the URL.
	 */
	public String getRealPlayURL(String servAddr, String deviceId, String cameraId, int cameraType) {
		return sdk.getRealPlayURL(servAddr, session(servAddr), deviceId, cameraId);
	}

	public String getServerVersion(String servAddr) {
		// Needs no session, so it works before islogin.
		String version = sdk.getServerVersion(servAddr);
		Log.i(TAG, "getServerVersion:" + version);
		return version;
	}

	public boolean getLineTest(String servAddr, String userName, String password) {
		List<String> lines = sdk.getLineList(servAddr);
		Log.i(TAG, "getLineTest:" + lines);
		// Only null counts as failure; an empty list of lines passes.
		return lines != null;
	}

	public boolean loginTest(String servAddr, String userName, String password) {
		String sessionID = sdk.login(servAddr, userName, password);
		Log.i(TAG, "loginTest:" + sessionID);
		// The && skips logout when no session came back, and true needs both the login and the
		// logout to succeed.
		return sessionID != null && sdk.logout(servAddr, sessionID);
	}

	public boolean getControlUnitListTest(String servAddr, String userName, String password) {
		String sessionID = sdk.login(servAddr, userName, password);
		// Unit id 0 asks for the root units, as in getControlUnitList.
		List<ControlUnitInfo> units = sdk.getControlUnitList(servAddr, sessionID, 0);
		Log.i(TAG, "getControlUnitListTest:" + (units == null ? null : units.size()));
		sdk.logout(servAddr, sessionID);
		return units != null;
	}

	public boolean getRegionListTest(String servAddr, String userName, String password) {
		String sessionID = sdk.login(servAddr, userName, password);
		List<RegionInfo> regions = null;
		ControlUnitInfo unit = firstRootUnit(servAddr, sessionID);
		if (unit != null) {
			// Only the first root unit's regions are checked; with no root unit, regions stays
			// null and the check fails.
			regions = sdk.getRegionListFromCtrlUnit(servAddr, sessionID, unit.controlUnitID);
		}
		Log.i(TAG, "getRegionListTest:" + (regions == null ? null : regions.size()));
		sdk.logout(servAddr, sessionID);
		return regions != null;
	}

	public boolean getCameraListTest(String servAddr, String userName, String password) {
		String sessionID = sdk.login(servAddr, userName, password);
		List<CameraInfo> cameras = firstCameras(servAddr, sessionID);
		Log.i(TAG, "getCameraListTest:" + (cameras == null ? null : cameras.size()));
		sdk.logout(servAddr, sessionID);
		return cameras != null;
	}

	public boolean getRealPlayURLTest(String servAddr, String userName, String password) {
		String sessionID = sdk.login(servAddr, userName, password);
		String url = null;
		List<CameraInfo> cameras = firstCameras(servAddr, sessionID);
		// An empty camera list leaves url null, so the check fails without asking for a URL.
		if (cameras != null && cameras.size() > 0) {
			url = sdk.getRealPlayURL(servAddr, sessionID, cameras.get(0).deviceID, cameras.get(0).cameraID);
		}
		Log.i(TAG, "getRealPlayURLTest:" + url);
		sdk.logout(servAddr, sessionID);
		return url != null;
	}

	private ControlUnitInfo firstRootUnit(String servAddr, String sessionID) {
		List<ControlUnitInfo> units = sdk.getControlUnitList(servAddr, sessionID, 0);
		// Null for both a null and an empty list, so callers need one check.
		return units != null && units.size() > 0 ? units.get(0) : null;
	}

	/** The cameras of the first root unit. */
	private List<CameraInfo> firstCameras(String servAddr, String sessionID) {
		ControlUnitInfo unit = firstRootUnit(servAddr, sessionID);
		// Null when there is no root unit, otherwise whatever the SDK returns for that unit.
		return unit == null ? null : sdk.getCameraListFromCtrlUnit(servAddr, sessionID, unit.controlUnitID);
	}
}
