/*
 * Checks the home page that login opens. It covers tiles and menu rows that start their screens,
 * the unread badge, and the weather banner. The banner is fed by LocationManagerProxy's static
 * weather setter. The avatar popup is taken through camera, gallery and crop results. For the
 * avatar, the test makes the device folders on the machine's file system and mounts external
 * storage in the shadow environment, then feeds results through receiveResult as the system would.
 */
package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvinia.activity.FileManagementActivity;
import com.alvinia.activity.LocationActivity;
import com.alvinia.activity.MessageActivity;
import com.alvinia.activity.OneCarPassActivity;
import com.alvinia.activity.RemoteGuardActivity;
import com.alvinia.activity.SetEquipmentActivity;
import com.alvinia.activity.SmartCallActivity;
import com.alvinia.activity.UserEquipmentActivity;
import com.alvinia.util.Constants;
import com.alvinia.video.RealPlayVideo;
import com.amap.api.location.LocationManagerProxy;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home page after login: its tiles, the weather banner and the sliding menu. */
public class HomePageTest extends AppTestBase {

	@After
	public void noWeather() {
		// The weather is static state that outlives a test, so it is reset here to keep one test's
		// weather away from the next.
		LocationManagerProxy.setWeather(null, null, null);
	}

	private static void opens(Activity from, int id, Class<?> screen) throws Exception {
		// The started activity's class is compared exactly, not as a subtype.
		assertEquals(screen, open(from, id).getClass());
	}

	private static PopupWindow popup() {
		// Popup windows belong to the application shadow, so the latest one shown is read from
		// there.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		opens(home, R.id.relative_file_management, FileManagementActivity.class);
		opens(home, R.id.relative_smart_call, SmartCallActivity.class);
		opens(home, R.id.relative_one_car_pass, OneCarPassActivity.class);
		opens(home, R.id.relative_remote_guard, RemoteGuardActivity.class);
		opens(home, R.id.relative_location, LocationActivity.class);
		opens(home, R.id.relative_video_monitoring, RealPlayVideo.class);
	}

	@Test
	public void menuRowsOpenTheirScreens() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		// The title's left button opens the sliding menu, whose rows are then clicked on the same
		// home page.
		click(home, R.id.ib_title_left);
		assertTrue(screen(home.getWindow().getDecorView()).contains("text: 张小明\n"));
		opens(home, R.id.relative_user_equipment, UserEquipmentActivity.class);
		opens(home, R.id.relative_message, MessageActivity.class);
		opens(home, R.id.relative_set_equipment, SetEquipmentActivity.class);
	}

	@Test
	public void unreadBadgeGoesOnceTheMessagesAreListed() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		// The badge shows while the seeded messages are unread.
		idleUntil(() -> home.findViewById(R.id.iv_menu_red_icon).getVisibility() == View.VISIBLE);
		Activity messages = open(home, R.id.relative_message);
		idleUntil(() -> ((ListView) messages.findViewById(R.id.lv_health_promotion)).getCount() == 3);

		// A fresh login builds a new home page, so its badge reflects the backend's state after
		// the messages were listed.
		Activity again = login(SEED_MOBILE, SEED_PASSWORD);
		idleUntil(() -> again.findViewById(R.id.iv_menu_red_icon).getVisibility() == View.GONE);
	}

	@Test
	public void weatherBannerShowsTheLiveWeatherOrTheFailure() throws Exception {
		login(SEED_MOBILE, SEED_PASSWORD);
		// With no weather set, the banner request fails and the toast carries the error text.
		idleUntil(() -> ("获取天气预报失败:weather service unreachable").equals(ShadowToast.getTextOfLatestToast()));

		LocationManagerProxy.setWeather("上海", "晴", "25");
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		TextView banner = (TextView) home.findViewById(R.id.tv_banner_location);
		// The banner joins city, weather and temperature with tabs and adds the degree sign.
		idleUntil(() -> banner.getText().toString().equals("上海\t晴\t25℃"));
	}

	@Test
	public void avatarTakesOrPicksACroppedPhoto() throws Exception {
		makeDeviceFolders();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The saved file is deleted first, so that its existence shows only what this test wrote.
		File saved = new File(Constants.PATH + Constants.IMAGE_NAME);
		saved.delete();
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);

		click(home, R.id.iv_user_icon);
		assertTrue(popup().isShowing());
		popup().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		// Choosing the camera fires a capture Intent for a result, and reading it takes it off the
		// queue.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

		click(home, R.id.iv_user_icon);
		popup().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery answers with a content URI, and home responds by starting the crop Intent
		// that is read next.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// a crop app that answers with a URI and no extras leaves the avatar as it was
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///mnt/sdcard/crop.jpg")));
		assertTrue(!saved.exists());
		Bitmap head = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// A bitmap in the data extra is saved to the file and shown as this same Bitmap object in
		// the avatar view.
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", head));

		assertTrue(saved.length() > 0);
		ImageView icon = (ImageView) home.findViewById(R.id.iv_user_icon);
		assertEquals(head, ((BitmapDrawable) icon.getDrawable()).getBitmap());
	}
}
