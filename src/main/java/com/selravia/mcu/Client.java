/*
 * Provides the single SDK entry point over CRClient. login signs in with the device ID, device
 * model and SDK version. On success it starts a thread that blocks in recvNotify and calls the
 * NotifyCallback once that returns. stt_login holds the last login result and is -1 before login
 * and after logout. The static stream settings here are shared by every instance and are read by
 * RenderView when it builds stream requests.
 */
package com.selravia.mcu;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import client.CRClient;

import junit.framework.Assert;

public final class Client implements Runnable {
    private static final boolean FIX_ADDRESS = true;
    private static final String CLIENT_TYPE = "aMcuSdk";
    private static final String SDK_VERSION = "v7.0.13.221";
    private static final int STATUS_BEFORE_CREATE = -1;
    private static Client _client;
    protected static IResolution resolution = IResolution.QVGA;
    protected static int bps = 300;
    protected static int fps = 15;
    protected static String alg = "H264";
    protected static boolean isTranscode = true;
    private NotifyCallback callback;
    private int stt_login = STATUS_BEFORE_CREATE;
    private CRClient crClient = null;
    private Context context;

    private Client(Context context) {
        crClient = CRClient.singleton();
        this.context = context;
    }

    /**
     * The first call with a non-null context creates the instance and later contexts are ignored;
     * a null context before that returns null.
     */
    static public Client getInstance(Context context) {
        if (_client == null && context != null) {
            _client = new Client(context);
        }

        return _client;
    }

    public int login(String addr, int port, String usrName,
                      String password, String epid) {
        // Already logged in: returns 0 without starting a second notify thread.
        if (stt_login == 0) {
            return stt_login;
        }

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String dvcId = tm.getDeviceId();
		stt_login = crClient.loginByThirdParty(addr, port, usrName,
                epid, password, dvcId, FIX_ADDRESS, CLIENT_TYPE,
                android.os.Build.MODEL, getVersion());
		// third-party authentication states are reported as a wrong user or password
		if(stt_login == 28885 || stt_login == 28885) {
			stt_login = 24578;
		}

        if (stt_login == 0) {
            // Only a successful login starts the notify thread, which satisfies the assertion in
            // run.
            new Thread(this).start();
        }

        return stt_login;
    }

    public void logout() {
        crClient.logout();
        stt_login = STATUS_BEFORE_CREATE;
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    public void setNotifyCallback(NotifyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Assert.assertTrue("invalid client!", isValid());
        // Blocks while notifications arrive; a return is treated as a lost connection and reported
        // as an error.
        crClient.recvNotify();
        if (callback != null) {
            callback.notifyError();
        }

    }

    public boolean isValid() {
        return stt_login == 0;
    }

    public void setResolution(IResolution res) {
        resolution = res;
    }

    public void setBps(int bps) {
	// Clamps to 0..300: 500 becomes 300 and -5 becomes 0.
	bps = bps > 300 ? 300: bps;
        Client.bps = bps < 0 ? 0 : bps;
    }

    public void setFps(int fps) {
	// Clamps to 1..15: 30 becomes 15 and 0 becomes 1.
	fps = fps > 15 ? 15 : fps;
        Client.fps = fps < 1 ? 1 : fps;
    }

    public void setStreamType(IStreamType type) {
        switch (type) {
            case TRANSCODE:
                isTranscode = true;
                break;
            case REALTIME:
                isTranscode = false;
                break;
        }
    }

}
