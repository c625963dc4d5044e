package com.belbeza.lucid.mobile.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbeza.lucid.mobile.R;
import com.belbeza.mobile.denali_species.IntroActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the key screen as a user does: the intro screen's Key button (which initialises the key on
 * a worker thread and then starts MainActivity), taps on list rows, drawer items and dialog
 * buttons. Rows are found by the text they show.
 */
class KeyScreen {

	/**
	 * The intro screen is built with the helper and is reused by every open().
	 */
	final ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
	ActivityController<MainActivity> controller;
	MainActivity main;

	/** Taps Key on the intro screen and starts the activity it asks for. */
	KeyScreen open() throws InterruptedException {
		intro.get().findViewById(com.belbeza.mobile.denali_species.R.id.intro_button_key).performClick();
		Intent intent = null;
		// The key is initialised on a worker thread. The loop waits up to 500 × 10 ms = 5 s, and
		// idles each round so the posted startActivity can run.
		for (int i = 0; i < 500 && intent == null; i++) {
			Thread.sleep(10);
			idle();
			intent = shadowOf(intro.get()).getNextStartedActivity();
		}
		// visible() attaches the window, so views are laid out and clicks reach them.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
		main = controller.get();
		idle();
		return this;
	}

	/** Opens the key and closes the welcome dialog (and the warning after it). */
	KeyScreen openPastDialogs() throws InterruptedException {
		open();
		// Negative dismisses the welcome (its positive button opens the tutorial); the warning
		// then shown is dismissed with positive.
		button(AlertDialog.BUTTON_NEGATIVE);
		button(AlertDialog.BUTTON_POSITIVE);
		return this;
	}

	/** Ends the activities, which gives back their share of the key's database. */
	void close() {
		// A test may already have ended the key screen itself.
		if (controller != null && !main.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		intro.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ViewPager pager() {
		return (ViewPager) main.findViewById(R.id.view_pager);
	}

	<T extends Fragment> T page(Class<T> type) {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no page " + type);
	}

	ExpandableListView features() {
		return page(FeaturesAvailableFragment.class).getListView();
	}

	ExpandableListView selections() {
		return page(FeaturesChosenFragment.class).getListView();
	}

	ListView entities() {
		return page(EntitiesRemainingFragment.class).getListView();
	}

	ListView drawer() {
		return (ListView) main.findViewById(R.id.left_drawer);
	}

	/** Opens the drawer and taps the item that shows the text. */
	void tapDrawer(String text) {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		// Idle until the drawer has opened before its rows are laid out and tapped.
		idle();
		tap(drawer(), text);
	}

	/** The texts of the rows that the list shows, each row's texts joined by "|". */
	static List<String> rows(ListView list) {
		layout(list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder texts = new StringBuilder();
			collect(list.getChildAt(i), texts);
			rows.add(texts.toString());
		}
		return rows;
	}

	static View row(ListView list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder texts = new StringBuilder();
			collect(list.getChildAt(i), texts);
			// Matching between "|" marks takes whole texts only, so "Bird" does not match a longer
			// text that holds it.
			if (("|" + texts + "|").contains("|" + text + "|")) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	static void tap(ListView list, String text) {
		View row = row(list, text);
		// The adapter position comes from the row view; the child index need not equal it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Taps the box of a state row. */
	static void tick(ListView list, String state) {
		// Only the box selects. A tap on the row itself opens the state's page instead.
		row(list, state).findViewById(R.id.check_box).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogTitle() {
		AlertDialog dialog = dialog();
		// The dialog's title view belongs to the platform's id space, so its id is looked up under
		// "android".
		return ((TextView) dialog.findViewById(dialog.getContext().getResources()
				.getIdentifier("alertTitle", "id", "android"))).getText().toString();
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private static void layout(ListView list) {
		idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		// A ListView creates views only for rows that fit. 480 × 4000 px is tall enough for every
		// list here, so each row has a child.
		list.layout(0, 0, 480, 4000);
	}

	private static void collect(View view, StringBuilder texts) {
		// Hidden views add nothing, so the texts read are those the user sees.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so a row with nothing to read, such as the drawer's divider,
		// comes out as "".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(texts.length() > 0 ? "|" : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
