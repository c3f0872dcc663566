/*
 * Runs AppTrackingTask under Robolectric and checks what it does. On a first run with a network,
 * it starts AppTrackingActivity, then a view intent carrying the app id and a udid, and records a
 * preference key. Later runs and offline runs start nothing, and offline runs record nothing.
 */
package com.torvozo.apptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTrackingTaskTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	private void track() throws Exception {
		// Waits at most 10 seconds for the task, so a stalled task fails the test instead of
		// hanging it.
		new AppTrackingTask(app, "42").get(10, TimeUnit.SECONDS);
	}

	private boolean tracked() {
		// The preference file and the key share one name; only the key's presence is checked, not
		// its value.
		return app.getSharedPreferences("TorvoZo_AppTracking_Prefs_key", Context.MODE_PRIVATE)
				.contains("TorvoZo_AppTracking_Prefs_key");
	}

	@Test
	public void tracksOncePerInstall() throws Exception {
		track();
		// Started intents come back in start order: the activity first, then the page.
		Intent end = shadowApp.getNextStartedActivity();
		Intent page = shadowApp.getNextStartedActivity();
		assertEquals(AppTrackingActivity.class.getName(), end.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("42", page.getData().getQueryParameter("appid"));
		assertTrue(tracked());

		track();
		// The key stored by the first run stops the second run from starting anything.
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void offlineStartsAndStoresNothing() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		track();
		assertNull(shadowApp.getNextStartedActivity());
		assertFalse(tracked());
	}

	@Test
	public void udidIsSha1OfAndroidId() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		track();
		// Skips the activity intent to reach the page intent.
		shadowApp.getNextStartedActivity();
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				shadowApp.getNextStartedActivity().getData().getQueryParameter("udid"));
	}
}
