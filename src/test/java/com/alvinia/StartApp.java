package com.alvinia;

import android.app.Activity;

import org.junit.Test;

/**
 * The README's start: the backend stand-in on loopback, the app launched from the manifest's
 * launcher activity, and what its screen shows printed. Run with -Dtest=StartApp.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The folders exist before launch, as the download test also makes them first.
		makeDeviceFolders();
		System.out.println("backend stand-in at " + backend.url());
		Activity screen = launch();
		System.out.println("== " + screen.getClass().getName());
		// The view tree prints in the same text form the tests assert on.
		System.out.print(screen(screen.getWindow().getDecorView()));
	}
}
