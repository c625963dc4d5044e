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
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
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
		idle(); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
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
			android.widget.TextView t = (android.widget.TextView) c.findViewById(com.belbeza.lucid.mobile.R.id.item_name);
			if (t == null) t = (android.widget.TextView) c.findViewById(com.belbeza.lucid.mobile.R.id.name);
			if (t != null && text.contentEquals(t.getText())) return c;
		}
		throw new AssertionError("no row " + text);
	}
	static void clickRow(android.widget.ListView l, String text) {
		View c = row(l, text);
		int pos = l.getPositionForView(c);
		l.performItemClick(c, pos, l.getItemIdAtPosition(pos));
	}

	static MainActivity openMain() throws Exception {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.intro_button_key).performClick();
		Intent i = waitNext(intro);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().visible().get();
		idle();
		ShadowDialog.getLatestDialog().dismiss();
		return main;
	}
	static <T> T frag(MainActivity m, Class<T> c) {
		for (android.support.v4.app.Fragment f : m.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return c.cast(f);
		return null;
	}
	static android.app.AlertDialog dlg() { return (android.app.AlertDialog) ShadowDialog.getLatestDialog(); }

	@Test
	public void look2() throws Exception {
		MainActivity main = openMain();
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) main.findViewById(com.belbeza.lucid.mobile.R.id.view_pager);
		vp.setCurrentItem(2); idle();
		snap(main, "20-entities-all");
		View searchItem = main.findViewById(com.belbeza.lucid.mobile.R.id.action_search);
		System.out.println("SEARCH item view " + searchItem);
		searchItem.performClick(); idle();
		android.support.v7.widget.SearchView sv = find(main.getWindow().getDecorView(), android.support.v7.widget.SearchView.class);
		System.out.println("SV " + sv);
		sv.setQuery("ar", false); idle();
		snap(main, "21-search-typing");
		sv.setQuery("ar", true); idle();
		snap(main, "22-search-submitted");
		main.findViewById(com.belbeza.lucid.mobile.R.id.filter_view).performClick(); idle();
		snap(main, "23-filter-cleared");
		// restart
		EntitiesRemainingFragment ef = frag(main, EntitiesRemainingFragment.class);
		vp.setCurrentItem(1); idle();
		FeaturesAvailableFragment ff = frag(main, FeaturesAvailableFragment.class);
		clickRow(ff.getListView(), "Kind of organism"); idle();
		row(ff.getListView(), "Mammal").findViewById(com.belbeza.lucid.mobile.R.id.check_box).performClick(); idle();
		snap(main, "24-mammal");
		android.support.v4.widget.DrawerLayout dl = (android.support.v4.widget.DrawerLayout) main.findViewById(com.belbeza.lucid.mobile.R.id.drawer_layout);
		dl.openDrawer(android.view.Gravity.START); idle();
		android.widget.ListView dlist = (android.widget.ListView) main.findViewById(com.belbeza.lucid.mobile.R.id.left_drawer);
		snap(main, "25-drawer-mammal");
		clickDrawer(dlist, "Restart"); idle();
		snapDialog("26-restart-confirm");
		dlg().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
		snap(main, "27-after-restart");
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getLatestToast());
		// find best
		dl.openDrawer(android.view.Gravity.START); idle(); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		clickDrawer(dlist, "Find best"); idle();
		snapDialog("28-findbest-msg");
		dlg().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); 
		for (int k = 0; k < 300; k++) { idle(); Thread.sleep(10); }
		snap(main, "29-findbest");
		main.findViewById(com.belbeza.lucid.mobile.R.id.action_find_best).performClick();
		for (int k = 0; k < 300; k++) { idle(); Thread.sleep(10); }
		snap(main, "30-findbest2");
		// back
		main.onBackPressed(); idle();
		snapDialog("31-exit-confirm");
		dlg().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle();
		System.out.println("FINISHING " + main.isFinishing());
	}
	static void clickDrawer(android.widget.ListView l, String text) {
		for (int i = 0; i < l.getChildCount(); i++) {
			View c = l.getChildAt(i);
			if (hasText(c, text)) { int pos = l.getPositionForView(c); l.performItemClick(c, pos, l.getItemIdAtPosition(pos)); return; }
		}
		throw new AssertionError("no drawer row " + text);
	}
	static boolean hasText(View v, String text) {
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { T t = find(((android.view.ViewGroup) v).getChildAt(i), c); if (t != null) return t; }
		return null;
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
		android.support.v4.widget.DrawerLayout dl = (android.support.v4.widget.DrawerLayout) main.findViewById(com.belbeza.lucid.mobile.R.id.drawer_layout);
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
		System.out.println("BIRD checked " + ((android.widget.CheckBox) row(flist, "Bird").findViewById(com.belbeza.lucid.mobile.R.id.check_box)).isChecked());
		snap(main, "07-bird");
		row(flist, "Bird").findViewById(com.belbeza.lucid.mobile.R.id.check_box).jumpDrawablesToCurrentState();
		snap(main, "07b-bird-jump");
		dl.openDrawer(android.view.Gravity.START); idle();
		snap(main, "08-drawer-bird");
		dl.closeDrawer(android.view.Gravity.START); idle();
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) main.findViewById(com.belbeza.lucid.mobile.R.id.view_pager);
		vp.setCurrentItem(0); idle();
		snap(main, "09-selections");
		snap(main, "09a-selections-later");
		android.widget.ExpandableListView slist = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FeaturesChosenFragment) slist = ((FeaturesChosenFragment) f).getListView();
		clickRow(slist, "Kind of organism"); idle();
		snap(main, "09b-selections-exp");
		row(slist, "Bird").findViewById(com.belbeza.lucid.mobile.R.id.check_box).performClick(); idle();
		snap(main, "09c-selections-undo");
		vp.setCurrentItem(1); idle();
		snap(main, "09d-features-after-undo");
		vp.setCurrentItem(2); idle();
		snap(main, "10-entities");
	}
}
