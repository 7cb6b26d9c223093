/*
 * Drives the account screens end to end against the backend that AppTestBase starts fresh for each
 * test. Each test types into fields by view id and clicks. It then idles the main looper until the
 * backend's reply has taken effect: a finishing screen, a toast or a started activity. The code
 * helper links a screen's code request to the backend, reading back the code recorded for that
 * mobile so that registration and reset pass the code check. A password change is proved by
 * logging in again, which relaunches the launcher screen.
 */
package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.alvinia.activity.HomePageActivity;
import com.alvinia.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, forgotten password, login, change password and log out, through the screens. */
public class AccountTest extends AppTestBase {

	/** Asks for a code on the screen and types the one the backend's SMS gateway sent. */
	private void code(Activity a, int phone, int code, String mobile) throws Exception {
		// The mobile has to be in the field before the click, because the code is then looked up
		// under that same mobile in the backend.
		type(a, phone, mobile);
		click(a, R.id.btn_get_auth_code);
		// The code reaches the backend only after the request is sent off the main thread, so this
		// polls; reading it earlier would type null into the field.
		idleUntil(() -> backend.vcode(mobile) != null);
		type(a, code, backend.vcode(mobile));
	}

	/** Waits for the latest toast to read the text. */
	private static void toast(String text) throws Exception {
		// A single assert would read a stale toast, because the toast appears only once the
		// backend's reply is handled on the main looper; a text that never appears fails after
		// idleUntil's ten-second limit.
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static SharedPreferences prefs(Activity a) {
		// Mode 0 is the private mode; the login state the app keeps is read back from this
		// preferences file.
		return a.getSharedPreferences("api_key", 0);
	}

	@Test
	public void registeredUserLogsIn() throws Exception {
		Activity regist = open(launch(), R.id.tv_regist);
		code(regist, R.id.ed_regist_phone, R.id.ed_regist_auth_code, "13911112222");
		type(regist, R.id.ed_regist_password, "pw1");
		click(regist, R.id.iv_check_box);
		click(regist, R.id.btn_title_right);
		// Finishing the screen is the sign that the backend accepted the registration, so the
		// toast is read once, without waiting.
		idleUntil(regist::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

		Activity home = login("13911112222", "pw1");
		assertEquals(HomePageActivity.class, home.getClass());
		// No nickname was given at registration, and the home page shows the mobile in its place.
		assertEquals("13911112222", ((TextView) home.findViewById(R.id.tv_nick_name)).getText().toString());
	}

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		Activity forget = open(launch(), R.id.tv_forget_password);
		code(forget, R.id.ed_forget_phone, R.id.ed_forget_auth_code, SEED_MOBILE);
		type(forget, R.id.ed_password, "new-pw");
		click(forget, R.id.btn_confrim);
		idleUntil(forget::isFinishing);
		assertEquals(HomePageActivity.class, login(SEED_MOBILE, "new-pw").getClass());
	}

	@Test
	public void loginStoresTheKeyOrShowsTheRefusal() throws Exception {
		Activity login = launch();
		type(login, R.id.ed_login_name, SEED_MOBILE);
		type(login, R.id.ed_login_password, "wrong");
		click(login, R.id.btn_login);
		// A wrong password leaves the login screen open and starts nothing; getNextStartedActivity
		// also takes the Intent off the queue.
		toast("密码错误");
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());

		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		// A successful login leaves is_login true and a non-empty user_key in the preferences.
		assertTrue(prefs(home).getBoolean("is_login", false));
		assertFalse(prefs(home).getString("user_key", "").isEmpty());
		assertEquals("张小明", ((TextView) home.findViewById(R.id.tv_nick_name)).getText().toString());
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() throws Exception {
		Activity set = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_set_equipment);
		Activity update = open(set, R.id.relative_update_password);
		type(update, R.id.et_old_password, SEED_PASSWORD);
		type(update, R.id.et_new_password, "pw2");
		type(update, R.id.et_confirm_password, "pw2");
		click(update, R.id.btn_confirm);
		idleUntil(update::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(HomePageActivity.class, login(SEED_MOBILE, "pw2").getClass());
	}

	@Test
	public void logOutForgetsTheLoginAndClosesTheHomePage() throws Exception {
		Activity home = login(SEED_MOBILE, SEED_PASSWORD);
		click(home, R.id.relative_exit);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("您确定要退出登录么？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's handler may post work, so the looper is idled before the preferences are
		// checked; the key is removed, not set to false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs(home).contains("is_login"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void serverRefusalsKeepTheScreen() throws Exception {
		// a taken mobile, then a wrong code
		Activity regist = open(launch(), R.id.tv_regist);
		code(regist, R.id.ed_regist_phone, R.id.ed_regist_auth_code, SEED_MOBILE);
		type(regist, R.id.ed_regist_password, "pw1");
		click(regist, R.id.iv_check_box);
		click(regist, R.id.btn_title_right);
		toast("该手机号已注册");
		// Only the phone and the code change; the password and the check box stay as the first
		// attempt left them.
		type(regist, R.id.ed_regist_phone, "13911113333");
		// No code was requested for this new mobile, so any code is refused.
		type(regist, R.id.ed_regist_auth_code, "000000");
		click(regist, R.id.btn_title_right);
		toast("验证码错误");
		assertFalse(regist.isFinishing());

		// a wrong old password
		Activity set = open(login(SEED_MOBILE, SEED_PASSWORD), R.id.relative_set_equipment);
		Activity update = open(set, R.id.relative_update_password);
		type(update, R.id.et_old_password, "wrong");
		type(update, R.id.et_new_password, "pw2");
		type(update, R.id.et_confirm_password, "pw2");
		click(update, R.id.btn_confirm);
		toast("原密码错误");
		// a confirmation that differs: nothing changes
		type(update, R.id.et_old_password, SEED_PASSWORD);
		type(update, R.id.et_confirm_password, "pw3");
		click(update, R.id.btn_confirm);
		toast("两次输入的密码不一致");
		assertFalse(update.isFinishing());
		// Neither refused change took effect, so the seed password still logs in.
		assertEquals(HomePageActivity.class, login(SEED_MOBILE, SEED_PASSWORD).getClass());
	}
}
