package com.belbeza.mobile.denali_species;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, as Android would: Robolectric creates the
 * Application named in the manifest, the manifest's launcher activity is started, the splash
 * screen is tapped, and each activity that an activity starts is resolved through the manifest
 * and started in turn. A PNG of each screen reached is written to target/. Not a test: run it
 * with {@code mvn -q test-compile exec:exec} (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status is 0 only when the run passed, so a script can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Null when the manifest names no launcher activity; then nothing is started.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		int screen = 0;
		// Ends when the last activity started no other.
		while (intent != null) {
			Activity activity = start(app, intent);
			screen++;
			String name = screen + "-" + activity.getClass().getSimpleName();
			snapshot(activity, name);
			System.out.println("screen " + name + ": target/" + name + ".png");
			// Only the first screen, the splash, gets a tap.
			if (screen == 1) {
				// the user taps the splash image
				activity.findViewById(com.belbeza.lucid.mobile.R.id.imageView).performClick();
				// Runs the work the click posted, so an activity it starts is recorded before it
				// is read.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Null when nothing was started, which ends the loop.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static Activity start(Application app, Intent intent) throws ClassNotFoundException {
		// Only intents that an activity declared in the manifest matches resolve here.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> activityClass =
				Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible, so the views are laid out
		// before the snapshot.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void snapshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the decor view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// mkdirs returns false when target already exists; the result is not needed.
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
