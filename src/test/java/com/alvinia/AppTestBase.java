package com.alvinia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvinia.net.RestClient;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Runs the app as Android does: the backend stand-in on loopback, RestClient's base URL pointed at
 * it, activities started from the manifest's launcher and from the Intents the screens fire.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(0);
		// Set before any screen starts, so every request of this test goes to this test's backend.
		System.setProperty(RestClient.BASE_URL_PROPERTY, backend.url());
	}

	@After
	public void stopBackend() {
		// Each test gets its own backend, so state such as a changed password never carries over.
		backend.stop();
	}

	/** The device folders the app writes to; the machine's file system stands for the device's. */
	public static void makeDeviceFolders() {
		new File(com.alvinia.util.Constants.PATH).mkdirs();
		new File("/mnt/sdcard").mkdirs();
	}

	/** Starts the activity that the manifest names as the launcher. */
	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// setClassName gives the Intent a component, which start() needs to find the class.
		return start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
	}

	/** The account that the backend stand-in's seed holds, with a member and a bound device. */
	public static final String SEED_MOBILE = "13800138000";
	public static final String SEED_PASSWORD = "123456";

	/** Logs in from the launcher screen and returns the home page that the login opens. */
	public static Activity login(String mobile, String password) throws Exception {
		Activity login = launch();
		type(login, R.id.ed_login_name, mobile);
		type(login, R.id.ed_login_password, password);
		click(login, R.id.btn_login);
		// peek leaves the Intent queued, so next() can still take it; getNext would consume it.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login);
	}

	/** Clicks a view that starts another screen, and starts that screen. */
	public static Activity open(Activity from, int id) throws Exception {
		click(from, id);
		return next(from);
	}

	/** Starts the activity an Intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		// Only explicit Intents work: getComponent() is null for an implicit one.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, post-create, resume and visible, so views are laid out and
		// can be clicked.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the screen that the given one asked for last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		return start(intent);
	}

	/** Runs the main looper until the condition holds (replies from the backend arrive on it). */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Ten seconds at most; the sleep between turns lets backend threads post their replies.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs what the click posted, so its effects are visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the screen shows: the texts and hints of its visible views, one a line. */
	public static String screen(View v) {
		StringBuilder out = new StringBuilder();
		describe(v, out);
		return out.toString();
	}

	private static void describe(View v, StringBuilder out) {
		// Views that are invisible or gone are skipped with all their children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// EditText and Button both extend TextView, so they are tested before falling back to
			// plain text.
			String kind = v instanceof EditText ? "field" : v instanceof android.widget.Button ? "button" : "text";
			CharSequence hint = t.getHint();
			out.append(kind).append(": ").append(t.getText())
					.append(hint != null && t.getText().length() == 0 ? "[" + hint + "]" : "").append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), out);
			}
		}
	}
}
