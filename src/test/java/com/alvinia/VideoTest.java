/*
 * Logs in, opens the video tile and walks the camera tree the SDK serves from the platform
 * description in PLATFORM: units, regions and cameras as list rows, then a camera's live view and
 * a login that fails. The list is read as the screen text of the fragment container, rows waits
 * for an exact text, and tap clicks a list row by position. The password test points the
 * vmsnetsdk.platform system property at an edited copy of the description and clears it
 * afterwards.
 */
package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.alvinia.video.LiveActivity;
import com.alvinia.video.RealPlayVideo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Video tile: the stand-in platform (stubs/com/hikvision/vmsnetsdk/platform.json) browsed and played. */
public class VideoTest extends AppTestBase {

	/**
	 * The base description that the password test copies and edits.
	 */
	private static final String PLATFORM = "stubs/com/hikvision/vmsnetsdk/platform.json";

	private static String shown(Activity a) {
		return screen(a.findViewById(R.id.fragment_container));
	}

	/** Waits until the list shows exactly these rows. */
	private static void rows(Activity video, String rows) throws InterruptedException {
		// Exact equality: a list that still holds the previous level's rows doesn't match, so the
		// wait also covers the change of level.
		idleUntil(() -> shown(video).equals(rows));
	}

	private static void tap(Activity video, int row) {
		shadowOf((ListView) video.findViewById(R.id.video_list)).performItemClick(row);
	}

	@Test
	public void browsesUnitsRegionsAndCamerasAndLogsOutOnLeaving() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		click(home, R.id.relative_video_monitoring);
		// Built with a controller so the test can destroy the activity and then check the SDK's
		// session.
		ActivityController<RealPlayVideo> c = Robolectric.buildActivity(RealPlayVideo.class,
				shadowOf(home).getNextStartedActivity()).setup();
		RealPlayVideo video = c.get();
		// The root list shows the first root unit's sub-units, regions and cameras.
		rows(video, "text: Community\ntext: Rooms\ntext: Front door\n");
		// A unit row lists what that unit holds: its sub-units, then a sub-unit's camera.
		tap(video, 0);
		rows(video, "text: Gate house\ntext: Garden\n");
		tap(video, 0);
		rows(video, "text: Gate\n");
		video.onBackPressed();
		// Two backs go up two levels, back to the root list.
		video.onBackPressed();
		rows(video, "text: Community\ntext: Rooms\ntext: Front door\n");
		tap(video, 1);
		rows(video, "text: Bedroom\ntext: Living room\n");
		tap(video, 0);
		rows(video, "text: Bed\n");

		// Non-null before leaving and null after the destroy: leaving ended the session the list
		// is read through.
		assertNotNull(MyApplication.getInstance().unitTest.getControlUnitList("127.0.0.1", 0));
		click(video, R.id.iv_title_red_icon);
		assertTrue(video.isFinishing());
		c.pause().stop().destroy();
		assertNull(MyApplication.getInstance().unitTest.getControlUnitList("127.0.0.1", 0));
	}

	@Test
	public void cameraRowOpensItsLiveView() throws Exception {
		Activity video = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_video_monitoring);
		rows(video, "text: Community\ntext: Rooms\ntext: Front door\n");
		tap(video, 1);
		rows(video, "text: Bedroom\ntext: Living room\n");
		tap(video, 1);
		// peek leaves the intent queued, so next can still start the live activity from it.
		Intent camera = shadowOf(video).peekNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("D1", camera.getStringExtra("camara_device_id"));
		assertEquals("102", camera.getStringExtra("camara_id"));
		// The second camera of the second region: device D1, camera 102, type 1.
		assertEquals(1, camera.getIntExtra("camara_type", -1));

		Activity live = next(video);
		// The stream URL is resolved after the activity starts, so the field is waited for before
		// it is compared.
		idleUntil(() -> ReflectionHelpers.getField(live, "mUrl") != null);
		assertEquals("rtsp://127.0.0.1/102", ReflectionHelpers.getField(live, "mUrl"));
		assertNotNull(ReflectionHelpers.getField(live, "mDeviceInfo"));
		assertTrue(live.findViewById(R.id.progressBar1).isShown());
		// The progress bar shows and the empty view doesn't: playback is starting, not failed.
		assertFalse(live.findViewById(R.id.empty_view).isShown());

		View bar = live.findViewById(R.id.video_action_bar);
		click(live, R.id.video_surface_1);
		assertTrue(bar.isShown());
		click(live, R.id.video_surface_1);
		// Each click on the surface toggles the action bar: shown, then hidden, then shown again
		// before back.
		assertFalse(bar.isShown());
		click(live, R.id.video_surface_1);
		click(live, R.id.btn_back);
		assertTrue(live.isFinishing());
	}

	@Test
	public void aPlatformWithAnotherPasswordShowsTheEmptyListText() throws Exception {
		File other = File.createTempFile("platform", ".json");
		Files.writeString(other.toPath(), Files.readString(Paths.get(PLATFORM)).replace("demo_pwd", "changed_pwd"));
		System.setProperty("vmsnetsdk.platform", other.getPath());
		try {
			Activity home = login(SEED_MOBILE, SEED_PASSWORD);
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Taken before opening, so only tasks that finish afterwards can move the count past
			// done.
			long done = tasks.getCompletedTaskCount();
			Activity video = open(home, R.id.relative_video_monitoring);
			// The list's task ends (logged in or not) before the list is read.
			idleUntil(() -> tasks.getCompletedTaskCount() > done);
			// With the password changed the login fails and the list shows only its empty-list
			// text.
			rows(video, "text: 暂无视频资源\n");
		} finally {
			// Cleared in finally so later tests load the unedited description.
			System.clearProperty("vmsnetsdk.platform");
			other.delete();
		}
	}
}
