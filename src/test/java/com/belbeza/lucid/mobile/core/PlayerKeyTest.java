package com.belbeza.lucid.mobile.core;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.utils.NumericScoreUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.belbeza.lucid.mobile.LucidPlayerTest.ctx;
import static com.belbeza.lucid.mobile.LucidPlayerTest.ids;
import static com.belbeza.lucid.mobile.LucidPlayerTest.key;
import static com.belbeza.lucid.mobile.LucidPlayerTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the engine's jobs rest on, on the Denali key (ids of assets/denali/databases/denali.sql).
 * Entities: 2 ground squirrel, 5 Canada jay, 6 caribou, 7 Dall sheep, 10 golden eagle, 11 gray wolf,
 * 12 grizzly bear, 13 moose, 15 snowshoe hare, 16 willow ptarmigan; the rest are plants.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerKeyTest {

	/**
	 * Every test starts from an initialised key with all 16 entities remaining.
	 */
	@Before
	public void initKey() {
		LucidPlayer.getInstance().initKey();
	}

	@Test
	public void scoreCodesCountAsTheOptionsSay() {
		// Coat colour. Brown: gray wolf 4 (uncertain).
		assertRemaining(true, true, 8, 2, 6, 11, 12, 13, 15);
		assertRemaining(true, false, 8, 2, 6, 12, 13, 15);
		// Grey or black: ground squirrel 2 (rare), moose 16 (rare, misinterpreted).
		assertRemaining(true, true, 9, 2, 11, 13);
		// Without misinterpretations the moose goes, while the rare ground squirrel stays.
		assertRemaining(false, true, 9, 2, 11);
		// White: caribou 8 (misinterpreted), gray wolf 2 (rare).
		assertRemaining(true, true, 10, 6, 7, 11, 15);
		// Without misinterpretations the caribou goes.
		assertRemaining(false, true, 10, 7, 11, 15);
	}

	@Test
	public void anyNeedsOneStateOfEachFeatureAllNeedsEveryState() {
		key().selectState(ctx(), 4); // Where found: tundra
		key().selectState(ctx(), 7); // gravel river bars
		// With any-state matching, tundra or gravel bars of the same feature is enough.
		assertEquals(14, key().getEntitiesRemainingCount()); // all but Canada jay and snowshoe hare
		key().selectState(ctx(), 1); // Mammal
		// Mammal belongs to another feature, so an entity must match both features.
		assertEquals(ids(2, 6, 7, 11, 12, 13), key().getEntitiesRemainingIdSet());
		key().unselectState(ctx(), 7);
		assertEquals(ids(2, 6, 7, 11, 12), key().getEntitiesRemainingIdSet());

		key().restartKey(ctx());
		key().setMatchingType(PlayerKey.MatchingType.ALL_STATES);
		key().selectState(ctx(), 4);
		key().selectState(ctx(), 7);
		// With all-states matching, an entity must have both tundra and gravel river bars.
		assertEquals(ids(3, 6, 11, 12), key().getEntitiesRemainingIdSet());
	}

	@Test
	public void dependenciesShowAndHideFeatures() {
		List<String> events = listen("features_discarded", "features_restored");
		key().selectState(ctx(), 2); // Bird: shows Bill shape (5), hides Coat colour (3)
		key().selectState(ctx(), 3); // Flowering plant: hides Coat colour and Body length (4)
		assertEquals(ids(1, 2, 5), key().getFeaturesAvailableIdSet());

		key().unselectState(ctx(), 3); // Coat colour stays hidden while Bird is selected
		assertEquals(ids(1, 2, 4, 5), key().getFeaturesAvailableIdSet());
		key().unselectState(ctx(), 2);
		assertEquals(ids(1, 2, 3, 4), key().getFeaturesAvailableIdSet());
		// In order: Bird discards Coat colour and restores Bill shape. Flowering plant discards
		// only Body length, because Coat colour is already hidden. The unselects undo these steps
		// in reverse.
		assertEquals(Arrays.asList("features_discarded:1", "features_restored:1", "features_discarded:1",
				"features_restored:1", "features_restored:1", "features_discarded:1"), events);
	}

	@Test
	public void scopedFeaturesShowOnlyWhileNoUnscoredEntityRemains() {
		List<String> events = listen("features_unscoped", "features_restored");
		key().selectState(ctx(), 6); // Rocky alpine slopes: animals remain
		// Feature 7 is scoped and stays hidden while any entity it does not score remains.
		assertFalse(key().getFeaturesAvailableIdSet().contains(7));

		key().selectState(ctx(), 3); // only flowering plants remain
		assertEquals(ids(1, 4, 8, 14), key().getEntitiesRemainingIdSet());
		// With only plants left, scoped features 7 and 8 show, and Coat colour and Body length are
		// hidden.
		assertEquals(ids(1, 2, 6, 7, 8), key().getFeaturesAvailableIdSet());
		key().selectState(ctx(), 17); // Flower colour: blue to purple
		assertEquals(ids(1), key().getEntitiesRemainingIdSet());

		key().unselectState(ctx(), 17);
		key().unselectState(ctx(), 3);
		assertEquals(ids(1, 2, 3, 4), key().getFeaturesAvailableIdSet());
		// the middle event: Coat colour and Body length back by their negative dependencies
		assertEquals(Arrays.asList("features_restored:3", "features_restored:2", "features_unscoped:3"), events);
	}

	@Test
	public void numericInputMatchesNormalAndOutsideRanges() {
		// ground squirrel 33-40 (28-45), Canada jay 27-31 (25-33), willow ptarmigan 36-42 (33-44.3),
		// snowshoe hare uncertain; bounds are inclusive and taken as written
		assertLength(40, 0, 2, 15, 16);
		// 44.3 is the willow ptarmigan's upper outside bound. The Canada jay's outside range of
		// 25-33 excludes it at 40 and above.
		assertLength(44.3, 1, 2, 15, 16);
		assertLength(45.04, 1, 2, 15); // taken at its scale: 45.0
		// Only the snowshoe hare, whose length is uncertain, survives a length that no range
		// holds.
		assertLength(1000, 0, 15);
		// NumericScoreUtils takes a bound as written too: 0.1 at scale 1 is inside [0.1, 0.5]
		assertTrue(NumericScoreUtils.compareRange(0.1, 0.5, new NumericInput(0.1, 1)));
		// caribou 170-210, grizzly bear 180-220, golden eagle 75-95 and 190-220 misinterpreted
		assertLength(200, 0, 6, 10, 12, 15);
		key().setAllowMisints(false);
		// The golden eagle matches 200 only through its misinterpreted range.
		assertLength(200, 0, 6, 12, 15);
		key().setAllowMisints(true);
		key().setRetainUncerts(false);
		// Without retained uncertainties the snowshoe hare goes.
		assertLength(200, 0, 6, 10, 12);
		key().setRetainUncerts(true);

		// a new value replaces the old one
		key().selectFeature(ctx(), 4, new NumericInput(200, 0));
		key().selectFeature(ctx(), 4, new NumericInput(35, 0));
		// 35 lies in the ground squirrel's and willow ptarmigan's ranges but beyond the Canada
		// jay's 33.
		assertEquals(ids(2, 15, 16), key().getEntitiesRemainingIdSet());

		// with all states to match, a number counts as one more state
		key().restartKey(ctx());
		key().setMatchingType(PlayerKey.MatchingType.ALL_STATES);
		key().selectState(ctx(), 4);
		key().selectFeature(ctx(), 4, new NumericInput(200, 0));
		// Tundra plus a length of 200 leaves caribou, golden eagle and grizzly bear.
		assertEquals(ids(6, 10, 12), key().getEntitiesRemainingIdSet());
	}

	/**
	 * Unselecting the feature brings back all 16 entities, so each call starts from the full key.
	 */
	private static void assertLength(double value, int scale, Integer... remaining) {
		key().selectFeature(ctx(), 4, new NumericInput(value, scale));
		assertEquals(String.valueOf(value), ids(remaining), key().getEntitiesRemainingIdSet());
		key().unselectFeature(ctx(), 4);
		assertEquals(16, key().getEntitiesRemainingCount());
	}

	/**
	 * Both options are set on every call, so no call depends on what an earlier call left behind.
	 */
	private static void assertRemaining(boolean allowMisints, boolean retainUncerts, int stateId,
										Integer... remaining) {
		key().setAllowMisints(allowMisints);
		key().setRetainUncerts(retainUncerts);
		key().selectState(ctx(), stateId);
		assertEquals(stateId + " " + allowMisints + " " + retainUncerts, ids(remaining),
				key().getEntitiesRemainingIdSet());
		key().restartKey(ctx());
	}
}
