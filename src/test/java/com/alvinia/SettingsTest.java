/*
 * Exercises the settings screen reached from the home screen's row: the version check and its
 * update dialog, the update's download with its progress notification and removal, and the
 * message-push switch. The update tests fetch over HTTP from backend and watch the downloaded file
 * on the device's storage folder. Constants.IS_DOWNING is read as the busy flag that has to clear
 * once a download ends, whichever way it ends. The push switch is checked in the api_key shared
 * preferences after the screen is destroyed.
 */
package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;

import com.alvinia.activity.SetEquipmentActivity;
import com.alvinia.util.Constants;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Settings (menu row): check for update and download it, message-push switch. */
public class SettingsTest extends AppTestBase {

	@Test
	public void updateIsOfferedDownloadedWholeAndRemovedWhenNotSignedLikeTheApp() throws Exception {
		makeDeviceFolders();
		File apk = new File("/mnt/sdcard/AlviNia.apk");
		// Deleted first so a file left by an earlier run can't satisfy the length wait below.
		apk.delete();
		Activity set = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_set_equipment);
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog(); // the login's
		click(set, R.id.relative_check_version);
		// A dialog other than the login's one means the version check has answered.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != loading);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String shown = screen(dialog.getWindow().getDecorView());
		// The title, the first change note and the download button must all be in the dialog.
		assertTrue(shown, shown.contains("软件版本更新") && shown.contains("1. 新增轨迹回放") && shown.contains("button: 立即下载"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the button's listener: the download starts
		set.findViewById(R.id.relative_check_version).performClick();
		// A second check while the download runs gives the busy toast instead of a new offer.
		assertEquals("正在下载中..", ShadowToast.getTextOfLatestToast());

		// the file arrives whole before the main thread hears of 100 %
		long size;
		// The expected size is read from the same file URL, so no length is written into the test.
		try (InputStream in = new URL(backend.url() + "files/AlviNia.apk").openStream()) {
			size = in.readAllBytes().length;
		}
		long end = System.currentTimeMillis() + 10000;
		// The main looper isn't run in this wait, so the file must be written off the main thread;
		// the 10 s deadline keeps a stalled download from hanging the test.
		while (apk.length() != size && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(size, apk.length());

		// progress shows in the notification, which goes once the file is checked and deleted
		ShadowNotificationManager nm = shadowOf((NotificationManager) set.getSystemService(Context.NOTIFICATION_SERVICE));
		// Main-thread tasks run one at a time until the first notification is posted; the file
		// check ends the loop should the file go first.
		while (apk.exists() && nm.size() == 0) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Notification progress = nm.getAllNotifications().get(0);
		assertEquals(R.layout.notification_layout, progress.contentView.getLayoutId());
		assertEquals(R.drawable.notification_logo, progress.icon);
		idleUntil(() -> !apk.exists());
		// Once the file is gone the progress notification is gone too.
		assertEquals(0, nm.size());
		assertNull(shadowOf(set).getNextStartedActivity()); // no installer for a file not signed like the app

		backend.release(null, null);
		click(set, R.id.relative_check_version);
		// After release(null, null) the check ends in the up-to-date toast instead of an offer.
		idleUntil(() -> "当前已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadWithoutALengthOrOverADroppedNetworkEndsAndIsNoLongerBusy() throws Exception {
		makeDeviceFolders();
		File apk = new File("/mnt/sdcard/AlviNia.apk");
		Activity set = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_set_equipment);
		// From here the backend serves files without a length, so progress can't be taken from a
		// total.
		backend.unsizedFiles = true;
		offer(set).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the file is checked once the stream ends, and removed as not signed like the app
		idleUntil(() -> !Constants.IS_DOWNING);
		assertFalse(apk.exists());
		// No progress notification is left behind either.
		assertEquals(0, shadowOf((NotificationManager) set.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		AlertDialog dialog = offer(set);
		backend.stop(); // the network drops before the download
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// showedToast looks through every toast shown, not just the latest.
		idleUntil(() -> ShadowToast.showedToast("网络连接失败，请检查网络"));
		// The failure also clears the busy flag, so a later download can start.
		assertFalse(Constants.IS_DOWNING);
	}

	/** Checks for an update on the settings screen and returns the dialog that offers it. */
	private static AlertDialog offer(Activity set) throws Exception {
		// Remembered so the wait can tell the new offer from any dialog shown before, an earlier
		// offer included.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(set, R.id.relative_check_version);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void messagePushSwitchIsKeptWhenTheScreenCloses() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		click(home, R.id.relative_set_equipment);
		// Built with a controller so the screen can be destroyed fully and what it saved on
		// closing checked afterwards.
		ActivityController<SetEquipmentActivity> screen = Robolectric
				.buildActivity(SetEquipmentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		Activity set = screen.get();
		// The switch starts on.
		assertEquals(R.drawable.btn_turn_on, icon(set));
		click(set, R.id.msg_push_layout);
		assertEquals(R.drawable.btn_turn_off, icon(set));
		click(set, R.id.ib_title_left);
		assertTrue(set.isFinishing());
		screen.pause().stop().destroy();
		// The default passed here is true, so reading false proves the off state was written to
		// api_key under isMsgPush.
		assertFalse(home.getSharedPreferences("api_key", 0).getBoolean("isMsgPush", true));

		Activity again = open(home, R.id.relative_set_equipment);
		// A new screen reads the saved off state back, and a click turns it on again.
		assertEquals(R.drawable.btn_turn_off, icon(again));
		click(again, R.id.msg_push_layout);
		assertEquals(R.drawable.btn_turn_on, icon(again));
	}

	private static int icon(Activity set) {
		// getCreatedFromResId gives the drawable resource the icon was loaded from, which is how
		// the switch state is read.
		return shadowOf(((ImageView) set.findViewById(R.id.iv_icon_turn)).getDrawable()).getCreatedFromResId();
	}
}
