/*
 * Checks EntityPagerActivity by starting it with a tapped species id and a list of ids, then
 * reading the views of the pager's fragment pages. The @Before method sets up the shared
 * LucidPlayer key, because the activity reads its species from that key. open builds and sets up
 * the activity, then drains the main looper so the pages exist before any check runs. Pages are
 * found by the text of their name view, not by their position. The tests cover the page contents
 * and paging, the picture gallery and viewer intent, and a tapped id that is missing from the
 * list.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.model.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EntityPagerActivity opened as EntitiesRemainingFragment and SpeciesListActivity open it: the
 * tapped id in "_item_id", the list's ids in "_item_ids". Ids of assets/denali/databases/denali.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityPagerActivityTest {

	/**
	 * Id 13 is the species the tests expect to show the name "Moose" and two pictures.
	 */
	private static final int MOOSE = 13;

	@Before
	public void initKey() {
		// as IntroActivity does for the Key and Species list buttons
		LucidPlayer player = LucidPlayer.getInstance();
		// Every test relies on key 1 being the player's current key before the activity starts.
		player.initKey(player.getKeyById(1));
	}

	@Test
	public void showsTheTappedSpeciesAndPagesOverTheIds() {
		// Ids 1 to 16 inclusive, so the adapter must report 16 pages.
		ArrayList<Integer> all = new ArrayList<>();
		for (int id = 1; id <= 16; id++) {
			all.add(id);
		}
		EntityPagerActivity activity = open(MOOSE, all);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		assertEquals(16, pager.getAdapter().getCount());
		// The pager opens at the position of the tapped id in the list. Id 13 is at index 12 of
		// 1..16, so the current item is 12 and not 13.
		assertEquals(12, pager.getCurrentItem());

		View moose = page(activity, "Moose");
		TextView otherName = (TextView) moose.findViewById(R.id.other_name);
		assertEquals("Alces alces", otherName.getText().toString());
		// The range 0 to 11 covers all 11 characters of "Alces alces", so any StyleSpan on the
		// name is returned. The first one must be italic.
		StyleSpan[] spans = ((Spanned) otherName.getText()).getSpans(0, 11, StyleSpan.class);
		assertEquals(Typeface.ITALIC, spans[0].getStyle());
		assertEquals(View.VISIBLE, moose.findViewById(R.id.gallery).getVisibility());
		assertEquals("Bull moose", text(moose, R.id.caption));
		// With two pictures and the first one showing, the indicator reads "1 of 2".
		assertEquals("1 of 2", text(moose, R.id.page_indicator));
		ShadowWebView.LoadDataWithBaseURL sheet = shadowOf((WebView) moose.findViewById(R.id.web_view))
				.getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/denali/text/", sheet.baseUrl);
		assertTrue(sheet.data.contains("<h2>Moose</h2>"));

		// swipe to the next species: no pictures, no fact sheet
		pager.setCurrentItem(13);
		// Idling lets the pager build the page for item 13 before page() looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		View hare = page(activity, "Snowshoe hare");
		assertEquals("Lepus americanus", text(hare, R.id.other_name));
		assertEquals(View.GONE, hare.findViewById(R.id.gallery).getVisibility());
		assertEquals(View.GONE, hare.findViewById(R.id.web_view).getVisibility());
		// No loadDataWithBaseURL call is recorded for the hare's web view, so nothing was loaded
		// into it.
		assertNull(shadowOf((WebView) hare.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL());
	}

	@Test
	public void swipingThePicturesAndTappingOneOpensTheViewerAtIt() {
		// Only ids 12 and 13 are passed, so the moose is the second of two pages.
		EntityPagerActivity activity = open(MOOSE, new ArrayList<>(Arrays.asList(12, MOOSE)));
		Fragment fragment = fragment(activity, "Moose");
		View moose = fragment.getView();

		((ViewPager) moose.findViewById(R.id.pager)).setCurrentItem(1);
		// Moving the inner picture pager (R.id.pager) to item 1 updates both the caption and the
		// indicator.
		assertEquals("Cow moose", text(moose, R.id.caption));
		assertEquals("2 of 2", text(moose, R.id.page_indicator));

		((EntityPagerActivity.EntityFragment) fragment).onImageSelected(1);
		// Calling onImageSelected(1) on the fragment, as a tap on the second picture would, starts
		// the viewer.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Moose", viewer.getStringExtra("title"));
		ArrayList<Image> images = viewer.getParcelableArrayListExtra("images");
		// The viewer receives all of the species' pictures along with the tapped index, so it can
		// page through them.
		assertEquals(2, images.size());
		assertEquals("moose_cow.png", images.get(1).getFilename());
		assertEquals(1, viewer.getIntExtra("index", -1));
	}

	@Test
	public void anIdOutsideTheListStartsAtTheFirstPage() {
		EntityPagerActivity activity = open(MOOSE, new ArrayList<>(Arrays.asList(7, 12)));
		// Id 13 is not in [7, 12], so the pager falls back to item 0, the page for id 7.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
		assertEquals("Dall sheep ram", text(page(activity, "Dall sheep"), R.id.caption));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Clicking the home (up) menu item finishes the activity.
		assertTrue(activity.isFinishing());
	}

	/**
	 * Puts the extras under the same keys that the callers use. setup() takes the activity through
	 * create, start and resume.
	 */
	private static EntityPagerActivity open(int id, ArrayList<Integer> ids) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntityPagerActivity.class);
		intent.putExtra("_item_id", id);
		intent.putIntegerArrayListExtra("_item_ids", ids);
		EntityPagerActivity activity = Robolectric.buildActivity(EntityPagerActivity.class, intent).setup().get();
		// Drains the work posted during setup so the page fragments have their views.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Returns the first fragment whose name view shows the given text. It throws an AssertionError
	 * when no fragment matches, so a missing page fails the test.
	 */
	private static Fragment fragment(EntityPagerActivity activity, String name) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Null entries in the fragment manager's list are skipped.
			if (fragment != null && name.equals(text(fragment.getView(), R.id.name))) {
				return fragment;
			}
		}
		throw new AssertionError("no page for " + name);
	}

	private static View page(EntityPagerActivity activity, String name) {
		return fragment(activity, name).getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
