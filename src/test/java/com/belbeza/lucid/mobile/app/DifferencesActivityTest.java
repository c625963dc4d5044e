/*
 * Runs the species comparison flow under Robolectric on the Denali key. Each test builds
 * DifferencesListActivity from an intent carrying a title and the help-on-start flag, ticks rows
 * by entity id and presses the compare button. It then reads the outcome from the shadow dialogs,
 * from the next started intent, or from the HTML loaded into DifferencesActivity's WebView. State
 * is shared through the LucidPlayer singleton, so the setup reselects key 1 before every test, and
 * tests that need a narrower list select states on its PlayerKey before opening the screen.
 */
package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DifferencesListActivity opened as MainActivity.doDifferences opens it, and the DifferencesActivity
 * it starts, on the shipped Denali key (ids of assets/denali/databases/denali.sql). The tasks run at
 * once; their results still come through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class DifferencesActivityTest {

	/**
	 * Entity ids of the shipped key; tick() matches them against the list's item ids, so the
	 * adapter must report entity ids as item ids.
	 */
	private static final int GRIZZLY = 12;
	private static final int MOOSE = 13;

	@Before
	public void initKey() {
		// Runs each task's background work on the calling thread as soon as it is executed; the
		// rotation-while-comparing test swaps in a queue to hold the work back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// as IntroActivity does for the Key button
		LucidPlayer player = LucidPlayer.getInstance();
		// Reinitialising key 1 starts each test from all 16 species, whatever an earlier test
		// selected.
		player.initKey(player.getKeyById(1));
	}

	@Test
	public void pickTwoSpeciesCompareAndReadWhatEachHas() {
		DifferencesListActivity list = open();
		// The help-on-start extra shows the help when the screen opens, so it is closed with OK
		// before the list is used.
		helpDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick(list, GRIZZLY);
		tick(list, MOOSE);
		Button compare = (Button) list.findViewById(R.id.calculate_button);
		// With two or more ticks the label carries the count; with fewer it reads just "Compare",
		// as a later test checks.
		assertEquals("Compare 2", compare.getText().toString());
		compare.performClick();
		// The compare result is posted to the main looper, so nothing is started until it runs.
		idle();

		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(DifferencesActivity.class.getName(), intent.getComponent().getClassName());
		// Compared with a List, so the extra must arrive as a serialized List of Integer, here 12
		// then 13.
		assertEquals(Arrays.asList(GRIZZLY, MOOSE), intent.getSerializableExtra("_entities"));
		// both mammals: kind of organism does not tell them apart
		assertEquals(3, ((List<?>) intent.getSerializableExtra("_features")).size());

		// Built from the very intent the list screen started, so the screen gets only what the
		// extras carry.
		DifferencesActivity differences = Robolectric.buildActivity(DifferencesActivity.class, intent).setup().get();
		idle();
		assertEquals("Differences", differences.getSupportActionBar().getTitle());
		Spinner features = (Spinner) differences.findViewById(R.id.input_features);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < features.getCount(); i++) {
			names.add(features.getItemAtPosition(i).toString());
		}
		assertTrue(names.containsAll(Arrays.asList("Where it is found", "Coat (fur) colour", "Body length, nose to tail tip")));

		// Selecting by name rather than by position keeps the test independent of the spinner's
		// order.
		String page = select(differences, names.indexOf("Coat (fur) colour"));
		// The page is passed as the assertion message, so a failure prints the whole HTML.
		assertTrue(page, page.contains("<strong>Grizzly bear (<i>Ursus arctos</i>)</strong>&#58;</span><br/><span style='padding-left:1em;'>Brown</span>"));
		assertTrue(page, page.contains(">Brown or Grey or black (by misinterpretation)<"));

		page = select(differences, names.indexOf("Where it is found"));
		assertTrue(page, page.contains(">Tundra, Spruce forest, Rocky alpine slopes (rarely), or Gravel river bars (rarely)<"));

		page = select(differences, names.indexOf("Body length, nose to tail tip"));
		// Each species gets one range line: the normal range, the outer bounds in parentheses and
		// then the unit.
		assertTrue(page, page.contains(">(150.0-)180.0-220.0(-250.0) cm<"));
		assertTrue(page, page.contains(">(240.0-)250.0-300.0(-310.0) cm<"));
	}

	@Test
	public void theHelpCanBeTurnedOff() {
		open();
		AlertDialog help = helpDialog();
		((CheckBox) shadowOf(help).getView().findViewById(R.id.check_box)).setChecked(true);
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(help.isShowing());
		assertTrue(LucidPlayer.getInstance().getHideDifferencesMessage());

		// Clears the recorded dialogs, so a null latest dialog after reopening proves no help was
		// shown.
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void speciesNoFeatureTellsApartGiveTheNoDifferencesError() {
		// alpine forget-me-not and mountain avens: flower features are out of scope while animals remain
		DifferencesListActivity list = open();
		// Ids 1 and 14 are the two plants named in the comment above.
		tick(list, 1);
		tick(list, 14);
		list.findViewById(R.id.calculate_button).performClick();
		idle();
		assertEquals("No features tell these species apart.", errorText());
		// An error must not also start the differences screen.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void withOneSpeciesLeftCompareGivesTheMinimumError() {
		key().selectState(RuntimeEnvironment.getApplication(), 2); // Bird
		// Two selections narrow the remaining species to one, so the list has a single row.
		key().selectState(RuntimeEnvironment.getApplication(), 11); // Hooked bill: the golden eagle
		DifferencesListActivity list = open();
		assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getCount());
		list.findViewById(R.id.calculate_button).performClick();
		idle();
		assertEquals("Tick at least two species to compare.", errorText());
	}

	@Test
	public void withFewerThanTwoTickedAllRemainingAreCompared() {
		key().selectState(RuntimeEnvironment.getApplication(), 2); // Bird: 5, 10 and 16 remain
		DifferencesListActivity list = open();
		// Only one tick, fewer than two, so compare falls back to every remaining species, in this
		// case 5, 10 and 16.
		tick(list, 10);
		Button compare = (Button) list.findViewById(R.id.calculate_button);
		assertEquals("Compare", compare.getText().toString());
		compare.performClick();
		idle();
		assertEquals(Arrays.asList(5, 10, 16), shadowOf(list).getNextStartedActivity().getSerializableExtra("_entities"));
	}

	@Test
	public void theTicksOutlastARotation() {
		ActivityController<DifferencesListActivity> controller = controller();
		tick(controller.get(), GRIZZLY);
		tick(controller.get(), MOOSE);
		// recreate() stands in for a rotation; the checked rows and the button label must come
		// back on the new instance.
		DifferencesListActivity list = controller.recreate().get();
		idle();
		assertEquals(2, ((ListView) list.findViewById(android.R.id.list)).getCheckedItemCount());
		Button compare = (Button) list.findViewById(R.id.calculate_button);
		assertEquals("Compare 2", compare.getText().toString());
		compare.performClick();
		idle();
		assertEquals(Arrays.asList(GRIZZLY, MOOSE), shadowOf(list).getNextStartedActivity().getSerializableExtra("_entities"));
	}

	@Test
	public void aRotationWhileComparingClosesTheProgressAndDropsItsResult() {
		List<Runnable> waiting = new ArrayList<>();
		// Queues the background work instead of running it, so the comparison is still pending
		// when the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		ActivityController<DifferencesListActivity> controller = controller();
		DifferencesListActivity list = controller.get();
		tick(list, GRIZZLY);
		tick(list, MOOSE);
		list.findViewById(R.id.calculate_button).performClick();
		// The progress dialog opened by the compare press is the latest dialog at this point.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());

		// Recreating must dismiss the progress dialog belonging to the old instance.
		controller.recreate();
		assertFalse(progress.isShowing());
		// Running the held work after the rotation delivers a result to the old instance, which
		// must neither start an activity nor open a new dialog.
		waiting.forEach(Runnable::run);
		idle();
		assertNull(shadowOf(list).getNextStartedActivity());
		// The progress dialog is still the latest one, which shows that no error dialog followed.
		assertTrue(progress == ShadowAlertDialog.getLatestAlertDialog());
	}

	private static DifferencesListActivity open() {
		return controller().get();
	}

	private static ActivityController<DifferencesListActivity> controller() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DifferencesListActivity.class);
		intent.putExtra("_title", "Differences");
		intent.putExtra("_help_on_start", true);
		// setup() takes the activity through create, start and resume, and idle() then lets the
		// help dialog and the list content appear.
		ActivityController<DifferencesListActivity> controller = Robolectric.buildActivity(DifferencesListActivity.class,
				intent).setup();
		idle();
		return controller;
	}

	private static AlertDialog helpDialog() {
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.confirm_differences_message),
				((TextView) shadowOf(help).getView().findViewById(R.id.text_view)).getText().toString());
		return help;
	}

	private static String errorText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) shadowOf(dialog).getView().findViewById(R.id.text_view)).getText().toString();
	}

	private static void tick(DifferencesListActivity activity, int entityId) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int pos = 0; pos < list.getCount(); pos++) {
			// Rows are found by item id and clicked by position, so a species that was discarded
			// fails loudly rather than ticking the wrong row.
			if (list.getItemIdAtPosition(pos) == entityId) {
				shadowOf(list).performItemClick(pos);
				return;
			}
		}
		throw new AssertionError("not in the list: " + entityId);
	}

	private static String select(DifferencesActivity activity, int position) {
		((Spinner) activity.findViewById(R.id.input_features)).setSelection(position);
		idle();
		// Reads the data string of the last loadDataWithBaseURL call, which is the page for the
		// feature just selected.
		return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Written fully qualified because PlayerKey is not imported in this class.
	 */
	private static com.belbeza.lucid.mobile.core.PlayerKey key() {
		return LucidPlayer.getInstance().getPlayerKey();
	}
}
