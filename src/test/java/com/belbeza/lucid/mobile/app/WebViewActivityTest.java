/*
 * Robolectric tests launch WebViewActivity with the extras its callers use, then read from the
 * ShadowWebView whether a page was loaded by URL or as data, and how back and home behave. open()
 * sets "_load_data" to false, so those pages arrive by URL. The last test reads every path the
 * callers pass straight from the assets, with TextUtils, and checks that each one looks like an
 * HTML page.
 */
package com.belbeza.lucid.mobile.app;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.model.Key;
import com.belbeza.lucid.mobile.app.utils.TextUtils;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WebViewActivity opened as MainActivity.doAbout, doGlossary and doHowto open it ("_title",
 * "_content_path", "_load_data" false, "_back_navigation" for the glossary).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void aboutLoadsTheKeysPageUnderItsTitle() {
		String path = LucidPlayer.getInstance().getKeyById(1).getAboutPath();
		WebViewActivity activity = open("About", path, false);
		// The key's about path is relative; the activity prefixes it with the android_asset root.
		assertEquals("file:///android_asset/denali/html/about.htm", web(activity).getLastLoadedUrl());
		assertEquals("About", activity.getSupportActionBar().getTitle());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void glossaryBackWalksBackThroughItsLinksThenCloses() {
		WebViewActivity activity = open("Glossary", "denali/html/glossary.htm", true);
		ShadowWebView web = web(activity);
		// a link followed inside the page
		web.setCanGoBack(true);

		// With history present, back steps the web view back once and leaves the activity open.
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// Without history, the same back press closes the screen.
		web.setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anEmptyPathShowsTheBlankPage() {
		// An empty path falls back to resources/blank.htm, loaded by URL.
		assertEquals("file:///android_asset/resources/blank.htm", web(open("About", "", false)).getLastLoadedUrl());

		// read as data when "_load_data" is left out, with its folder as the base
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		// The intent here carries no extras at all: no title, no path and no load flag.
		ShadowWebView.LoadDataWithBaseURL page =
				web(Robolectric.buildActivity(WebViewActivity.class, intent).setup().get()).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/resources/", page.baseUrl);
		assertTrue(page.data.contains("<body>"));
	}

	@Test
	public void everyPathTheCallersPassIsAPageInTheAssets() {
		Application app = RuntimeEnvironment.getApplication();
		for (int id : new int[] { R.string.about_path, R.string.glossary_path, R.string.howto_path }) {
			assertPage(app.getString(id));
		}
		for (Key key : LucidPlayer.getInstance().getKeys()) {
			for (String path : new String[] { key.getAboutPath(), key.getGlossaryPath(), key.getHowToPath() }) {
				// A key may leave a path empty; such paths are skipped because the activity shows
				// the blank page for them.
				if (StringUtils.isNotEmpty(path)) {
					assertPage(path);
				}
			}
		}
	}

	private static void assertPage(String path) {
		String page = TextUtils.getTextFromAssets(RuntimeEnvironment.getApplication(), path);
		// The path is the assertion message, so the failing file is named; the null check keeps a
		// null result a failure rather than an exception.
		assertTrue(path, page != null && page.contains("<body>") && page.contains("<h"));
	}

	private static WebViewActivity open(String title, String path, boolean backNavigation) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
		intent.putExtra("_title", title);
		intent.putExtra("_content_path", path);
		intent.putExtra("_load_data", false);
		// "_back_navigation" is only put for the glossary case, so the other tests run with the
		// extra absent.
		if (backNavigation) {
			intent.putExtra("_back_navigation", true);
		}
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static ShadowWebView web(WebViewActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.web_view));
	}
}
