/*
 * Drives the intro screen under Robolectric, one test per button or logo. Before each test a fresh
 * intro activity is built from its implicit action. Each test taps one view through tap, which
 * waits until the intro has recorded a started activity and returns that intent. The test checks
 * the intent and, for most buttons, builds the target screen with start, which resolves the intent
 * through the package manager as the system would. waitFor and idle run work queued on the main
 * looper, find searches a view tree, and key reads the key held by the LucidPlayer singleton.
 */
package com.belbeza.mobile.denali_species;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.EntityPagerActivity;
import com.belbeza.lucid.mobile.app.ImageViewerActivity;
import com.belbeza.lucid.mobile.app.MainActivity;
import com.belbeza.lucid.mobile.app.WebViewActivity;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.mobile.denali_species.species_list.SpeciesListActivity;
import com.belbeza.mobile.denali_species.tutorial.PagingTutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of the intro screen, from its own button or logo, as a user taps it: the screen that
 * opens and what it shows. The Key and Species list buttons initialise the key on a worker thread
 * and start their screen from the main looper, so those tests idle the main looper until the
 * screen is started (bounded).
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	/**
	 * The intro screen under test, rebuilt before every test; tap clicks its views and the tests
	 * read strings and integers from its resources.
	 */
	private Activity intro;

	@Before
	public void showIntro() throws Exception {
		// as InitActivity opens it: the implicit intro action
		intro = start(new Intent(LucidPlayer.getInstance().getString(R.string.intro_action_name)));
		assertTrue(intro instanceof IntroActivity);
	}

	@Test
	public void keyButtonInitialisesMainKeyOffTheUiThreadAndOpensKeyScreen() throws Exception {
		final List<Thread> initThreads = new ArrayList<>();
		// Registered before the tap, so the "init_key" event fired during initialisation is seen;
		// the listener stores the thread that fired it.
		key().registerEventListener(new AppEventManager.AppEventListener() {
			public void onEvent(String key, AppEvent e) {
				initThreads.add(Thread.currentThread());
			}
		}, "init_key");

		Intent intent = tap(R.id.intro_button_key);

		assertEquals(component(MainActivity.class), intent.getComponent());
		assertTrue(intent.getBooleanExtra("_on_start", false));
		// Exactly one init event, on a thread other than the main looper's, shows the key was
		// initialised off the UI thread.
		assertEquals(1, initThreads.size());
		assertFalse(initThreads.get(0) == Looper.getMainLooper().getThread());
		assertEquals(intro.getResources().getInteger(R.integer.key_main),
				LucidPlayer.getInstance().getSelectedKey().getId().intValue());
		assertTrue(key().isInit());

		// The intent the button made is enough on its own to lay out the key screen with its view
		// pager.
		Activity main = start(intent);
		assertNotNull(main.findViewById(R.id.view_pager));
	}

	@Test
	public void speciesListButtonShowsEverySpeciesSearchableWithImagesAndPages() throws Exception {
		Intent intent = tap(R.id.intro_button_species_list);
		assertEquals(component(SpeciesListActivity.class), intent.getComponent());
		assertEquals(intro.getResources().getInteger(R.integer.key_main),
				LucidPlayer.getInstance().getSelectedKey().getId().intValue());

		final AppCompatActivity list = (AppCompatActivity) start(intent);
		final ListView listView = (ListView) list.findViewById(android.R.id.list);
		// One list row per entity of the key while no filter is set.
		final int all = key().getEntitiesIdSet().size();
		assertEquals(all, listView.getAdapter().getCount());
		assertEquals(intro.getString(R.string.species_list), list.getSupportActionBar().getTitle());

		// search from the action bar: "willow" leaves the willow ptarmigan, shown by the filter bar
		list.findViewById(R.id.action_search).performClick();
		// Lets the work queued by the click run before the search view is looked for in the decor
		// view.
		idle();
		find(list.getWindow().getDecorView(), SearchView.class).setQuery("willow", true);
		final View filterBar = list.findViewById(R.id.filter_view);
		// Filtering results reach the list through the looper, so the row count and the filter
		// bar's visibility are polled together until both hold.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listView.getAdapter().getCount() == 1 && filterBar.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(intro.getString(R.string.species_filter, "willow"),
				((TextView) list.findViewById(R.id.filter_text)).getText().toString());

		// tapping the filter bar clears the filter
		filterBar.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listView.getAdapter().getCount() == all && filterBar.getVisibility() == View.GONE;
			}
		});

		// the first row's thumbnail opens its images, the row opens the species pages
		View row = listView.getChildAt(0);
		row.findViewById(R.id.thumbnail).performClick();
		// getNextStartedActivity removes the intent it returns, so the later call after the row
		// click sees only that row's intent.
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(component(ImageViewerActivity.class), viewer.getComponent());
		assertFalse(viewer.getParcelableArrayListExtra("images").isEmpty());

		long firstId = listView.getAdapter().getItemId(0);
		listView.performItemClick(row, 0, firstId);
		Intent pages = shadowOf(list).getNextStartedActivity();
		assertEquals(component(EntityPagerActivity.class), pages.getComponent());
		// The pager gets the tapped item's id and the ids of every row, so it can page from that
		// species through all of them.
		assertEquals(firstId, pages.getIntExtra("_item_id", -1));
		assertEquals(all, pages.getIntegerArrayListExtra("_item_ids").size());
	}

	@Test
	public void tutorialButtonOpensTheKeysTutorialPagesAndDoneClosesThem() throws Exception {
		Intent intent = tap(R.id.intro_button_tutorial);
		// The tutorial is started by an implicit action, so the test checks the action and the
		// key's tutorial path instead of a component.
		assertEquals(intro.getString(R.string.tutorial_action_name), intent.getAction());
		int keyId = intro.getResources().getInteger(R.integer.key_main);
		String tutorialPath = LucidPlayer.getInstance().getKeyById(keyId).getTutorialPath();
		assertEquals(tutorialPath, intent.getStringExtra("_filename"));

		AppCompatActivity tutorial = (AppCompatActivity) start(intent);
		assertTrue(tutorial instanceof PagingTutorialActivity);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertTrue(pager.getAdapter().getCount() > 1);
		assertEquals("Welcome", tutorial.getSupportActionBar().getTitle());
		// find returns the first WebView in child order under the pager, which is the page whose
		// loaded data holds the welcome text.
		WebView page = find(pager, WebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome"));

		tutorial.findViewById(R.id.button_done).performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void aboutButtonOpensTheAboutPage() throws Exception {
		Intent intent = tap(R.id.intro_button_about);
		assertEquals(component(WebViewActivity.class), intent.getComponent());

		AppCompatActivity about = (AppCompatActivity) start(intent);
		assertEquals(intro.getString(R.string.about_title), about.getSupportActionBar().getTitle());
		WebView page = find(about.getWindow().getDecorView(), WebView.class);
		// The about page is loaded from the assets folder, by the path kept in the about_path
		// string.
		assertEquals("file:///android_asset/" + intro.getString(R.string.about_path),
				shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void logosOpenTheirAddressesInTheBrowser() throws Exception {
		// Logos make ACTION_VIEW intents for the addresses in the string resources; the test
		// checks the intents and does not start them.
		Intent nps = tap(R.id.intro_logo_nps);
		assertEquals(Intent.ACTION_VIEW, nps.getAction());
		assertEquals(Uri.parse(intro.getString(R.string.logo_nps_url)), nps.getData());

		Intent lucid = tap(R.id.intro_logo_lucid);
		assertEquals(Intent.ACTION_VIEW, lucid.getAction());
		assertEquals(Uri.parse(intro.getString(R.string.logo_lucid_url)), lucid.getData());
	}

	/** Taps a view of the intro screen and returns the activity it starts (waits for workers). */
	private Intent tap(int id) throws Exception {
		intro.findViewById(id).performClick();
		// A button may hand its work to a worker thread, so the started intent can appear only
		// later; peek leaves it in place and getNextStartedActivity then takes it, so the next tap
		// sees only its own intent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(intro).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(intro).getNextStartedActivity();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Idles once before checking, so a condition met by work already queued passes without
		// sleeping; each further round sleeps 10 ms to give worker threads time, then runs what
		// they posted, and fails with "timed out" after 10 s.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity start(Intent intent) throws Exception {
		// resolveActivity gives null if the manifest declares no activity for the intent, and the
		// next line then fails with a NullPointerException.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> activityClass =
				Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume; the idle after it runs what
		// those steps posted.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	private static ComponentName component(Class<? extends Activity> activityClass) {
		return new ComponentName(RuntimeEnvironment.getApplication(), activityClass);
	}

	private static PlayerKey key() {
		return LucidPlayer.getInstance().getPlayerKey();
	}

	/**
	 * Depth-first: the view itself if it matches, else the first match among its children in index
	 * order, or null when nothing matches.
	 */
	private static <T extends View> T find(View view, Class<T> viewClass) {
		if (viewClass.isInstance(view)) {
			return viewClass.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), viewClass);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
