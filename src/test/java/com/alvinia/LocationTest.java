/*
 * Drives the location tile of the seeded family member through Robolectric: the current-position
 * marker and the SOS list, the track tab's period list and the history screen it starts, and that
 * screen's replay. Every test first goes through openLocation, which logs in, picks the member and
 * opens the tile. map reads the map of whichever screen hosts the fragment under R.id.map, and
 * period taps a row of the period list. Loaded data is waited for with idleUntil, and the replay's
 * timed steps are driven by advancing the main looper's clock with ShadowLooper.idleMainLooper.
 */
package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvinia.activity.HistoryShowActivity;
import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Location tile: the three tabs, the track of a period and its replay on the map stand-in. */
public class LocationTest extends AppTestBase {

	/** Home → family list → the seeded member (person 1, device AV1000001) → location tile. */
	private static Activity openLocation() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		Activity family = open(home, R.id.ib_title_right);
		ListView members = (ListView) family.findViewById(R.id.lv_contact_list);
		// The member list fills only after its data arrives; a click on row 0 before the adapter
		// holds a row would have nothing to pick.
		idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() > 0);
		shadowOf(members).performItemClick(0);
		// The tile is opened from the home activity, so the member picked on the family screen
		// must already have taken effect there.
		return open(home, R.id.relative_location);
	}

	/**
	 * The location and history screens both host the map fragment under the same id, so this one
	 * helper serves both.
	 */
	private static AMap map(Activity a) {
		return ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Picks a row of the track tab's period list by a tap at the row's end, beside its text. */
	private static void period(Activity location, int row) {
		click(location, R.id.tv_history_show);
		// getChildAt counts laid-out rows only, so row is a visible position and the list must be
		// laid out by the tab click above.
		View item = ((ListView) location.findViewById(R.id.lv_set_time)).getChildAt(row);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down and an up at the same time and point make a tap. x is width - 1, the row's
			// last pixel, so the tap lands beside the text and not on the text view, which takes a
			// tap for itself (see the last test).
			item.dispatchTouchEvent(MotionEvent.obtain(t, t, action, item.getWidth() - 1, item.getHeight() / 2, 0));
		}
		// Runs the posted click handling so the pick has taken effect before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity a, int id) {
		// Trimmed so spaces around a label don't break the equality checks.
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	private static void assertAt(double lat, double lng, LatLng p) {
		// Doubles are compared with a 1e-9 tolerance, far below the gap between any two track
		// points here (the closest differ by 0.0041 in latitude).
		assertEquals(lat, p.latitude, 1e-9);
		assertEquals(lng, p.longitude, 1e-9);
	}

	@Test
	public void tabsShowPositionSosAndOpenTheTrackOfAPeriod() throws Exception {
		// Read once at the start; the expected SOS times and the intent's dates are all computed
		// from this value.
		LocalDate today = LocalDate.now();
		Activity location = openLocation();
		ListView sos = (ListView) location.findViewById(R.id.lv_help_notice);
		// Both the position marker and exactly 2 SOS rows must be there before any check runs.
		idleUntil(() -> !map(location).getMarkers().isEmpty() && sos.getAdapter().getCount() == 2);
		Marker now = map(location).getMarkers().get(0);
		assertAt(31.2345, 121.4790, now.getPosition());
		// Line breaks are removed from the title first, so how the address wraps doesn't matter.
		assertEquals("上海市黄浦区九江路120号", now.getTitle().replace("\n", ""));
		assertTrue(now.isInfoWindowShown());
		// The camera target equals the marker's position: the map is centred on the current
		// position.
		assertAt(31.2345, 121.4790, map(location).getCameraPosition().target);

		click(location, R.id.tv_help_history);
		// Each SOS row renders as its date and time, then the address on the next line.
		String shown = screen(location.getWindow().getDecorView());
		assertTrue(shown, shown.contains(today + " 08:31:40\ntext: 上海市黄浦区九江路120号"));
		// The second row is two days old, so the list isn't limited to today's alerts.
		assertTrue(shown, shown.contains(today.minusDays(2) + " 16:20:05\ntext: 上海市徐汇区天平路100号"));

		// Row 1 picks a span that starts three days back and ends today, as the intent's extras
		// show below.
		period(location, 1);
		click(location, R.id.btn_show);
		// getNextStartedActivity removes the intent from the queue as it returns it.
		Intent track = shadowOf(location).getNextStartedActivity();
		assertEquals(HistoryShowActivity.class.getName(), track.getComponent().getClassName());
		// Dates travel as ISO strings in the yyyy-MM-dd form that LocalDate.toString gives.
		assertEquals(today.minusDays(3).toString(), track.getStringExtra("beginDate"));
		assertEquals(today.toString(), track.getStringExtra("endDate"));
	}

	@Test
	public void replayMovesTheCarAlongTodaysTrack() throws Exception {
		Activity location = openLocation();
		// Only the tab is clicked and no period is picked; the default then yields today's track
		// of 3 points.
		click(location, R.id.tv_history_show);
		Activity history = open(location, R.id.btn_show);
		// The polyline is drawn once the track has loaded, and the toast with the point count is
		// expected by then.
		idleUntil(() -> !map(history).getPolylines().isEmpty());
		assertEquals("共3个轨迹点", ShadowToast.getTextOfLatestToast());
		List<LatLng> points = map(history).getPolylines().get(0).getPoints();
		// Of the 3 points, the first and last are checked here; the replay below reaches the
		// middle one.
		assertEquals(3, points.size());
		assertAt(31.2304, 121.4737, points.get(0));
		assertAt(31.2345, 121.4790, points.get(2));
		List<Marker> ends = map(history).getMarkers();
		// The start and end markers come first in the marker list; the car the replay adds becomes
		// the third, as car checks.
		assertEquals(Arrays.asList("起点", "终点"), Arrays.asList(ends.get(0).getTitle(), ends.get(1).getTitle()));
		assertEquals(points.get(0), ends.get(0).getPosition());
		assertEquals(points.get(2), ends.get(1).getPosition());

		SeekBar bar = (SeekBar) history.findViewById(R.id.process_bar);
		click(history, R.id.btn_replay);
		assertEquals("停止", text(history, R.id.btn_replay));
		// Progress counts the points reached: after the first 500 ms the bar reads 1 and the car
		// sits on point 0.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(1, bar.getProgress());
		assertEquals(points.get(0), car(history).getPosition());
		click(history, R.id.btn_replay);
		assertEquals("回放", text(history, R.id.btn_replay));
		// Two more seconds with the replay stopped leave the bar at 1, so stopping also cancels
		// the steps still pending.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, bar.getProgress());

		click(history, R.id.btn_replay);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// Resuming goes on from progress 1 and not from the start: the next step puts the car on
		// point 1 and the bar at 2.
		assertEquals(2, bar.getProgress());
		assertEquals(points.get(1), car(history).getPosition());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// One more step reaches the last point: the bar reads 3, the point count, and the replay
		// ends by itself.
		assertEquals(3, bar.getProgress());
		assertEquals(points.get(2), car(history).getPosition());
		// The label is back to its idle text without a click.
		assertEquals("回放", text(history, R.id.btn_replay));
		// The car marker stays on the map after the end, so three markers remain.
		assertEquals(3, map(history).getMarkers().size());
	}

	@Test
	public void backDuringReplayEndsIt() throws Exception {
		Activity location = openLocation();
		click(location, R.id.tv_history_show);
		click(location, R.id.btn_show);
		// Built with a controller rather than open, so the test itself can pause, stop and destroy
		// the history screen after back.
		ActivityController<HistoryShowActivity> track = Robolectric.buildActivity(HistoryShowActivity.class,
				shadowOf(location).getNextStartedActivity()).setup();
		idleUntil(() -> !map(track.get()).getPolylines().isEmpty());
		click(track.get(), R.id.btn_replay);
		track.get().onBackPressed();
		track.pause().stop().destroy();
		// Two seconds would cover several replay steps had any stayed pending after the teardown.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// 0 shows that not even the first step ran once back was pressed.
		assertEquals(0, ((SeekBar) track.get().findViewById(R.id.process_bar)).getProgress());
	}

	private static Marker car(Activity history) {
		List<Marker> markers = map(history).getMarkers();
		// The count is checked as well, so a replay that adds a second car or drops an end marker
		// fails here.
		assertEquals(3, markers.size());
		assertEquals("轨迹", markers.get(2).getTitle());
		return markers.get(2);
	}

	@Test
	public void aPickedDayWithNoPointsShowsTheServersMessageAndNoReplay() throws Exception {
		LocalDate today = LocalDate.now();
		Activity location = openLocation();
		// A tap on the custom row's text alone picks no date: show opens the picker, not the track.
		click(location, R.id.tv_history_show);
		((ListView) location.findViewById(R.id.lv_set_time)).getChildAt(2).findViewById(R.id.tv_time_show).performClick();
		click(location, R.id.btn_show);
		// No activity was started: show without a picked date opened the date picker instead.
		assertEquals(null, shadowOf(location).getNextStartedActivity());
		// The picker is cancelled so the next tap starts from a closed dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
		// Tapped at the row's end, row 2 does pick the custom period and opens the picker.
		period(location, 2);
		Dialog picker = ShadowDialog.getLatestDialog();
		// Drags the year wheel down one row: the year before.
		View year = picker.findViewById(R.id.year);
		// 36 times the scaled density, so the drag is 36 sp in pixels on any display density.
		float row = 36 * year.getResources().getDisplayMetrics().scaledDensity;
		long t = SystemClock.uptimeMillis();
		// Down at y 0, then move and up at y row, all at x 10 and one time stamp.
		for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, row}, {MotionEvent.ACTION_UP, row}}) {
			year.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 10, e[1], 0));
		}
		picker.findViewById(R.id.confirm_btn).performClick();
		ShadowLooper.idleMainLooper();
		// The confirmed date shows as the row's text; the expected day is exactly one year before
		// today.
		String day = today.minusYears(1).toString(), shown = screen(location.getWindow().getDecorView());
		assertTrue(shown, shown.contains("text: " + day + "\n"));

		Activity history = open(location, R.id.btn_show);
		// The toast is the server's message for a day with no points; its exact text is waited
		// for.
		idleUntil(() -> "该时间段没有轨迹数据".equals(ShadowToast.getTextOfLatestToast()));
		SeekBar bar = (SeekBar) history.findViewById(R.id.process_bar);
		t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() / 2, bar.getHeight() / 2, 0));
		}
		// A tap in the middle of the seek bar leaves it at 0 when there is no track to seek in.
		assertEquals(0, bar.getProgress());
		click(history, R.id.btn_replay);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Replay doesn't start without points: two seconds after the click the label still shows
		// its idle text.
		assertEquals("回放", text(history, R.id.btn_replay));
		assertTrue(map(history).getPolylines().isEmpty());
		// Nothing is drawn at all, neither the line nor the start, end or car markers.
		assertTrue(map(history).getMarkers().isEmpty());
	}
}
