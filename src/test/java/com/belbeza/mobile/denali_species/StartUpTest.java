/*
 * Checks app start-up under Robolectric. The launcher intent must open the splash InitActivity,
 * and a tap on its image must finish the splash and start the intro screen with its four buttons
 * and two logos visible. A second test destroys the splash before its timeout and expects it to
 * start nothing. start resolves an intent through the package manager and builds the matching
 * activity.
 */
package com.belbeza.mobile.denali_species;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.InitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Test
	public void launcherShowsSplashThenIntroScreenOnTap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's application class must be the player itself.
		assertTrue(app instanceof LucidPlayer);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = start(app, launch);
		assertTrue(splash instanceof InitActivity);

		splash.findViewById(com.belbeza.lucid.mobile.R.id.imageView).performClick();
		// Runs what the tap posted before the splash is checked for finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());

		// The intent the splash started is resolved as the system would resolve it, so it must map
		// to IntroActivity.
		Activity intro = start(app, shadowOf(splash).getNextStartedActivity());
		assertTrue(intro instanceof IntroActivity);
		int[] ids = { R.id.intro_button_key, R.id.intro_button_species_list, R.id.intro_button_tutorial,
				R.id.intro_button_about, R.id.intro_logo_nps, R.id.intro_logo_lucid };
		for (int id : ids) {
			assertEquals(View.VISIBLE, intro.findViewById(id).getVisibility());
		}
	}

	@Test
	public void aSplashDestroyedBeforeItsTimeoutStartsNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<InitActivity> splash = Robolectric.buildActivity(InitActivity.class, launch).setup();
		// destroyed without finishing, as when the device is turned; the new splash has its own timer
		splash.pause().stop().destroy();
		// Sleeps past the splash's timeout with a margin, then runs the main looper; a timer still
		// live after destroy would show here as a finish or a started activity.
		Thread.sleep(InitActivity.TIMEOUT + 500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(splash.get().isFinishing());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	private static Activity start(Application app, Intent intent) throws ClassNotFoundException {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> activityClass =
				Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// Does not idle afterwards; the first test idles itself after the tap.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}
}
