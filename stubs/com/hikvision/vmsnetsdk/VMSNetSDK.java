/*
 * Stand-in for the video platform SDK (package com.hikvision.vmsnetsdk): a video platform that
 * answers from a platform description file instead of a server. The file holds the user and
 * password, and the control units, regions and cameras with their parents; it is read at each
 * login from the path in the system property PLATFORM_PROPERTY, by default
 * stubs/com/hikvision/vmsnetsdk/platform.json under the working directory. Any address reaches
 * it; a play URL is rtsp://<address>/<camera id>. Calls with a session that login did not give,
 * or that logout ended, answer null.
 */
package com.hikvision.vmsnetsdk;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMSNetSDK {

	/** System property naming the platform description file. */
	public static final String PLATFORM_PROPERTY = "vmsnetsdk.platform";
	private static final String DEFAULT_PLATFORM = "stubs/com/hikvision/vmsnetsdk/platform.json";

	private static final VMSNetSDK instance = new VMSNetSDK();

	/** The platform description, as the file holds it. */
	private static class Platform {
		String version;
		List<String> lines;
		String user;
		String password;
		List<ControlUnitInfo> controlUnits;
		List<RegionInfo> regions;
		List<Camera> cameras;
	}

	private static class Camera extends CameraInfo {
		int controlUnitID;
		int regionID;
	}

	private static class Session {
		final String servAddr;
		final Platform platform;

		Session(String servAddr, Platform platform) {
			this.servAddr = servAddr;
			this.platform = platform;
		}
	}

	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private int lastSession;

	public static VMSNetSDK getInstance() {
		return instance;
	}

	/** Null when the description can't be read. */
	private static Platform readPlatform() {
		String path = System.getProperty(PLATFORM_PROPERTY, DEFAULT_PLATFORM);
		try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			return new Gson().fromJson(reader, Platform.class);
		} catch (Exception e) {
			return null;
		}
	}

	public String getServerVersion(String servAddr) {
		Platform platform = servAddr == null ? null : readPlatform();
		return platform == null ? null : platform.version;
	}

	public List<String> getLineList(String servAddr) {
		Platform platform = servAddr == null ? null : readPlatform();
		return platform == null ? null : platform.lines;
	}

	/**
	 * @return the session ID, or null when the user or password is wrong or the platform can't
	 *         be reached
	 */
	public synchronized String login(String servAddr, String userName, String password) {
		Platform platform = servAddr == null ? null : readPlatform();
		if (platform == null || platform.user == null || !platform.user.equals(userName)
				|| platform.password == null || !platform.password.equals(password)) {
			return null;
		}
		String sessionID = String.valueOf(++lastSession);
		sessions.put(sessionID, new Session(servAddr, platform));
		return sessionID;
	}

	public synchronized boolean logout(String servAddr, String sessionID) {
		return platform(servAddr, sessionID) != null && sessions.remove(sessionID) != null;
	}

	private synchronized Platform platform(String servAddr, String sessionID) {
		Session session = sessionID == null ? null : sessions.get(sessionID);
		return session != null && session.servAddr.equals(servAddr) ? session.platform : null;
	}

	/** The control units whose parent is parentID; 0 gives the root units. */
	public List<ControlUnitInfo> getControlUnitList(String servAddr, String sessionID, int parentID) {
		Platform platform = platform(servAddr, sessionID);
		if (platform == null) {
			return null;
		}
		List<ControlUnitInfo> list = new ArrayList<ControlUnitInfo>();
		for (ControlUnitInfo unit : platform.controlUnits) {
			if (unit.parentID == parentID) {
				list.add(unit);
			}
		}
		return list;
	}

	/** The top regions of a control unit. */
	public List<RegionInfo> getRegionListFromCtrlUnit(String servAddr, String sessionID, int controlUnitID) {
		return regions(platform(servAddr, sessionID), controlUnitID, 0);
	}

	/** The regions inside a region. */
	public List<RegionInfo> getRegionListFromRegion(String servAddr, String sessionID, int regionID) {
		return regions(platform(servAddr, sessionID), -1, regionID);
	}

	private static List<RegionInfo> regions(Platform platform, int controlUnitID, int parentID) {
		if (platform == null) {
			return null;
		}
		List<RegionInfo> list = new ArrayList<RegionInfo>();
		for (RegionInfo region : platform.regions) {
			if (region.parentID == parentID && (controlUnitID < 0 || region.controlUnitID == controlUnitID)) {
				list.add(region);
			}
		}
		return list;
	}

	/** The cameras of a control unit that are in no region. */
	public List<CameraInfo> getCameraListFromCtrlUnit(String servAddr, String sessionID, int controlUnitID) {
		return cameras(platform(servAddr, sessionID), controlUnitID, 0);
	}

	public List<CameraInfo> getCameraListFromRegion(String servAddr, String sessionID, int regionID) {
		return cameras(platform(servAddr, sessionID), -1, regionID);
	}

	private static List<CameraInfo> cameras(Platform platform, int controlUnitID, int regionID) {
		if (platform == null) {
			return null;
		}
		List<CameraInfo> list = new ArrayList<CameraInfo>();
		for (Camera camera : platform.cameras) {
			if (camera.regionID == regionID && (controlUnitID < 0 || camera.controlUnitID == controlUnitID)) {
				list.add(camera);
			}
		}
		return list;
	}

	/** Null when no camera is served by that device. */
	public DeviceInfo getDeviceInfo(String servAddr, String sessionID, String deviceID) {
		return camera(platform(servAddr, sessionID), deviceID, null) != null ? new DeviceInfo() : null;
	}

	/** Null when the device serves no such camera. */
	public String getRealPlayURL(String servAddr, String sessionID, String deviceID, String cameraID) {
		Camera camera = camera(platform(servAddr, sessionID), deviceID, cameraID);
		return camera != null && cameraID != null ? "rtsp://" + servAddr + "/" + camera.cameraID : null;
	}

	/** The first camera of the device, with that ID unless cameraID is null. */
	private static Camera camera(Platform platform, String deviceID, String cameraID) {
		if (platform == null) {
			return null;
		}
		for (Camera camera : platform.cameras) {
			if (camera.deviceID.equals(deviceID) && (cameraID == null || camera.cameraID.equals(cameraID))) {
				return camera;
			}
		}
		return null;
	}
}
