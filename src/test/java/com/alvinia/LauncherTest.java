/*
 * Launches the app through AppTestBase and checks that the first screen is the login activity. It
 * must hold two text fields for name and password, a login button, and both the registration and
 * forgotten-password links visible on screen.
 */
package com.alvinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.alvinia.activity.LoginActivity;

import org.junit.Test;

public class LauncherTest extends AppTestBase {

	@Test
	public void launcherShowsTheLoginScreen() throws Exception {
		Activity a = launch();
		assertEquals(LoginActivity.class, a.getClass());
		assertTrue(a.findViewById(R.id.ed_login_name) instanceof EditText);
		assertTrue(a.findViewById(R.id.ed_login_password) instanceof EditText);
		assertTrue(a.findViewById(R.id.btn_login) instanceof Button);
		// isShown is true only when the view and every ancestor are visible, so a link that exists
		// but is hidden fails here.
		assertTrue(a.findViewById(R.id.tv_regist).isShown());
		assertTrue(a.findViewById(R.id.tv_forget_password).isShown());
	}
}
