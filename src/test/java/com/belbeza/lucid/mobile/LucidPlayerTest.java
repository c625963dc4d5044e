package com.belbeza.lucid.mobile;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belbeza.lucid.mobile.app.io.SaxKeysParser;
import com.belbeza.lucid.mobile.app.model.Keys;
import com.belbeza.lucid.mobile.core.PlayerKey;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.model.NumericInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The engine's jobs on the shipped keys, called the way the screens call them: the Application
 * initialises and restarts the key, the screens call the PlayerKey it owns. Entity, feature and
 * state ids are those of assets/denali/databases/denali.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class LucidPlayerTest {

	/**
	 * Each expected count below assumes the key as initKey leaves it: 16 entities remaining,
	 * features 1 to 4 available.
	 */
	@Before
	public void initKey() {
		// as InitActivity does: the saved key, id 1 by default
		LucidPlayer.getInstance().initKey();
	}

	@Test
	public void initKeyReadsIdsDependenciesAndScopes() {
		// Two keys are shipped: denali with id 1 and denali_trees with id 2.
		assertEquals(2, LucidPlayer.getInstance().getKeyCount());
		assertEquals("denali", LucidPlayer.getInstance().getSelectedKey().getName());
		assertTrue(key().isInit());
		assertEquals(16, key().getEntitiesIdSet().size());
		assertEquals(16, key().getEntitiesRemainingCount());
		// 5 waits for its positive dependency; 6, 7 and 8 are out of scope while animals remain
		assertEquals(ids(1, 2, 3, 4), key().getFeaturesAvailableIdSet());
	}

	@Test
	public void selectAndUnselectStateNarrowsAndRestores() {
		List<String> events = listen("entities_discarded", "entities_restored", "features_discarded",
				"features_restored");
		key().selectState(ctx(), 2); // Kind of organism: Bird
		// Bird keeps 3 of the 16, so 13 are discarded, the value of the first event below.
		assertEquals(ids(5, 10, 16), key().getEntitiesRemainingIdSet());
		// Feature 3 leaves and 5 comes in once its positive dependency is met.
		assertEquals(ids(1, 2, 4, 5), key().getFeaturesAvailableIdSet());
		assertTrue(key().isStateSelected(2));
		// Selecting a state marks its feature, 1, as selected.
		assertTrue(key().isFeatureSelected(1));

		key().unselectState(ctx(), 2);
		assertEquals(16, key().getEntitiesRemainingCount());
		assertEquals(ids(1, 2, 3, 4), key().getFeaturesAvailableIdSet());
		assertFalse(key().isFeatureSelected(1));
		// Event values are counts, not ids. Select fires discards then restores; unselect reverses
		// each step.
		assertEquals(Arrays.asList("entities_discarded:13", "features_discarded:1", "features_restored:1",
				"entities_restored:13", "features_restored:1", "features_discarded:1"), events);
	}

	@Test
	public void numericInputSelectsByRange() {
		key().selectFeature(ctx(), 4, new NumericInput(200, 0)); // Body length, cm
		// caribou and grizzly in range, golden eagle by misinterpretation, snowshoe hare uncertain
		assertEquals(ids(6, 10, 12, 15), key().getEntitiesRemainingIdSet());
		// Stored and compared by value, so NumericInput must implement equals.
		assertEquals(new NumericInput(200, 0), key().getFeatureInputValue(4));

		key().unselectFeature(ctx(), 4);
		assertEquals(16, key().getEntitiesRemainingCount());
		assertFalse(key().isFeatureSelected(4));
	}

	@Test
	public void restartKeyClearsSelections() {
		key().selectState(ctx(), 1);
		key().selectFeature(ctx(), 4, new NumericInput(30, 0));
		// Listens only after the selections, so only the restart event is recorded.
		List<String> events = listen("restart_key");

		LucidPlayer.getInstance().restartKey();
		assertEquals(16, key().getEntitiesRemainingCount());
		assertEquals(0, key().getFeaturesSelectedCount());
		assertTrue(key().getStatesChosenIdSet().isEmpty());
		assertEquals(ids(1, 2, 3, 4), key().getFeaturesAvailableIdSet());
		// restart_key carries no value, which prints as "null".
		assertEquals(Arrays.asList("restart_key:null"), events);
	}

	@Test
	public void findBestRanksTheAvailableUnselectedFeatures() {
		// Sum of squared state counts over their sum: 5.9, 8.4, 9.3 (numeric), 13.5
		assertEquals(Arrays.asList(1, 2, 4, 3), key().findBest(ctx()));

		key().selectState(ctx(), 2);
		// After Bird, feature 1 is selected and 3 is out of scope, so only 2, 4 and 5 are ranked.
		List<Integer> best = key().findBest(ctx());
		// Only first place is fixed; the order of the rest is not asserted.
		assertEquals(Integer.valueOf(4), best.get(0));
		assertEquals(ids(2, 4, 5), new TreeSet<>(best));
	}

	/**
	 * differences returns feature ids; they are compared as sets because their order is not
	 * asserted.
	 */
	@Test
	public void differencesListsTheFeaturesThatTellEntitiesApart() {
		// grizzly bear and moose: same kind, different places, coats and lengths
		assertEquals(ids(2, 3, 4), new TreeSet<>(key().differences(ctx(), ids(12, 13))));
		// gray wolf and grizzly bear: body lengths of the same code, different ranges
		assertTrue(key().differences(ctx(), ids(11, 12)).contains(4));
		// forget-me-not and mountain avens differ only in their flowers, out of scope for now
		assertTrue(key().differences(ctx(), ids(1, 14)).isEmpty());
	}

	@Test
	public void initKeyOfTheOtherKeySwitches() {
		// This selection on key 1 must not carry over into key 2.
		key().selectState(ctx(), 2);
		LucidPlayer.getInstance().initKey(LucidPlayer.getInstance().getKeyById(2));
		assertEquals("denali_trees", LucidPlayer.getInstance().getSelectedKey().getName());
		// Under ALL_STATES an entity must have every chosen state, so bark smooth plus furrowed
		// leaves only 4 and 6.
		assertEquals(PlayerKey.MatchingType.ALL_STATES, key().getMatchingType());
		assertFalse(key().getAllowMisints());
		assertEquals(10, key().getEntitiesRemainingCount());
		assertEquals(ids(1, 2, 3), key().getFeaturesAvailableIdSet());
		assertTrue(key().getStatesChosenIdSet().isEmpty());

		// bark smooth and bark furrowed: only balsam poplar (and its group, broadleaf trees) has both
		key().selectState(ctx(), 4);
		key().selectState(ctx(), 5);
		assertEquals(ids(4, 6), key().getEntitiesRemainingIdSet());

		// the saved key is the one a later start opens
		LucidPlayer.getInstance().initKey();
		// The key last opened by initKey(key) is saved, so initKey() reopens key 2.
		assertEquals(Integer.valueOf(2), LucidPlayer.getInstance().getSelectedKey().getId());
		LucidPlayer.getInstance().initKey(LucidPlayer.getInstance().getKeyById(1));
		assertEquals(16, key().getEntitiesRemainingCount());
	}

	@Test
	public void initKeyKeepsTheUsersSettingsOverTheKeysOptions() {
		// as SettingsActivity stores them; the trees key itself allows no misinterpretations
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("allow_misints", true)
				.putBoolean("retain_uncerts", false).commit();
		// Preferences stored before initKey win over the key's own options.
		LucidPlayer.getInstance().initKey(LucidPlayer.getInstance().getKeyById(2));
		assertTrue(key().getAllowMisints());
		assertFalse(key().getRetainUncerts());
	}

	@Test
	public void keysParserKeepsSpacesWhereTheTextIsSplit() throws IOException {
		// the parser hands the title over in pieces around the entity reference
		String xml = "<keys><author><name> Denali &amp; team </name></author>"
				+ "<key id=\"3\" name=\"k\" version=\"1\"><title>\n  Trees &amp; Shrubs\n</title></key></keys>";
		// The text around &amp; arrives in separate chunks. They must be joined and only the ends
		// trimmed, so inner spaces stay.
		Keys keys = new SaxKeysParser().parseKeys(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("Denali & team", keys.getAuthor().getName());
		// The newline and indent at both ends are trimmed away.
		assertEquals("Trees & Shrubs", keys.getKeys().get(0).getTitle());
	}

	/** The events of the given keys fired from now on, as "key:value". */
	public static List<String> listen(String... keys) {
		// Filled in firing order; the returned list grows as events fire.
		final List<String> events = new ArrayList<>();
		AppEventManager.AppEventListener listener = new AppEventManager.AppEventListener() {
			@Override
			public void onEvent(String key, AppEvent e) {
				events.add(key + ":" + e.getValue());
			}
		};
		for (String k : keys) {
			// One listener serves every key, so events of different keys interleave in one list.
			key().registerEventListener(listener, k);
		}
		return events;
	}

	public static PlayerKey key() {
		return LucidPlayer.getInstance().getPlayerKey();
	}

	public static Context ctx() {
		return LucidPlayer.getContext();
	}

	/**
	 * A sorted set equals any Set of the same ids, whatever order they were given in.
	 */
	public static Set<Integer> ids(Integer... ids) {
		return new TreeSet<>(Arrays.asList(ids));
	}
}
