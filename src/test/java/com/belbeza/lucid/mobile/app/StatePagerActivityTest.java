/*
 * Robolectric tests drive StatePagerActivity against the shared LucidPlayer singleton. Before each
 * test, key 1 is initialised and state 2 selected. Each test then launches the activity with a
 * "selected_id" extra, finds a page by the state name it shows, and checks its check box, caption,
 * web view and toasts. The key's selections are shared between the tests and the activity, so a
 * state selected before open() shows up on the page. open() idles the main looper before
 * returning, so that fragment() finds every page with its view built.
 */
package com.belbeza.lucid.mobile.app;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.model.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * StatePagerActivity opened as MainActivity.itemClicked(2, id) opens it, on the shipped Denali key
 * (ids of assets/denali/databases/denali.sql): Bird (2) chosen first, so that Bill shape (5, states
 * 11 Hooked, 12 Short and stubby, 13 Straight and pointed) is on the Features page.
 */
@RunWith(RobolectricTestRunner.class)
public class StatePagerActivityTest {

	@Before
	public void chooseBird() {
		// as IntroActivity does for the Key button
		LucidPlayer player = LucidPlayer.getInstance();
		// initKey has to run first, because key() reads the player key that it sets up and
		// selectState acts on that key.
		player.initKey(player.getKeyById(1));
		// After this choice three entities remain, as the count check after unticking confirms.
		key().selectState(RuntimeEnvironment.getApplication(), 2);
	}

	@Test
	public void tickingTheBoxSelectsTheStateAndUntickingRestores() {
		StatePagerActivity activity = open(12);
		// State 12 is the second of Bill shape's three states, so the pager opens at index 1 (11 →
		// 0, 12 → 1, 13 → 2).
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
		// itemClicked passes no title: the feature's name
		assertEquals("Bill shape", activity.getSupportActionBar().getTitle());

		View page = page(activity, "Short and stubby");
		CheckBox box = (CheckBox) page.findViewById(R.id.check_box);
		assertFalse(box.isChecked());
		// The click ticks the box, and the page selects state 12 on the shared key.
		box.performClick();
		assertTrue(key().isStateSelected(12));
		// the canada jay has it rarely, the golden eagle not at all
		assertEquals(new TreeSet<>(Arrays.asList(5, 16)), key().getEntitiesRemainingIdSet());
		// Three remaining less one discarded leaves 2, which matches the size of the set above.
		assertEquals("1 species discarded, 2 remaining", toastText());

		// The second click unticks the box, so the one discarded species counts as restored and
		// the total returns to 3.
		box.performClick();
		assertFalse(key().isStateSelected(12));
		assertEquals(3, key().getEntitiesRemainingCount());
		assertEquals("1 species restored, 3 remaining", toastText());
	}

	@Test
	public void eachPageShowsItsStatePictureAndFactSheet() {
		StatePagerActivity activity = open(11);
		// There is one page for each of Bill shape's three states.
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());

		View hooked = page(activity, "Hooked");
		assertEquals("Hooked bill", ((TextView) hooked.findViewById(R.id.caption)).getText().toString());
		assertEquals(View.GONE, hooked.findViewById(R.id.page_indicator).getVisibility());
		ShadowWebView.LoadDataWithBaseURL sheet = shadowOf((WebView) hooked.findViewById(R.id.web_view))
				.getLastLoadDataWithBaseURL();
		// The fact sheet is loaded as data with the key's text folder as base, so relative
		// references in it resolve inside that folder.
		assertEquals("file:///android_asset/denali/text/", sheet.baseUrl);
		assertTrue(sheet.data.contains("Hooked"));

		// the next page has no fact sheet
		View stubby = page(activity, "Short and stubby");
		assertEquals(View.GONE, stubby.findViewById(R.id.web_view).getVisibility());
		// A null here means loadDataWithBaseURL was never called on this page's web view.
		assertNull(shadowOf((WebView) stubby.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL());

		StateFragment fragment = (StateFragment) fragment(activity, "Hooked");
		// Calling the handler directly skips the image click; the shadow records the started
		// intent without running the viewer.
		fragment.onImageSelected(0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Hooked", viewer.getStringExtra("title"));
		ArrayList<Image> images = viewer.getParcelableArrayListExtra("images");
		assertEquals("bill_hooked.png", images.get(0).getFilename());
	}

	@Test
	public void aChosenStateOpensTicked() {
		// The state is selected before open(), so the page must build its box ticked from the key
		// rather than from a click.
		key().selectState(RuntimeEnvironment.getApplication(), 13);
		StatePagerActivity activity = open(13);
		assertTrue(((CheckBox) page(activity, "Straight and pointed").findViewById(R.id.check_box)).isChecked());
		assertFalse(((CheckBox) page(activity, "Short and stubby").findViewById(R.id.check_box)).isChecked());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aStateNoLongerInTheKeyClosesTheScreen() {
		// Id 999 names no state of the key, so the activity finishes instead of staying open on a
		// page.
		assertTrue(open(999).isFinishing());
	}

	private static StatePagerActivity open(int stateId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatePagerActivity.class);
		intent.putExtra("selected_id", stateId);
		// setup() takes the activity through create, start and resume; the idle then runs work
		// posted to the main looper during that.
		StatePagerActivity activity = Robolectric.buildActivity(StatePagerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Fragment fragment(StatePagerActivity activity, String stateName) {
		// Fragments are matched by the text of their state_name view, not by their position in the
		// pager.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			TextView name = (TextView) fragment.getView().findViewById(R.id.state_name);
			if (stateName.equals(name.getText().toString())) {
				return fragment;
			}
		}
		// Failing with the name makes a missing page show up as a clear test failure.
		throw new AssertionError("no page for " + stateName);
	}

	private static View page(StatePagerActivity activity, String stateName) {
		return fragment(activity, stateName).getView();
	}

	private static String toastText() {
		// Only the most recent toast is read, so each check must follow directly after the click
		// that shows it.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private static PlayerKey key() {
		return LucidPlayer.getInstance().getPlayerKey();
	}
}
