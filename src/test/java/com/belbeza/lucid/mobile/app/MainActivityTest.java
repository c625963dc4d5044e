/*
 * Tests the key screen from end to end through KeyScreen. Each test opens MainActivity from the
 * intro screen, gets past its dialogs, then taps features, ticks states and uses the drawer, menu
 * and dialogs. It checks the rows the lists show, the toasts and the intents that get started.
 * Before each test, AsyncTasks are set to run on the calling thread, and DatabaseManager's static
 * helper is closed and cleared through reflection. After each test, the KeyScreen's activities are
 * ended. Several tests also start the activities the key screen opens (settings, feature, state
 * page) and hand their results back, to check what MainActivity does when the user returns.
 */
package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;
import com.belbeza.lucid.mobile.app.constants.Results;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.app.database.DatabaseManager;
import com.belbeza.lucid.mobile.core.PlayerKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static com.belbeza.lucid.mobile.app.KeyScreen.button;
import static com.belbeza.lucid.mobile.app.KeyScreen.dialog;
import static com.belbeza.lucid.mobile.app.KeyScreen.dialogTitle;
import static com.belbeza.lucid.mobile.app.KeyScreen.idle;
import static com.belbeza.lucid.mobile.app.KeyScreen.row;
import static com.belbeza.lucid.mobile.app.KeyScreen.rows;
import static com.belbeza.lucid.mobile.app.KeyScreen.tap;
import static com.belbeza.lucid.mobile.app.KeyScreen.tick;
import static com.belbeza.lucid.mobile.app.KeyScreen.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The key screen (MainActivity and its three pages) reached from the intro screen's Key button, on
 * the shipped Denali key (assets/denali/databases/denali.sql): Bird (state 2) leaves the Canada
 * jay, golden eagle and willow ptarmigan and brings up Bill shape; Mammal brings up Coat colour;
 * Flowering plant brings up the Flowers group.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The root rows of the Features page when no state is selected. Tests compare against these
	 * after a restart.
	 */
	private static final List<String> ROOT = Arrays.asList("Kind of organism", "Where found", "Coat colour",
			"Body length");

	private KeyScreen s;

	@Before
	public void runTasksAtOnce() throws Exception {
		// find best and key switching run their AsyncTask at once; results come through the looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// activities of earlier tests, never ended, may still hold the one shared database helper,
		// which a key switch would then keep using: start with none
		Field helper = DatabaseManager.class.getDeclaredField("helper");
		// The field is private and static, so it is made accessible and read with a null target.
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((DatabaseHelper) helper.get(null)).close();
			// The field is cleared after closing the helper, so the next open starts with no
			// helper.
			helper.set(null, null);
		}
	}

	@After
	public void close() {
		// the activities give back their share of the key's database
		s.close();
	}

	@Test
	public void aSettingsChangeRestartsTheKeyOnReturnToAKeyScreenRecreatedMeanwhile() throws Exception {
		s = new KeyScreen().openPastDialogs();
		tap(s.features(), "Kind of organism");
		tick(s.features(), "Bird");
		shadowOf(s.main).clickMenuItem(R.id.action_settings);
		// The request code and intent of the settings request are reused when the result is handed
		// back.
		ShadowActivity.IntentForResult started = shadowOf(s.main).getNextStartedActivityForResult();
		// the key screen is recreated (e.g. the device turned) while the settings are in front
		Bundle saved = new Bundle();
		// The sequence pause, stop, save state, destroy matches the activity being recreated. The
		// Bundle carries its state to the new instance.
		s.controller.pause().stop().saveInstanceState(saved).destroy();
		// The new instance is taken through create, start, restore and postCreate, but not resume,
		// so the settings result can reach it first.
		s.controller = Robolectric.buildActivity(MainActivity.class, s.main.getIntent()).create(saved).start()
				.restoreInstanceState(saved).postCreate(saved);
		s.main = s.controller.get();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		tap((ListView) settings.findViewById(android.R.id.list), "Allow for misinterpretations");
		settings.onBackPressed();
		// the result reaches the new key screen before it resumes
		s.main.onActivityResult(started.requestCode, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		// The recreated screen resumes only after onActivityResult has been called on it directly.
		s.controller.resume().visible();
		idle();
		// Changing the misinterpretations setting clears the Bird choice, which brings back all 16
		// species and the root rows.
		assertEquals("Key restarted: 16 species remaining", toast());
		assertEquals(ROOT, rows(s.features()));
	}

	@Test
	public void tickingAStateOnTheFeaturesPageNarrowsTheSpeciesRemaining() throws Exception {
		s = new KeyScreen().openPastDialogs();
		// The pages are numbered Selections 0, Features 1 and Species 2, and the screen opens on
		// Features.
		assertEquals(1, s.pager().getCurrentItem());
		assertEquals("Features", s.main.getSupportActionBar().getTitle());
		assertEquals(ROOT, rows(s.features()));

		tap(s.features(), "Kind of organism");
		// Tapping a feature row expands it, showing its states below it.
		assertEquals(Arrays.asList("Kind of organism", "Mammal", "Bird", "Flowering plant", "Where found",
				"Coat colour", "Body length"), rows(s.features()));
		tick(s.features(), "Bird");
		// Bird leaves 3 of 16 species, so 13 are counted as discarded.
		assertEquals("13 species discarded, 3 remaining", toast());
		// coat colour is asked of mammals only, bill shape of birds only
		assertEquals(Arrays.asList("Kind of organism", "Mammal", "Bird", "Flowering plant", "Where found",
				"Body length", "Bill shape"), rows(s.features()));
		assertTrue(((CheckBox) row(s.features(), "Bird").findViewById(R.id.check_box)).isChecked());

		s.tapDrawer("Species remaining");
		assertEquals(2, s.pager().getCurrentItem());
		assertEquals("Species", s.main.getSupportActionBar().getTitle());
		// Each species row shows its common and scientific names joined by "|".
		assertEquals(Arrays.asList("Canada jay|Perisoreus canadensis", "Golden eagle|Aquila chrysaetos",
				"Willow ptarmigan|Lagopus lagopus"), rows(s.entities()));
	}

	@Test
	public void groupsOpenTheirFeaturesAndNumericAndFactSheetRowsOpenTheirScreens() throws Exception {
		s = new KeyScreen().openPastDialogs();
		tap(s.features(), "Body length");
		ShadowActivity.IntentForResult numeric = shadowOf(s.main).getNextStartedActivityForResult();
		assertEquals(FeatureActivity.class.getName(), numeric.intent.getComponent().getClassName());
		// Body length (feature 4) is numeric, so it opens FeatureActivity for a result with
		// request code 10.
		assertEquals(4, numeric.intent.getIntExtra("feature_id", -1));
		assertEquals(10, numeric.requestCode);

		tap(s.features(), "Where found");
		// Tapping a state's label, not its box, opens the page for Tundra (state 4) without
		// selecting that state.
		tap(s.features(), "Tundra");
		Intent factSheet = shadowOf(s.main).getNextStartedActivity();
		assertEquals(StatePagerActivity.class.getName(), factSheet.getComponent().getClassName());
		assertEquals(4, factSheet.getIntExtra("selected_id", -1));
		assertFalse(s.main.getPlayerKey().isStateSelected(4));

		tap(s.features(), "Kind of organism");
		tick(s.features(), "Flowering plant");
		// "›" marks a row that opens a group of features.
		assertTrue(rows(s.features()).contains("Flowers|›"));

		tap(s.features(), "Flowers");
		assertEquals("Flowers", s.main.getSupportActionBar().getTitle());
		// Inside a group, the first row leads back to the full feature list.
		assertEquals(Arrays.asList("‹|Back to all features", "Flower colour", "Number of petals"), rows(s.features()));
		s.main.onBackPressed();
		idle();
		assertEquals("Features", s.main.getSupportActionBar().getTitle());
		// Back from inside a group returns to the root list instead of leaving the screen.
		assertFalse(s.main.isFinishing());
		tap(s.features(), "Flowers");
		tap(s.features(), "Back to all features");
		// With Flowering plant chosen, Coat colour and Body length drop out, leaving three root
		// rows.
		assertEquals(Arrays.asList("Kind of organism", "Where found", "Flowers|›"), rows(s.features()));
	}

	@Test
	public void theSelectionsPageListsTheChoicesAndUntickingUndoesThem() throws Exception {
		s = new KeyScreen().openPastDialogs();
		// With nothing selected, the list has no rows.
		assertEquals(Arrays.asList(), rows(s.selections()));
		tap(s.features(), "Kind of organism");
		tick(s.features(), "Bird");

		s.tapDrawer("Features selected");
		assertEquals(0, s.pager().getCurrentItem());
		assertEquals("Selections", s.main.getSupportActionBar().getTitle());
		// The selections page lists the feature collapsed until it is tapped.
		assertEquals(Arrays.asList("Kind of organism"), rows(s.selections()));
		tap(s.selections(), "Kind of organism");
		assertEquals(Arrays.asList("Kind of organism", "Bird"), rows(s.selections()));
		assertTrue(((CheckBox) row(s.selections(), "Bird").findViewById(R.id.check_box)).isChecked());

		tick(s.selections(), "Bird");
		assertFalse(s.main.getPlayerKey().isStateSelected(2));
		assertEquals("13 species restored, 16 remaining", toast());
		assertFalse(((CheckBox) row(s.selections(), "Bird").findViewById(R.id.check_box)).isChecked());
		// The drawer's count rows show the live counts after their labels.
		assertTrue(rows(s.drawer()).containsAll(Arrays.asList("Features selected|0", "Species remaining|16")));
		assertTrue(rows(s.features()).contains("Coat colour"));
		// Unticking Bird brings back Coat colour and removes Bill shape again.
		assertFalse(rows(s.features()).contains("Bill shape"));
	}

	@Test
	public void theSpeciesListFiltersAsTheUserTypesAndTheFilterBarClearsIt() throws Exception {
		s = new KeyScreen().openPastDialogs();
		s.tapDrawer("Species remaining");
		List<String> all = rows(s.entities());
		assertEquals(16, all.size());
		assertEquals("Alpine forget-me-not|Myosotis asiatica", all.get(0));
		// the fast-scroll index: G starts at the golden eagle
		assertEquals(9, ((SectionIndexer) s.entities().getAdapter()).getPositionForSection(7));
		// The moose has pictures, so its row shows a thumbnail. The caribou row shows none.
		assertEquals(View.VISIBLE, row(s.entities(), "Moose").findViewById(R.id.thumbnail).getVisibility());
		assertEquals(View.GONE, row(s.entities(), "Caribou").findViewById(R.id.thumbnail).getVisibility());

		s.main.findViewById(R.id.action_search).performClick();
		idle();
		SearchView search = searchView(s.main.getWindow().getDecorView());
		// With submit set to false, the list filters as the text is typed. "ar" matches anywhere
		// in a name and ignores case, which is why "Arctic", "Dwarf" and "bear" all match.
		search.setQuery("ar", false);
		View bar = s.main.findViewById(R.id.filter_view);
		// The count is polled because the filter's result arrives from another thread.
		awaitRows(s.entities(), 8);
		assertEquals(Arrays.asList("Arctic ground squirrel", "Arctic lupine", "Arctic poppy", "Caribou",
				"Dwarf fireweed", "Grizzly bear", "Snowshoe hare", "Willow ptarmigan"), names(s.entities()));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Filtered by \"ar\" (tap to clear)",
				((TextView) bar.findViewById(R.id.filter_text)).getText().toString());

		// Submitting the same query keeps both the filter and the bar.
		search.setQuery("ar", true);
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Tapping the bar clears the filter, so all 16 rows return and the bar is hidden.
		bar.performClick();
		awaitRows(s.entities(), 16);
		assertEquals(View.GONE, bar.getVisibility());

		tap(s.entities(), "Moose");
		Intent pager = shadowOf(s.main).getNextStartedActivity();
		assertEquals(EntityPagerActivity.class.getName(), pager.getComponent().getClassName());
		// The pager receives the tapped species' id and the ids of every row the list shows.
		assertEquals(13, pager.getIntExtra("_item_id", -1));
		assertEquals(16, pager.getIntegerArrayListExtra("_item_ids").size());
	}

	@Test
	public void theDrawerShowsLiveCountsAndSwitchesKeys() throws Exception {
		s = new KeyScreen().openPastDialogs();
		// The drawer rows are: a header with the current key's name, the two key rows, three count
		// rows, an empty separator, and then the actions.
		assertEquals(Arrays.asList("Denali Species", "Denali Species", "Denali Trees and Shrubs",
				"Features available|4", "Features selected|0", "Species remaining|16", "", "Home", "Restart",
				"Find best", "Differences", "Glossary", "How to use", "Tutorial", "About"), rows(s.drawer()));
		// Only the current key's row shows its check mark.
		assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), checks(s.drawer()));

		s.tapDrawer("Denali Trees and Shrubs");
		idle();
		assertFalse(((DrawerLayout) s.main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		// Choosing the second key closes the drawer and makes key 2 the player's selected key.
		assertEquals(2, (int) LucidPlayer.getInstance().getSelectedKey().getId());
		// that key has no glossary, how-to or tutorial: the drawer drops their actions
		assertEquals(Arrays.asList("Denali Trees and Shrubs", "Denali Species", "Denali Trees and Shrubs",
				"Features available|3", "Features selected|0", "Species remaining|10", "", "Home", "Restart",
				"Find best", "Differences", "About"), rows(s.drawer()));
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), checks(s.drawer()));
		assertEquals(Arrays.asList("Leaves", "Bark", "Growth form"), rows(s.features()));
		assertEquals(10, rows(s.entities()).size());

		// and back: the Denali key's actions return
		s.drawer().performItemClick(s.drawer().getChildAt(1), 1, 1);
		idle();
		// Child 1, the Denali Species key row, is clicked by position because the same text also
		// heads the drawer at child 0. The selected key goes back to 1.
		assertEquals(1, (int) LucidPlayer.getInstance().getSelectedKey().getId());
		// subList(6, 15) takes the separator and the eight actions that follow the count rows.
		assertEquals(Arrays.asList("", "Home", "Restart", "Find best", "Differences", "Glossary", "How to use",
				"Tutorial", "About"), rows(s.drawer()).subList(6, 15));
	}

	@Test
	public void theTreesKeyListsItsSpeciesUnderGroupsTintedEachInItsOwnColour() throws Exception {
		s = new KeyScreen().openPastDialogs();
		s.tapDrawer("Denali Trees and Shrubs");
		s.tapDrawer("Species remaining");
		assertEquals(Arrays.asList("Conifers", "Black spruce|Picea mariana", "White spruce|Picea glauca",
				"Broadleaf trees", "Alaska paper birch|Betula neoalaskana", "Balsam poplar|Populus balsamifera",
				"Quaking aspen|Populus tremuloides", "Shrubs", "Diamondleaf willow|Salix pulchra",
				"Dwarf birch|Betula nana"), rows(s.entities()));
		// div_colors gives one colour per group in list order. Each group row's background uses it
		// as a MULTIPLY filter.
		int[] colors = s.main.getResources().getIntArray(R.array.div_colors);
		String[] groups = { "Conifers", "Broadleaf trees", "Shrubs" };
		for (int i = 0; i < groups.length; i++) {
			assertEquals(new PorterDuffColorFilter(colors[i], PorterDuff.Mode.MULTIPLY),
					row(s.entities(), groups[i]).getBackground().getColorFilter());
		}

		// a group stays while one of its species does
		tap(s.features(), "Leaves");
		tick(s.features(), "Needles");
		// Needles leaves only the two spruces, and their group header stays with them.
		assertEquals(Arrays.asList("Conifers", "Black spruce|Picea mariana", "White spruce|Picea glauca"),
				rows(s.entities()));
	}

	@Test
	public void theDrawerActionsOpenTheirPages() throws Exception {
		s = new KeyScreen().openPastDialogs();
		// Each row holds a drawer label, the activity class it starts, and its "_content_path"
		// extra, which is null for Differences.
		String[][] actions = { { "Differences", DifferencesListActivity.class.getName(), null },
				{ "Glossary", WebViewActivity.class.getName(), "denali/html/glossary.htm" },
				{ "How to use", WebViewActivity.class.getName(), "denali/html/howto.htm" },
				{ "About", WebViewActivity.class.getName(), "denali/html/about.htm" } };
		for (String[] action : actions) {
			s.tapDrawer(action[0]);
			Intent intent = shadowOf(s.main).getNextStartedActivity();
			assertEquals(action[1], intent.getComponent().getClassName());
			assertEquals(action[2], intent.getStringExtra("_content_path"));
		}
		s.tapDrawer("Tutorial");
		Intent tutorial = shadowOf(s.main).getNextStartedActivity();
		// The tutorial is started by action, not by class, and its file is passed in "_filename".
		assertEquals("com.belbeza.mobile.denali_species.TUTORIAL", tutorial.getAction());
		assertEquals("denali/tutorial/tutorial.xml", tutorial.getStringExtra("_filename"));
	}

	@Test
	public void restartAsksFirstThenClearsTheChoices() throws Exception {
		s = new KeyScreen().openPastDialogs();
		tap(s.features(), "Kind of organism");
		tick(s.features(), "Bird");
		// The screen is left on the species page so that the restart's return to page 1 can be
		// seen.
		s.pager().setCurrentItem(2);

		shadowOf(s.main).clickMenuItem(R.id.action_restart);
		idle();
		assertEquals("Restart the key?", dialogTitle());
		button(AlertDialog.BUTTON_NEGATIVE);
		// The negative button cancels, so Bird's 3 species remain.
		assertEquals(3, s.main.getPlayerKey().getEntitiesRemainingCount());

		s.tapDrawer("Restart");
		// Ticks the dialog's check box before confirming.
		dialog().findViewById(R.id.check_box).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(16, s.main.getPlayerKey().getEntitiesRemainingCount());
		assertEquals("Key restarted: 16 species remaining", toast());
		assertEquals(1, s.pager().getCurrentItem());
		assertEquals(ROOT, rows(s.features()));
		assertEquals(16, rows(s.entities()).size());

		// "don't show again" was ticked: the next restart asks nothing
		AlertDialog asked = dialog();
		// asked holds the last dialog shown, so the next restart can be shown to open no new one.
		tap(s.features(), "Kind of organism");
		tick(s.features(), "Mammal");
		shadowOf(s.main).clickMenuItem(R.id.action_restart);
		idle();
		// Getting the same instance back means no new dialog was created, yet the key was still
		// restarted.
		assertTrue(asked == dialog());
		assertEquals(16, s.main.getPlayerKey().getEntitiesRemainingCount());
	}

	@Test
	public void findBestShowsItsMessageAndSpinnerThenOpensTheBestFeaturesInTurn() throws Exception {
		s = new KeyScreen().openPastDialogs();
		s.pager().setCurrentItem(2);
		// This view is shown while the find-best task is pending.
		View spinner = s.main.findViewById(R.id.viewSpinner);

		s.main.findViewById(R.id.action_find_best).performClick();
		idle();
		assertEquals("Find best", dialogTitle());
		dialog().findViewById(R.id.check_box).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// runOneTask runs only the next posted task, which catches the spinner while it is visible
		// and before the result is posted.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idle();
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(1, s.pager().getCurrentItem());
		// Find best switches to the Features page and expands the best root feature, the first
		// one.
		assertEquals(Arrays.asList(true, false, false, false), expanded(s));

		// the message is not shown again; the next taps go down the list
		s.tapDrawer("Find best");
		// A second find best goes on to expand the next feature.
		assertEquals(Arrays.asList(true, true, false, false), expanded(s));
		s.main.findViewById(R.id.action_find_best).performClick();
		idle();
		// The third find best reaches Body length (feature 4). Being numeric, it opens its own
		// screen instead of expanding.
		assertEquals(4, shadowOf(s.main).getNextStartedActivityForResult().intent.getIntExtra("feature_id", -1));
	}

	@Test
	public void findBestStartsAgainAfterAChoiceMadeOnAStatePage() throws Exception {
		s = new KeyScreen().openPastDialogs();
		// Turns off the find-best message so the tap runs the search at once.
		LucidPlayer.getInstance().setHideFindBestMessage(true);
		s.main.findViewById(R.id.action_find_best).performClick();
		idle();
		assertEquals(Arrays.asList(true, false, false, false), expanded(s));
		s.features().collapseGroup(0);

		// the user opens Tundra's page and ticks it there
		s.controller.pause();
		// The key screen is paused, as starting another activity would leave it, so onResume runs
		// when it returns.
		ActivityController<StatePagerActivity> page = Robolectric.buildActivity(StatePagerActivity.class,
				new Intent(s.main, StatePagerActivity.class).putExtra("selected_id", 4)).setup();
		idle();
		((CheckBox) page.get().findViewById(R.id.check_box)).performClick();
		// The box on the state page changes the shared key directly.
		assertTrue(s.main.getPlayerKey().isStateSelected(4));
		page.pause().stop().destroy();
		s.controller.resume();
		idle();

		// Where found is answered: find best works out the list again and starts at its top
		s.main.findViewById(R.id.action_find_best).performClick();
		idle();
		// Because the key changed, find best starts over at the top of a newly worked-out list.
		assertEquals(Arrays.asList(true, false, false, false), expanded(s));
	}

	@Test
	public void backGoesToTheFeaturesPageThenAsksBeforeLeavingTheKey() throws Exception {
		s = new KeyScreen().openPastDialogs();
		DrawerLayout drawer = (DrawerLayout) s.main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.START);
		s.main.onBackPressed();
		idle();
		// Back first closes an open drawer.
		assertFalse(drawer.isDrawerOpen(Gravity.START));

		s.pager().setCurrentItem(2);
		s.main.onBackPressed();
		idle();
		// From the species page, back returns to Features instead of leaving.
		assertEquals(1, s.pager().getCurrentItem());
		assertFalse(s.main.isFinishing());

		s.main.onBackPressed();
		idle();
		// From Features, back asks before leaving, and the negative button stays.
		assertEquals("Leave the key?", dialogTitle());
		button(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(s.main.isFinishing());

		s.tapDrawer("Home");
		assertEquals("Leave the key?", dialogTitle());
		button(AlertDialog.BUTTON_POSITIVE);
		// Home asks the same question, and confirming finishes the activity.
		assertTrue(s.main.isFinishing());
	}

	@Test
	public void welcomeAndWarningOnStartUntilTheWelcomeIsTurnedOff() throws Exception {
		s = new KeyScreen().open();
		// On first open the welcome dialog shows, with Tutorial as its positive button.
		assertEquals("Welcome", dialogTitle());
		assertEquals("Tutorial", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		// Choosing Tutorial starts the tutorial action.
		assertEquals("com.belbeza.mobile.denali_species.TUTORIAL", shadowOf(s.main).getNextStartedActivity().getAction());
		s.controller.pause().stop().destroy();

		s.open();
		assertEquals("Welcome", dialogTitle());
		dialog().findViewById(R.id.check_box).performClick();
		button(AlertDialog.BUTTON_NEGATIVE);
		// Ticking the box and choosing the negative button leads on to the warning.
		assertEquals("Please note", dialogTitle());
		button(AlertDialog.BUTTON_POSITIVE);
		s.controller.pause().stop().destroy();

		s.open();
		// With the welcome turned off, only the warning shows on the next open.
		assertEquals("Please note", dialogTitle());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void aSettingsChangeRestartsTheKeyOnReturn() throws Exception {
		s = new KeyScreen().openPastDialogs();
		tap(s.features(), "Kind of organism");
		tick(s.features(), "Bird");

		shadowOf(s.main).clickMenuItem(R.id.action_settings);
		ShadowActivity.IntentForResult started = shadowOf(s.main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(Results.REQUEST_SETTINGS, started.requestCode);
		// The key screen is stopped while the settings are in front.
		s.controller.pause().stop();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
		tap((ListView) settings.findViewById(android.R.id.list), "Allow for misinterpretations");
		// The setting changes the shared key at once. The key screen restarts only when the user
		// returns to it.
		assertFalse(s.main.getPlayerKey().getAllowMisints());
		settings.onBackPressed();
		assertEquals(SettingsActivity.RESULT_OK, shadowOf(settings).getResultCode());

		// Here the result is handed back through receiveResult, followed by restart and resume, as
		// in an ordinary return.
		shadowOf(s.main).receiveResult(started.intent, shadowOf(settings).getResultCode(),
				shadowOf(settings).getResultIntent());
		s.controller.restart().resume();
		idle();
		assertEquals(16, s.main.getPlayerKey().getEntitiesRemainingCount());
		assertEquals("Key restarted: 16 species remaining", toast());
	}

	@Test
	public void aKeyThatIsNoLongerOpenOnReturnIsRestartedAfterAsking() throws Exception {
		s = new KeyScreen().openPastDialogs();
		PlayerKey key = s.main.getPlayerKey();
		s.controller.pause();
		// Closing the key while the screen is paused makes resume ask for a restart.
		key.closeKey();
		s.controller.resume();
		idle();
		assertEquals("Restart required", dialogTitle());
		button(AlertDialog.BUTTON_POSITIVE);
		// Confirming initialises the same key object again.
		assertTrue(key.isInit());
		assertEquals("Key restarted: 16 species remaining", toast());
		assertEquals(ROOT, rows(s.features()));
	}

	private static List<Integer> checks(ListView drawer) {
		rows(drawer);
		// Children 1 and 2 are the two key rows. Their check views show which key is current.
		return Arrays.asList(drawer.getChildAt(1).findViewById(R.id.drawer_item_check).getVisibility(),
				drawer.getChildAt(2).findViewById(R.id.drawer_item_check).getVisibility());
	}

	/** Whether each of the four root features of the Features page is open. */
	private static List<Boolean> expanded(KeyScreen s) {
		ExpandableListView list = s.page(FeaturesAvailableFragment.class).getListView();
		// Groups 0 to 3 are the four ROOT features, in order.
		return Arrays.asList(list.isGroupExpanded(0), list.isGroupExpanded(1), list.isGroupExpanded(2),
				list.isGroupExpanded(3));
	}

	/**
	 * Searches the view tree depth first and returns the first SearchView, or null when there is
	 * none.
	 */
	private static SearchView searchView(View view) {
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SearchView found = searchView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<String> names(ListView list) {
		List<String> names = new java.util.ArrayList<>();
		for (String row : rows(list)) {
			// The first "|" field of a row is the common name.
			names.add(row.split("\\|")[0]);
		}
		return names;
	}

	/** The filter runs on its own thread and posts its result to the main looper. */
	private static void awaitRows(ListView list, int count) throws InterruptedException {
		// Polls up to 500 times at 10 ms. Each rows() call idles the main looper, which delivers
		// the filter result once it has been posted.
		for (int i = 0; i < 500 && rows(list).size() != count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, rows(list).size());
	}

	@Test
	public void theSelectionsPageShowsANumericChoiceBesideAnOpenedMultistateOne() throws Exception {
		s = new KeyScreen().openPastDialogs();
		tap(s.features(), "Kind of organism");
		tick(s.features(), "Mammal");
		// With Mammal chosen, tapping Body length opens its numeric screen for a result.
		tap(s.features(), "Body length");
		ShadowActivity.IntentForResult started = shadowOf(s.main).getNextStartedActivityForResult();
		s.controller.pause();
		ActivityController<FeatureActivity> feature = Robolectric.buildActivity(FeatureActivity.class,
				started.intent).setup();
		EditText input = (EditText) feature.get().findViewById(R.id.numeric_input);
		input.setText("250");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// Back from the feature screen sets its result, which is then handed to the key screen.
		feature.get().onBackPressed();
		shadowOf(s.main).receiveResult(started.intent, shadowOf(feature.get()).getResultCode(),
				shadowOf(feature.get()).getResultIntent());
		feature.pause().stop().destroy();
		s.controller.resume();
		idle();

		s.tapDrawer("Features selected");
		// Both the multistate feature and the numeric one are listed, the numeric one under its
		// full name.
		assertEquals(Arrays.asList("Kind of organism", "Body length, nose to tail tip"), rows(s.selections()));
		tap(s.selections(), "Kind of organism");
		assertEquals(Arrays.asList("Kind of organism", "Mammal", "Body length, nose to tail tip"),
				rows(s.selections()));
		// The expanded feature shows its selected state, ticked.
		assertTrue(((CheckBox) row(s.selections(), "Mammal").findViewById(R.id.check_box)).isChecked());
	}
}
