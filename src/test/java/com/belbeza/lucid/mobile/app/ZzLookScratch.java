package com.belbeza.lucid.mobile.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belbeza.mobile.denali_species.IntroActivity;
import com.belbeza.mobile.denali_species.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

// THROWAWAY: look at screens; delete before reporting
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzLookScratch {

	static Intent waitNext(Activity a) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent n = shadowOf(a).getNextStartedActivity();
			if (n != null) return n;
			Thread.sleep(10);
		}
		throw new AssertionError("no activity started");
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void snap(View root, String name) throws Exception {
		idle();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("/tmp/look").mkdirs();
		try (OutputStream out = new FileOutputStream(new File("/tmp/look", name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	static void snap(Activity a, String name) throws Exception { snap(a.getWindow().getDecorView(), name); }
	static void snapDialog(String name) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		snap(d.getWindow().getDecorView(), name);
	}

	static View row(android.widget.ListView l, String text) {
		l.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		for (int i = 0; i < l.getChildCount(); i++) {
			View c = l.getChildAt(i);
			android.widget.TextView t = c.findViewById(com.belbeza.lucid.mobile.R.id.item_name);
			if (t == null) t = c.findViewById(com.belbeza.lucid.mobile.R.id.name);
			if (t != null && text.contentEquals(t.getText())) return c;
		}
		throw new AssertionError("no row " + text);
	}
	static void clickRow(android.widget.ListView l, String text) {
		View c = row(l, text);
		int pos = l.getPositionForView(c);
		l.performItemClick(c, pos, l.getItemIdAtPosition(pos));
	}

	@Test
	public void look() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.intro_button_key).performClick();
		Intent i = waitNext(intro);
		System.out.println("INTENT " + i + " " + i.getExtras());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().visible().get();
		idle();
		snap(main, "01-main");
		snapDialog("02-welcome");
		ShadowDialog.getLatestDialog().dismiss();
		snap(main, "03-main2");
		android.app.AlertDialog w = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("welcome showing " + w.isShowing());
		// reopen: OK button
		main.doWelcome(); idle();
		w = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		w.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); idle();
		snapDialog("04-warning");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
		android.support.v4.widget.DrawerLayout dl = main.findViewById(com.belbeza.lucid.mobile.R.id.drawer_layout);
		dl.openDrawer(android.view.Gravity.START); idle();
		snap(main, "05-drawer");
		dl.closeDrawer(android.view.Gravity.START); idle();
		android.widget.ExpandableListView flist = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			System.out.println("FRAG " + f);
			if (f instanceof FeaturesAvailableFragment) flist = ((FeaturesAvailableFragment) f).getListView();
		}
		clickRow(flist, "Kind of organism"); idle();
		snap(main, "06-expanded");
		View bird = row(flist, "Bird");
		bird.findViewById(com.belbeza.lucid.mobile.R.id.check_box).performClick(); idle();
		snap(main, "07-bird");
		dl.openDrawer(android.view.Gravity.START); idle();
		snap(main, "08-drawer-bird");
		dl.closeDrawer(android.view.Gravity.START); idle();
		android.support.v4.view.ViewPager vp = main.findViewById(com.belbeza.lucid.mobile.R.id.view_pager);
		vp.setCurrentItem(0); idle();
		snap(main, "09-selections");
		vp.setCurrentItem(2); idle();
		snap(main, "10-entities");
	}
}
