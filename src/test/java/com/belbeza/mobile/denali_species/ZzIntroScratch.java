package com.belbeza.mobile.denali_species;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;
import android.support.v7.widget.SearchView;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzIntroScratch {

	Application app;

	Activity intro() throws Exception {
		app = RuntimeEnvironment.getApplication();
		return start(new Intent("com.belbeza.mobile.denali_species.INTRO"));
	}

	Activity start(Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		System.out.println("resolve " + intent + " -> " + (info == null ? null : info.activityInfo.name));
		Class<? extends Activity> c = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	Intent next(Activity a) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("next: " + i + " extras " + (i == null ? null : i.getExtras()));
		return i;
	}

	void snap(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(new File("/tmp/intro", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) {
				T t = find(g.getChildAt(k), c);
				if (t != null) return t;
			}
		}
		return null;
	}

	@Test
	public void all() throws Exception {
		Activity intro = intro();
		snap(intro, "0-intro");

		intro.findViewById(R.id.intro_button_key).performClick();
		Activity main = start(next(intro));
		snap(main, "1-main");

		intro.findViewById(R.id.intro_button_species_list).performClick();
		Activity list = start(next(intro));
		snap(list, "2-species");
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		System.out.println("species count " + lv.getAdapter().getCount());
		View searchItem = list.findViewById(R.id.action_search);
		System.out.println("search item " + searchItem);
		searchItem.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SearchView sv = find(list.getWindow().getDecorView(), SearchView.class);
		System.out.println("searchview " + sv);
		sv.setQuery("willow", true);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("filtered count " + lv.getAdapter().getCount());
		snap(list, "3-species-filtered");
		View filter = list.findViewById(R.id.filter_view);
		System.out.println("filter vis " + filter.getVisibility());
		filter.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("after clear count " + lv.getAdapter().getCount() + " vis " + filter.getVisibility());
		snap(list, "4-species-cleared");
		View row = lv.getChildAt(0);
		View thumb = row.findViewById(com.belbeza.lucid.mobile.R.id.thumbnail);
		System.out.println("thumb vis " + thumb.getVisibility());
		thumb.performClick();
		Intent viewer = next(list);
		snap(start(viewer), "5-viewer");
		lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
		Intent pager = next(list);
		snap(start(pager), "6-entitypager");

		intro.findViewById(R.id.intro_button_tutorial).performClick();
		Activity tut = start(next(intro));
		snap(tut, "7-tutorial");
		ViewPager vp = (ViewPager) tut.findViewById(R.id.pager);
		System.out.println("tutorial pages " + vp.getAdapter().getCount());
		WebView wv = find(vp, WebView.class);
		System.out.println("tutorial page0 " + shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl + " " + shadowOf(wv).getLastLoadDataWithBaseURL().data.length());
		tut.findViewById(R.id.button_done).performClick();
		System.out.println("tutorial finishing " + tut.isFinishing());

		intro.findViewById(R.id.intro_button_about).performClick();
		Activity about = start(next(intro));
		snap(about, "8-about");
		WebView awv = find(about.getWindow().getDecorView(), WebView.class);
		System.out.println("about url " + shadowOf(awv).getLastLoadedUrl() + " title " + about.getTitle());

		intro.findViewById(R.id.intro_logo_nps).performClick();
		next(intro);
		intro.findViewById(R.id.intro_logo_lucid).performClick();
		next(intro);
	}
}
