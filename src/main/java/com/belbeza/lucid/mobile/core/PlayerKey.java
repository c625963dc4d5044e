/*
 * Runs an interactive identification key over features, states and entities loaded from the app
 * database. Each selected state or numeric feature value adds per-entity match counts, and
 * reportMatches turns those counts into the remaining and discarded entity sets according to the
 * matching type. Dependency scores hide or restore features as states are chosen, and scoping
 * scores hide a feature while any remaining entity is outside its scope. findBest and differences
 * rank available features by how evenly they split a set of entities, lowest value first. initKey
 * must run before any selection, restartKey resets selections and keeps the loaded ids, closeKey
 * empties everything, and changes are announced as AppEvents to registered listeners.
 */
package com.belbeza.lucid.mobile.core;

import android.content.Context;
import android.util.SparseArray;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.app.database.DatabaseHelper;
import com.belbeza.lucid.mobile.core.event.AppEvent;
import com.belbeza.lucid.mobile.core.event.AppEventManager;
import com.belbeza.lucid.mobile.core.lang.Matrix;
import com.belbeza.lucid.mobile.core.model.DependencyScore;
import com.belbeza.lucid.mobile.core.model.NormalScore;
import com.belbeza.lucid.mobile.core.model.NumericInput;
import com.belbeza.lucid.mobile.core.model.NumericScore;
import com.belbeza.lucid.mobile.core.utils.BitSetUtils;
import com.belbeza.lucid.mobile.core.utils.CollectionUtils;
import com.belbeza.lucid.mobile.core.utils.L;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state lives in BitSets indexed by database id and in Matrix counters. Every method that
 * reads scores obtains its DatabaseHelper from LucidPlayer and releases it in a finally block, so
 * the helper is given back even when a query throws.
 */
public class PlayerKey {

    private static final String LOG_TAG = PlayerKey.class.getSimpleName();

    /**
     * Values for matchingType. With ANY_STATE an entity is kept when it matches at least one
     * chosen state of every selected feature. With ALL_STATES it is kept only when it matches
     * every selected state.
     */
    public interface MatchingType {
        byte ANY_STATE = 0;
        byte ALL_STATES = 1;
    }

    /**
     * When true, code 8 counts as a match for normal and numeric scores, and code 16 counts as a
     * value-2 match for normal scores. The flag is read each time a score is translated and is not
     * fixed at initKey.
     */
    private boolean allowMisints = true;
    /**
     * When true, score code 4 is treated as a match of value 1. This applies to normal scores and
     * to numeric scores read against an input.
     */
    private boolean retainUncerts = true;
    /**
     * reportMatches compares this with the MatchingType constants. Any other value leaves every
     * entity unmatched, and so discarded, once a selection exists.
     */
    private int matchingType = MatchingType.ANY_STATE;

    /**
     * reportMatches compares these counters with the per-entity columns of matches. A numeric
     * feature selected by value adds one to both counters, so in ALL_STATES mode its value counts
     * as one state.
     */
    private int numFeaturesSelected = 0;
    private int numStatesSelected = 0;

    /**
     * Both initKey and closeKey set this in a finally block. It therefore reflects the last call
     * made, even when loading failed part way.
     */
    private boolean init = false;
    /**
     * Every feature, state and entity id found in the database. fillItemIdSets fills these sets
     * and only closeKey clears them.
     */
    private BitSet allFeaturesIdSet = new BitSet();
    private BitSet allStatesIdSet = new BitSet();
    private BitSet allEntitiesIdSet = new BitSet();
    /**
     * Features still offered to the user. restart makes this all features, and it then loses those
     * discarded by dependencies or hidden by scoping.
     */
    private BitSet featuresAvailableIdSet = new BitSet();
    /**
     * Features hidden by dependency rules. checkScopes and initScopes leave features in this set
     * alone.
     */
    private BitSet featuresDiscardedIdSet = new BitSet();
    /**
     * Scoped features that are hidden because some remaining entity lies outside their scope.
     */
    private BitSet featuresUnscopedIdSet = new BitSet();
    /**
     * Entities that still match the selections. reportMatches moves an entity between this set and
     * entitiesDiscardedIdSet, always setting one set and clearing the other.
     */
    private BitSet entitiesRemainingIdSet = new BitSet();
    private BitSet entitiesDiscardedIdSet = new BitSet();
    /**
     * Selected features and states. A feature also counts as selected while any of its states is
     * selected.
     */
    private BitSet selectedFeaturesIdSet = new BitSet();
    private BitSet selectedStatesIdSet = new BitSet();
    /**
     * Feature ids that have scoping scores, loaded in initScopes. When this set is empty, the
     * select and unselect methods never call checkScopes.
     */
    private BitSet scopedFeaturesIdSet = new BitSet();
    /**
     * Numeric input for each selected feature id. getTranslatedNumericScoreValue reads it, so it
     * must be present while the forward and backward matches for that feature run.
     */
    private SparseArray<NumericInput> selectedFeatureInputMap = new SparseArray<>();

    // state and features selected so far
    private BitSet featuresChosenIdSet = new BitSet();
    /**
     * Unlike the selected sets, these two sets are cleared only by restart. They keep features and
     * states that were later unselected.
     */
    private BitSet statesChosenIdSet = new BitSet();

    // entityId X featureId --> count of matching selections for the feature
    private Matrix<Integer, Integer> andOr = new Matrix<>();

    // col 1: count of features to entity; col 2: count of states; col 3: count of value 2 scores
    private Matrix<Integer, Integer> matches = new Matrix<>();

    // col 1: count of value 1 scores; col 2: count of value 2 scores
    private Matrix<Integer, Integer> matchValues = new Matrix<>();

    // featureId X dependencyType --> counts
    private Matrix<Integer, Integer> dependencies = new Matrix<>();

    // featureId X entityId --> 1 if entity has no scores for feature
    private Matrix<Integer, Integer> scoping = new Matrix<>();

    /**
     * Holds the listeners registered through the methods near the end of the class. fireEvent
     * hands every event to it.
     */
    private AppEventManager eventManager = new AppEventManager();

    public boolean getAllowMisints() {
        return allowMisints;
    }

    public void setAllowMisints(boolean allowMisints) {
        this.allowMisints = allowMisints;
    }

    public boolean getRetainUncerts() {
        return retainUncerts;
    }

    public void setRetainUncerts(boolean retainUncerts) {
        this.retainUncerts = retainUncerts;
    }

    public int getMatchingType() {
        return matchingType;
    }

    public void setMatchingType(int matchingType) {
        this.matchingType = matchingType;
    }

    /**
     * Clears the id universes before calling restart. restart then copies empty sets into the
     * available features and remaining entities and seeds no rows in matches. init becomes false
     * even if restart throws.
     */
    public void closeKey() {
        try {
            allFeaturesIdSet.clear();
            allStatesIdSet.clear();
            allEntitiesIdSet.clear();
            restart();
        } finally {
            init = false;
        }
    }

    /**
     * The order of steps matters. Ids must be loaded before restart copies them into the working
     * sets and seeds matches. Dependencies and scopes come after restart, because restart clears
     * the matrices and the discarded and unscoped sets that they fill.
     */
    public void initKey(Context context) {
        L.i(LOG_TAG, "initKey, entered.");

        try {
            L.d(LOG_TAG, "allowMisints: " + allowMisints);
            L.d(LOG_TAG, "retainUncerts: " + retainUncerts);
            L.d(LOG_TAG, "matchingType: " + matchingType);

            // Adds ids without clearing first. Calling initKey again without closeKey therefore
            // only grows the universes.
            fillItemIdSets(context);
            restart();
            initDependencies(context);
            initScopes(context);

            Runtime rt = Runtime.getRuntime();
            L.d(LOG_TAG, "initKey, memory: " + rt.freeMemory() + "/" + rt.totalMemory());

            fireEvent(new AppEvent("init_key"));
        } finally {
            // Set even when a step above throws, so isInit reports that initialisation ran, not
            // that it succeeded.
            init = true;
        }
    }

    public boolean isInit() {
        return init;
    }

    /**
     * Drops all selections and recomputes dependency and scope hiding from the ids already loaded,
     * without rereading which features, states and entities exist. Listeners then receive
     * restart_key.
     */
    public void restartKey(Context context) {
        L.d(LOG_TAG, "restartKey(): entered");

        restart();
        initDependencies(context);
        initScopes(context);

        fireEvent(new AppEvent("restart_key"));
    }

    /**
     * Any exception is logged and swallowed. A DAO call that fails therefore leaves its set and
     * the sets after it empty, and initKey carries on with partial universes.
     */
    private void fillItemIdSets(Context context) {
        L.d(LOG_TAG, "fillItemIdSets, entered");

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            List<Integer> ids = database.getFeatureDao().getFeatureIds();
            for (Integer id : ids) {
                allFeaturesIdSet.set(id);
            }

            ids = database.getStateDao().getStateIds();
            for (Integer id : ids) {
                allStatesIdSet.set(id);
            }

            ids = database.getEntityDao().getEntityIds();
            for (Integer id : ids) {
                allEntitiesIdSet.set(id);
            }

            L.d(LOG_TAG, "fillItemIdSets(): allFeaturesIdSet: " + allFeaturesIdSet);
            L.d(LOG_TAG, "fillItemIdSets(): allStatesIdSet: " + allStatesIdSet);
            L.d(LOG_TAG, "fillItemIdSets(): allEntitiesIdSet: " + allEntitiesIdSet);
        } catch (Exception e) {
            L.e(LOG_TAG, "error during initKey: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Restores the starting view: every feature available, every entity remaining, and all
     * counters and selections empty. Dependency and scope hiding are not applied here, so each
     * caller follows it with initDependencies and initScopes, except closeKey.
     */
    private void restart() {
        L.d(LOG_TAG, "restart, entered");
        featuresAvailableIdSet.clear();
        featuresAvailableIdSet.or(allFeaturesIdSet);

        featuresDiscardedIdSet.clear();
        featuresUnscopedIdSet.clear();
        entitiesRemainingIdSet.clear();
        entitiesRemainingIdSet.or(allEntitiesIdSet);

        entitiesDiscardedIdSet.clear();
        scopedFeaturesIdSet.clear();

        andOr.clear();
        matches.clear();
        matchValues.clear();
        dependencies.clear();
        scoping.clear();

        // Seeds zeroed rows for every entity. reportMatches walks the rows of matches, so it
        // visits entities that never receive a matching score and finds 0 in their columns.
        for (int i = allEntitiesIdSet.nextSetBit(0);
             i >= 0;
             i = allEntitiesIdSet.nextSetBit(i + 1)) {
            matches.put(i, 1, 0);
            matches.put(i, 2, 0);
            matches.put(i, 3, 0);
        }

        selectedFeaturesIdSet.clear();
        selectedStatesIdSet.clear();
        selectedFeatureInputMap.clear();

        numFeaturesSelected = 0;
        numStatesSelected = 0;

        featuresChosenIdSet.clear();
        statesChosenIdSet.clear();
    }

    /**
     * Loads every type-2 dependency row over all states. Column 3 of dependencies counts how many
     * such rows point at each feature, and each such feature starts hidden; isDepFeatureRemaining
     * brings it back once column 2 shows a selected enabling state. Example: feature 7 with
     * positive rows from states 3 and 5 gets column 3 = 2 and stays discarded until state 3 or 5
     * is selected.
     */
    private void initDependencies(Context context) {
        L.d(LOG_TAG, "initDependencies, entered");

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            List<DependencyScore> list = database.getDependencyScoreDao()
                    .getByStateIds(BitSetUtils.set(allStatesIdSet), (byte) 2);
            for (DependencyScore score : list) {
                int featureId = score.getFeatureId();

                // Incremented for every row, including repeats of the same feature. The discarded
                // check below only guards the set updates.
                dependencies.increment(featureId, 3);

                // positive dependents are tracked in the dependencies matrix col 3
                if (!featuresDiscardedIdSet.get(featureId)) {
                    L.d(LOG_TAG, "initDependencies(): discarding: " + featureId);
                    featuresDiscardedIdSet.set(featureId);
                    featuresAvailableIdSet.clear(featureId);
                }
            }
        } catch (SQLException e) {
            L.e(LOG_TAG, "error during initDependencies: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Every feature with scoping scores starts hidden unless dependencies have already discarded
     * it. It stays in featuresUnscopedIdSet until checkScopes finds all remaining entities inside
     * its scope.
     */
    private void initScopes(Context context) {
        L.d(LOG_TAG, "initScopes, entered");

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            List<Integer> list = database.getScopingScoreDao().getScopedFeatureIds();
            for (Integer i : list) {
                scopedFeaturesIdSet.set(i);
            }

            for (int i = scopedFeaturesIdSet.nextSetBit(0);
                 i >= 0;
                 i = scopedFeaturesIdSet.nextSetBit(i + 1)) {
                // Dependency-hidden features are skipped here, in the same way checkScopes skips
                // them.
                if (!featuresDiscardedIdSet.get(i)) {
                    if (!featuresUnscopedIdSet.get(i)) {
                        featuresUnscopedIdSet.set(i);
                        if (featuresAvailableIdSet.get(i)) {
                            featuresAvailableIdSet.clear(i);
                        }
                        L.d(LOG_TAG, "initScopes(): removed: " + i);
                    }
                }
            }
        } catch (SQLException e) {
            L.e(LOG_TAG, "error during initScopes: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Caches the entities outside one scoped feature's scope as 1s in that feature's row of
     * scoping. checkScopes calls it the first time the row is missing, and restart clears the
     * cache.
     */
    private void fillScopes(Context context, int featureId) {
        L.d(LOG_TAG, "fillScopes: " + featureId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            List<Integer> nsIdsList = database.getScopingScoreDao().getNotScopedEntityIds(featureId);
            for (Integer entityId : nsIdsList) {
                scoping.put(featureId, entityId, 1);
            }
        } catch (SQLException e) {
            L.e(LOG_TAG, "error during fillScopes: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Selects a numeric feature with a typed value. On a repeat selection the backward match runs
     * before the input is replaced, so the old value's contributions are recomputed with the old
     * input and subtracted; the forward match then adds the new value's contributions. The
     * counters rise only on the first selection, and no dependency pass runs for numeric
     * selections.
     */
    public void selectFeature(Context context, int featureId, NumericInput input) {
        L.d(LOG_TAG, "selectFeature, featureId: " + featureId + ", input: " + input);

        // calculate backward match if already selected but changing value
        if (selectedFeaturesIdSet.get(featureId)) {
            calculateBackwardMatch(context, featureId);
        } else {
            selectedFeaturesIdSet.set(featureId);
            numFeaturesSelected += 1;
            numStatesSelected += 1;
        }

        // Stored before calculateForwardMatch, because the translated score depends on this input.
        selectedFeatureInputMap.put(featureId, input);

        featuresChosenIdSet.set(featureId);

        calculateForwardMatch(context, featureId);
        reportMatches(context, true);

        // Scope checks run after reportMatches because they test the updated set of remaining
        // entities.
        if (!scopedFeaturesIdSet.isEmpty()) {
            checkScopes(context);
        }

        fireEvent(new AppEvent("feature_selected", featureId));
    }

    /**
     * Applies a state: counts its matching entities, filters the entities, then applies the
     * state's dependency rules. Scopes are checked last, after the dependency pass has settled the
     * discarded features and the remaining entities have been updated.
     */
    public void selectState(Context context, int stateId) {
        L.d(LOG_TAG, "selectState, stateId: " + stateId);

        // A selected state is ignored, so its scores and dependencies are not counted twice.
        if (selectedStatesIdSet.get(stateId)) {
            return;
        }
        selectStateAndDoForwardsMatch(context, stateId);
        reportMatches(context, true);
        selectDependantState(context, stateId);

        if (!scopedFeaturesIdSet.isEmpty()) {
            checkScopes(context);
        }
    }

    /**
     * Undoes a numeric feature selection. The backward match must run while the input is still
     * stored; if the input were removed first, every translated score would be 0 and nothing would
     * be subtracted. An id that is not selected only logs a warning and fires no event.
     */
    public void unselectFeature(Context context, int featureId) {
        L.d(LOG_TAG, "unselectFeature, featureId: " + featureId);

        if (!selectedFeaturesIdSet.get(featureId)) {
            L.w(LOG_TAG, "feature not in selected features set...");
        } else {

            calculateBackwardMatch(context, featureId);
            selectedFeaturesIdSet.clear(featureId);
            numFeaturesSelected -= 1;
            // Mirrors the two increments in selectFeature's first-selection branch.
            numStatesSelected -= 1;
            selectedFeatureInputMap.remove(featureId);
            reportMatches(context, false);

            if (!scopedFeaturesIdSet.isEmpty()) {
                checkScopes(context);
            }

            // Uses the same event key as selection, so listeners cannot tell the two apart by key
            // alone.
            fireEvent(new AppEvent("feature_selected", featureId));
        }
    }

    /**
     * Reverses selectState in the same order: counts, entity filtering with selecting set to
     * false, dependency rules, then scopes. A state that is not selected only logs a warning.
     */
    public void unselectState(Context context, int stateId) {
        L.d(LOG_TAG, "unselectState, stateId: " + stateId);

        if (!selectedStatesIdSet.get(stateId)) {
            L.w(LOG_TAG, "unselectState(): state not in selection set!");
        } else {
            unselectStateAndDoBackwardMatch(context, stateId);
            reportMatches(context, false);
            unselectDependantState(context, stateId);
            if (!scopedFeaturesIdSet.isEmpty()) { // check for scoped features...
                checkScopes(context);
            }
        }
    }

    /**
     * Adds the contributions of the current input for a numeric feature. For each entity with
     * numeric scores for the feature, a translated score of 1 or 2 raises its state column and its
     * value-1 or value-2 tally, and raises its feature column only on the first match. Entities
     * whose score translates to 0, which is all of them when no input is stored, are left
     * unchanged.
     */
    private void calculateForwardMatch(Context context, int featureId) {
        L.d(LOG_TAG, "calculateForwardMatch, featureId: " + featureId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            // select entity ids from numeric scores
            List<Integer> ids =  database.getNumericScoreDao().getEntityIdsByFeatureId(featureId);
            for (int id : ids) {
                byte score = getTranslatedNumericScoreValue(context, featureId, id);
                L.d(LOG_TAG, "entityId: " + id + ", scoreValue: " + score);

                if (score == 1 || score == 2){
                    // A result of 1 marks the entity's first match for this feature. This keeps
                    // the feature column at one per entity and feature.
                    int value = andOr.increment(id, featureId);
                    if (value == 1) {
                        matches.increment(id, 1); // feature col
                    }

                    int states = matches.increment(id, 2); // state col

                    L.d(LOG_TAG, "value: " + value + ", states: " + states);
                    if (score == 1) {
                        matchValues.increment(id, 1); // col 1
                    } else if (score == 2) {
                        matches.increment(id, 3);
                        matchValues.increment(id, 2);
                    }
                }
            }
        } catch (Exception e) {
            L.e(LOG_TAG, "exception during selectState: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Checks an entity's numeric scores for a feature against the stored input. The result is 1 if
     * any row gives 1, otherwise 2 if any row gave 2, otherwise 0, because ret is only ever set to
     * 1 or 2 and the loop stops at the first 1. Example: a code-1 row with normal range 2..4 and
     * outside range 1..6, given input 5, fails the normal range and passes the outside range, so
     * the result is 2.
     */
    private byte getTranslatedNumericScoreValue(Context context, int featureId, int entityId) {
        byte ret = 0;

        // do we have an input value for this feature?
        NumericInput input = selectedFeatureInputMap.get(featureId);
        // Checking for NaN keeps compareRange from building a BigDecimal from NaN. With no input,
        // or with a NaN value, the result is 0 without any query.
        if (input != null && !Double.isNaN(input.getValue())) {
            DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

            try {
                List<NumericScore> list = database.getNumericScoreDao().getScores(featureId, entityId);

                for (NumericScore score : list) {
                    // Code-8 rows, when allowMisints is on, are tested against the same two ranges
                    // as code-1 rows. Code-4 rows, when retainUncerts is on, give 1 whatever the
                    // input is.
                    if (score.getValue() == 1) {
                        // normal range gives 1, outside range gives 2
                        if (compareRange(score.getNormalMin(), score.getNormalMax(), input)) {
                            ret = 1;

                        } else if (compareRange(score.getOutsideMin(), score.getOutsideMax(), input)) {
                            ret = 2;
                        }

                    } else if (allowMisints && score.getValue() == 8) {
                        // check for misintepretation

                        if (compareRange(score.getNormalMin(), score.getNormalMax(), input)) {
                            ret = 1;
                        } else if (compareRange(score.getOutsideMin(), score.getOutsideMax(), input)) {
                            ret = 2;
                        }

                    } else if (retainUncerts && score.getValue() == 4) {
                        // check for uncertain
                        ret = 1;
                    }

                    if (ret == 1) {
                        break; // if we have a 1, then break out...
                    }
                }

            } catch (SQLException e) {
                L.e(LOG_TAG, "exception during selectFeature: " + e.getMessage(), e);
                // A failed query yields 0, so that entity is neither added nor subtracted.
                ret = 0;
            } finally {
                LucidPlayer.getInstance().releaseDatabaseHelper(database);
            }

        }

        return ret;
    }

    /**
     * Rounds the input to its own scale, half up, then tests it against the inclusive range.
     * Example: input 4.96 with scale 1 becomes 5.0, so the range 5..10 accepts it even though the
     * raw value would fail. The caller must rule out NaN first, because new BigDecimal rejects NaN
     * and infinite doubles.
     */
    private boolean compareRange(double lower, double upper, NumericInput input) {
        boolean result = false;

        BigDecimal inputDecimal = new BigDecimal(input.getValue());
            inputDecimal = inputDecimal.setScale(input.getScale(), BigDecimal.ROUND_HALF_UP);

        L.d(LOG_TAG, "compareRange, function: " + "NONE " +
                "lower:" + lower + " upper:" + upper + " input:" + inputDecimal);

        // default to inclusive range check
        // Bounds are taken as their decimal text, so a bound such as 0.1 equals the rounded input.
        BigDecimal lowerDecimal = BigDecimal.valueOf(lower);
        BigDecimal upperDecimal = BigDecimal.valueOf(upper);
        result = inputDecimal.compareTo(lowerDecimal) >= 0 // to check >= lower value
                && inputDecimal.compareTo(upperDecimal) <= 0; // to check <= upper value

        return result;
    }

    /**
     * Marks the state and its feature as selected, counting the feature once however many of its
     * states are chosen, then adds each entity's normal scores for the state. Only translated
     * values 1 and 2 count. Example: with states 10 and 11 of feature 3 both selected and entity 5
     * scored for both, andOr(5,3) becomes 2, the feature column rises once and the state column
     * rises twice.
     */
    private void selectStateAndDoForwardsMatch(Context context, int stateId) {
        L.d(LOG_TAG, "selectStateAndDoForwardsMatch(): stateId: " + stateId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            // selectState lets only an unselected state reach here.
            if (!selectedStatesIdSet.get(stateId)) {
                selectedStatesIdSet.set(stateId);
                numStatesSelected += 1;
            }

            // If the query fails after the flags above are set, they stay set and the
            // state_selected event is skipped.
            int featureId = database.getStateDao().getFeatureId(stateId);
            if (!selectedFeaturesIdSet.get(featureId)) {
                selectedFeaturesIdSet.set(featureId); // possible to clear when unselecting...
                numFeaturesSelected += 1;
            }

            featuresChosenIdSet.set(featureId); // feat and state indicators for character display...
            statesChosenIdSet.set(stateId);

            List<NormalScore> list = database.getNormalScoreDao().getByStateId(stateId);

            for (NormalScore score : list) {

                byte value = getTranslatedNormalScoreValue(score.getValue());

                if (value == 1 || value == 2) {
                    int entityId = score.getEntityId();

                    L.d(LOG_TAG, "entity: " + entityId + " scored for state: " + stateId);

                    // first match for this [entity x feature]?
                    if (1 == andOr.increment(entityId, featureId)) {
                        // Raised only when andOr for this entity and feature has just reached 1.
                        matches.increment(entityId, 1); // feature col
                    }

                    matches.increment(entityId, 2); // state col

                    if (value == 1) {
                        matchValues.increment(entityId, 1); // col 1
                    } else if (value == 2) {
                        matches.increment(entityId, 3);
                        matchValues.increment(entityId, 2);
                    }
                }
            }

            fireEvent(new AppEvent("state_selected", stateId));

        } catch (Exception e) {
            L.e(LOG_TAG, "exception during selectState: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Subtracts what calculateForwardMatch added by recomputing the same translated scores, so it
     * needs the same input and settings as at selection time. The andOr > 0 guard keeps the counts
     * from going below zero for entities that were never counted.
     */
    private void calculateBackwardMatch(Context context, int featureId) {
        L.d(LOG_TAG, "calculateBackwardMatch, featureId: " + featureId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            // select entity ids from numeric scores
            List<Integer> ids =  database.getNumericScoreDao().getEntityIdsByFeatureId(featureId);
            for (int id : ids) {
                byte score = getTranslatedNumericScoreValue(context, featureId, id);
                L.d(LOG_TAG, "entityId: " + id + ", scoreValue: " + score);

                if (score == 1 || score == 2){

                    // do we have any [entity x feature] values > 0 for this feature?
                    int value = andOr.get(id, featureId);
                    if (value > 0) {
                        value = andOr.decrement(id, featureId);
                        if (value == 0) {
                            matches.decrement(id, 1); // feature col
                        }

                        int states = matches.decrement(id, 2); // state col

                        L.d(LOG_TAG, "value: " + value + ", states: " + states);
                        if (score == 1) {
                            matchValues.decrement(id, 1); // col 1
                        } else if (score == 2) {
                            matches.decrement(id, 3);
                            matchValues.decrement(id, 2);
                        }
                    }
                }
            }

        } catch (Exception e) {
            L.e(LOG_TAG, "exception during unselectFeature: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Clears the state first so that the count below excludes it; the feature stays selected while
     * any other of its states is still selected. Each entity's normal scores for the state are
     * then subtracted, mirroring selectStateAndDoForwardsMatch, with andOr guarded against going
     * negative.
     */
    private void unselectStateAndDoBackwardMatch(Context context, int stateId) {
        L.d(LOG_TAG, "unselectStateAndDoBackwardMatch, stateId: " + stateId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            selectedStatesIdSet.clear(stateId);
            numStatesSelected -= 1;

            int featureId = database.getStateDao().getFeatureId(stateId);

            // remove feature selection?
            if (selectedFeaturesIdSet.get(featureId)) {
                int numStates = 0;
                List<Integer> selectedStates = database.getStateDao().getStateIdsForFeature(featureId);
                for (int sid : selectedStates) {
                    if (selectedStatesIdSet.get(sid)) {
                        numStates += 1;
                    }
                }

                // Example: states 10 and 11 of feature 3 are selected and 10 is unselected. State
                // 11 remains, numStates is 1, and feature 3 stays selected.
                if (numStates == 0) {
                    selectedFeaturesIdSet.clear(featureId);
                    numFeaturesSelected -= 1;
                }
            }

            List<NormalScore> list = database.getNormalScoreDao().getByStateId(stateId);

            for (NormalScore score : list) {

                byte value = getTranslatedNormalScoreValue(score.getValue());
                if (value == 1 || value == 2) {
                    int entityId = score.getEntityId();

                    L.d(LOG_TAG, "entity: " + entityId + " scored for state: " + stateId);

                    // do we have any [entity x feature] values > 0 for this feature?
                    int value2 = andOr.get(entityId, featureId);
                    if (value2 > 0) {
                        value2 = andOr.decrement(entityId, featureId);
                        if (0 == value2) {
                            matches.decrement(entityId, 1); // feature col
                        }
                        matches.decrement(entityId, 2); // state col

                        if (value == 1) {
                            matchValues.decrement(entityId, 1);
                        } else if (value == 2) {
                            matches.decrement(entityId, 3);
                            matchValues.decrement(entityId, 2);
                        }
                    }
                }
            }
            // Fired inside the try block, so a database error skips it.
            fireEvent(new AppEvent("state_selected", stateId));

        } catch (Exception e) {
            L.e(LOG_TAG, "exception during unselectState: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Check entity-feature mappings and update entity sets.
     * @param context
     * @param selecting (true on select; on false on unselect)
     */
    private void reportMatches(Context context, boolean selecting) {
        L.d(LOG_TAG, "reportMatches, entered");

        try {
            // With nothing selected every entity matches. This restores all discarded entities
            // after the last unselect.
            boolean selectionsMade = (numFeaturesSelected > 0 || numStatesSelected > 0);
            L.d(LOG_TAG, "selectionsMade: " + selectionsMade);

            int discarded = 0;
            int restored = 0;

            // restart seeded a row for every entity, so this walks all entities. The sort order
            // only affects the order of log lines.
            List<Integer> entityIds = matches.getRowsSortedByCol(3);
            for (int entityId : entityIds) {
                // do we have to match all or any?
                boolean match = false;
                if (selectionsMade) {
                    // Example: states 10 and 11 of feature 3 are selected and entity 5 is scored
                    // only for 10. Its feature column, 1, equals numFeaturesSelected, 1, so
                    // ANY_STATE keeps it. Its state column, 1, differs from numStatesSelected, 2,
                    // so ALL_STATES discards it.
                    if (matchingType == MatchingType.ANY_STATE) {
                        int features = matches.get(entityId, 1);

                        if (features == numFeaturesSelected) {
                            match = true;
                        }
                    } else if (matchingType == MatchingType.ALL_STATES) {
                        int states = matches.get(entityId, 2);

                        if (states == numStatesSelected) {
                            match = true;
                        }
                    }
                } else {
                    match = true;
                }

                L.d(LOG_TAG, "reportMatches(): entity: " + entityId + ", remaining: " + match);
                // Only entities that change side are counted, so restored and discarded measure
                // the change made by this call.
                if (match) {
                    if (!entitiesRemainingIdSet.get(entityId)) {
                        L.d(LOG_TAG, "reportMatches(): restoring: " + entityId);
                        entitiesRemainingIdSet.set(entityId);
                        entitiesDiscardedIdSet.clear(entityId);
                        restored++;
                    }
                } else {
                    if (entitiesRemainingIdSet.get(entityId)){
                        L.d(LOG_TAG, "reportMatches(): discarding: " + entityId);
                        entitiesRemainingIdSet.clear(entityId);
                        entitiesDiscardedIdSet.set(entityId);
                        discarded++;
                    }
                }
            } // end of entity loop

            // logic suggests that if selecting features, then override a discarded report with restored
            // but if unselecting, then override a restored report with discard

            if (selecting) {
                // Exactly one event is fired per call. On select the discarded event wins ties,
                // including 0 to 0; on unselect the restored event wins ties.
                if (restored > discarded) {
                    fireEvent(new AppEvent("entities_restored", restored));
                } else {
                    fireEvent(new AppEvent("entities_discarded", discarded));
                }
            } else {
                if (discarded > restored) {
                    fireEvent(new AppEvent("entities_discarded", discarded));
                } else {
                    fireEvent(new AppEvent("entities_restored", restored));
                }
            }

        } finally {
            L.d(LOG_TAG, "matches, t/r/d: "
                    + BitSetUtils.count(allEntitiesIdSet) + "/"
                    + BitSetUtils.count(entitiesRemainingIdSet) + "/"
                    + BitSetUtils.count(entitiesDiscardedIdSet));
        }
    }

    /**
     * The two counts decide whether each pass runs. Type-1 rows, the negative ones, go to
     * selectNegDependentState, and type-2 rows, the positive ones, go to selectPosDependentState.
     * Each pass obtains its own helper while this one is still held.
     */
    private void selectDependantState(Context context, int stateId) {

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            // check for negative dependent states
            long depScores = database.getDependencyScoreDao()
                    .countByStateId(stateId, (byte) 1);
            if (depScores > 0) {
                selectNegDependentState(context, stateId);
            }

            // check for positive dependent states
            depScores = database.getDependencyScoreDao()
                    .countByStateId(stateId, (byte) 2);
            if (depScores > 0) {
                selectPosDependentState(context, stateId);
            }

        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Raises column 1 of dependencies for each feature that the state negatively depends on, so
     * each such feature is discarded while any selected state excludes it. Example: state 10 has a
     * type-1 row for feature 8; column 1 becomes 1, isDepFeatureRemaining returns false, and
     * feature 8 leaves the available features.
     */
    private void selectNegDependentState(Context context, int stateId) {
        L.d(LOG_TAG, "selectNegDependentState, stateId: " + stateId);

        int discarded = 0;
        int restored = 0;

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            // The BitSet collapses repeated rows for one feature, so each feature is counted once
            // per state here. The positive passes loop over the row list instead.
            BitSet depFeaturesIdSet = getNegativeFeatureIdSet(database, stateId);

            for (int i = depFeaturesIdSet.nextSetBit(0);
                 i >= 0;
                 i = depFeaturesIdSet.nextSetBit(i + 1)) {

                // dependency matrix : featureId X dependencyType
                // then increment the negatives (col 1)
                dependencies.increment(i, 1);

                // are we going to remove this feature?
                if (!isDepFeatureRemaining(i)) {
                    // A feature already discarded, by this rule or by a positive one, is not
                    // counted again.
                    if (!featuresDiscardedIdSet.get(i)) {
                        L.d(LOG_TAG, "discarded: " + i);
                        featuresDiscardedIdSet.set(i);
                        featuresAvailableIdSet.clear(i); // make sure we're cleared...
                        discarded++;
                    }
                } else {
                    // was the feature removed earlier?
                    if (featuresDiscardedIdSet.get(i)) {
                        L.d(LOG_TAG, "restored: " + i);
                        featuresDiscardedIdSet.clear(i);
                        // make it available again...
                        featuresAvailableIdSet.set(i);
                        restored++;
                    }
                }
            }

            if (discarded > 0) {
                fireEvent(new AppEvent("features_discarded", discarded));
            }

            if (restored > 0) {
                fireEvent(new AppEvent("features_restored", restored));
            }

        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Raises column 2 for each feature that the state enables. A feature hidden since
     * initDependencies becomes available once column 2 is positive and no negative dependency is
     * active. Example: for feature 7 with column 3 = 2 and column 1 = 0, selecting state 3 makes
     * column 2 = 1 and restores it; if column 1 were 1, it would stay discarded.
     */
    private void selectPosDependentState(Context context, int stateId) {
        L.d(LOG_TAG, "selectPosDependentState, stateId: " + stateId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        int discarded = 0;
        int restored = 0;

        try {
            List<DependencyScore> list = database.getDependencyScoreDao()
                    .getByStateId(stateId, (byte) 2);
            for (DependencyScore score : list) {
                int featureId = score.getFeatureId();

                // dependency matrix : featureId X dependencyType
                // then increment the positives (2)
                dependencies.increment(featureId, 2);

                L.d(LOG_TAG, "feature: " + featureId + ", positives: " + dependencies.get(featureId, 2));
                L.d(LOG_TAG, "feature: " + featureId + ", negatives: " + dependencies.get(featureId, 1));

                // are we going to remove this feature?
                if (isDepFeatureRemaining(featureId)) {
                    // was the feature removed earlier?
                    if (featuresDiscardedIdSet.get(featureId)) {
                        L.d(LOG_TAG, "restored: " + featureId);
                        featuresDiscardedIdSet.clear(featureId);
                        // make it available again...
                        featuresAvailableIdSet.set(featureId);
                        restored++;
                    }
                } else {
                    if (!featuresDiscardedIdSet.get(featureId)) {
                        L.d(LOG_TAG, "discarded: " + featureId);
                        featuresDiscardedIdSet.set(featureId);
                        featuresAvailableIdSet.clear(featureId); // make sure we're cleared...
                        discarded++;
                    }
                }
            }

            if (restored > 0) {
                fireEvent(new AppEvent("features_restored", restored));
            }

            if (discarded > 0) {
                fireEvent(new AppEvent("features_discarded", discarded));
            }
        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Uses the same gating as selectDependantState but calls the unselect passes.
     */
    private void unselectDependantState(Context context, int stateId) {

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            // check for negative dependant states
            long depScores = database.getDependencyScoreDao()
                    .countByStateId(stateId, (byte) 1);
            if (depScores > 0) {
                unselectNegDependentState(context, stateId);
            }

            // check for positive dependant states
            depScores = database.getDependencyScoreDao()
                    .countByStateId(stateId, (byte) 2);
            if (depScores > 0) {
                unselectPosDependentState(context, stateId);
            }

        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }

    }

    /**
     * Lowers column 1, never below zero, for each feature that the state negatively depends on,
     * then re-evaluates the feature. It returns once no selected state excludes it and its
     * positive rule, if any, is met. Example: feature 8 is excluded by states 10 and 12;
     * unselecting 10 leaves column 1 = 1, so feature 8 stays discarded until 12 is unselected as
     * well.
     */
    private void unselectNegDependentState(Context context, int stateId) {
        L.d(LOG_TAG, "unselectPositiveDependentState, stateId: " + stateId);

        int discarded = 0;
        int restored = 0;

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            BitSet depFeaturesIdSet = getNegativeFeatureIdSet(database, stateId);

            for (int i = depFeaturesIdSet.nextSetBit(0);
                 i >= 0;
                 i = depFeaturesIdSet.nextSetBit(i + 1)) {

                // dependency matrix : featureId X dependencyType
                // then decrement the negatives (1)
                if (dependencies.get(i, 1) > 0) {
                    dependencies.decrement(i, 1);
                }

                if (isDepFeatureRemaining(i)) {
                    if (featuresDiscardedIdSet.get(i)) {
                        L.d(LOG_TAG, "restored: " + i);
                        featuresDiscardedIdSet.clear(i);
                        // make it available again...
                        featuresAvailableIdSet.set(i);
                        restored++;
                    }
                } else {
                    if (!featuresDiscardedIdSet.get(i)) {
                        L.d(LOG_TAG, "discarded: " + i);
                        featuresDiscardedIdSet.set(i);
                        featuresAvailableIdSet.clear(i); // make sure we're cleared...
                        discarded++;
                    }
                }
            }

            if (restored > 0) {
                fireEvent(new AppEvent("features_restored", restored));
            }

            if (discarded > 0) {
                fireEvent(new AppEvent("features_discarded", discarded));
            }

        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    /**
     * Lowers column 2, never below zero, for each feature that the state enables. When column 2
     * reaches 0, a feature with positive rows (column 3 > 0) is discarded again. Example: feature
     * 7 is enabled by selected states 3 and 5; unselecting 3 leaves column 2 = 1, so feature 7
     * stays available.
     */
    private void unselectPosDependentState(Context context, int stateId) {
        L.d(LOG_TAG, "unselectPosDependentState, stateId: " + stateId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        int discarded = 0;
        int restored = 0;

        try {
            List<DependencyScore> list = database.getDependencyScoreDao()
                    .getByStateId(stateId, (byte) 2);
            for (DependencyScore score : list) {
                int featureId = score.getFeatureId();

                // dependency matrix : featureId X dependencyType
                // then decrement the positives (2)
                if (dependencies.get(featureId, 2) > 0) {
                    dependencies.decrement(featureId, 2);
                }

                // are we going to restore this feature?
                if (!isDepFeatureRemaining(featureId)) {
                    if (!featuresDiscardedIdSet.get(featureId)) {
                        L.d(LOG_TAG, "discarding: " + featureId);
                        featuresDiscardedIdSet.set(featureId);
                        featuresAvailableIdSet.clear(featureId); // make sure we're cleared...
                        discarded++;
                    }
                } else {
                    if (featuresDiscardedIdSet.get(featureId)) {
                        L.d(LOG_TAG, "restoring: " + featureId);
                        featuresAvailableIdSet.set(featureId); // set, not clear...
                        featuresDiscardedIdSet.clear(featureId); // clear from discarded list...
                        restored++;
                    }
                }
            }

            if (discarded > 0) {
                fireEvent(new AppEvent("features_discarded", discarded));
            }

            if (restored > 0) {
                fireEvent(new AppEvent("features_restored", restored));
            }
        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }
    }

    // Remaining if no negative dependency is selected and either the feature has no
    // positive dependents or at least one of them is selected
    private boolean isDepFeatureRemaining(int featureId) {
        // Worked values: column 1 = 0, column 3 = 2 and column 2 = 0 give false; raising column 2
        // to 1 gives true; any column 1 above 0 gives false whatever the other columns hold.
        return (dependencies.get(featureId, 1) == 0
                && (dependencies.get(featureId, 3) == 0
                || dependencies.get(featureId, 2) > 0));
    }

    /**
     * Throws SQLException to the caller. The caller's catch then skips its whole pass, including
     * the events.
     */
    private BitSet getNegativeFeatureIdSet(DatabaseHelper database, int stateId) throws SQLException {
        BitSet featureIdSet = new BitSet();

        // get the negative dependents featureIds of the state
        List<DependencyScore> list = database.getDependencyScoreDao().getByStateId(stateId,
                (byte) 1);
        for (DependencyScore score : list) {
            featureIdSet.set(score.getFeatureId());
        }

        return featureIdSet;
    }

    /**
     * Hides every scoped feature not hidden by dependencies while at least one remaining entity is
     * outside its scope, and restores it once none is. A feature outside scopedFeaturesIdSet is
     * never touched. Example: entities 1 and 2 remain and entity 2 is out of scope for feature 9,
     * so feature 9 is unscoped; once a selection discards entity 2, feature 9 becomes available
     * again.
     */
    private void checkScopes(Context context) {
        L.d(LOG_TAG, "checkScopes, entered");

        Set<Integer> removedIds = CollectionUtils.newHashSet();
        Set<Integer> restoredIds = CollectionUtils.newHashSet();

        // check entities by feature
        for (int featureId = allFeaturesIdSet.nextSetBit(0);
             featureId >= 0;
             featureId = allFeaturesIdSet.nextSetBit(featureId + 1)) {

            boolean notScoped = false;
            if (scopedFeaturesIdSet.get(featureId) && !featuresDiscardedIdSet.get(featureId)) {
                // check for scoping entities
                if (!scoping.hasRow(featureId)) {
                    // Scoping rows are loaded on first use and kept until restart clears the
                    // matrix.
                    fillScopes(context, featureId);
                }

                // check which entities are remaining
                for (int entityId = entitiesRemainingIdSet.nextSetBit(0);
                     entityId >= 0;
                     entityId = entitiesRemainingIdSet.nextSetBit(entityId + 1)) {

                    // no score for feature/entity
                    if (scoping.get(featureId, entityId) == 1) {
                        // Only remaining entities are checked. This is how discarding entities
                        // brings scoped features back.
                        notScoped = true;
                        break; // no need to proceed...
                    }
                }

                L.d(LOG_TAG, "checkScopes: feature: " + featureId + ", notScoped: " + notScoped);
                if (notScoped) {
                    // was the feature unscoped earlier?
                    if (!featuresUnscopedIdSet.get(featureId)) {
                        featuresUnscopedIdSet.set(featureId);
                        if (featuresAvailableIdSet.get(featureId)) {
                            featuresAvailableIdSet.clear(featureId);
                        }
                        L.d(LOG_TAG, "checkScopes(): removed: " + featureId);
                        removedIds.add(featureId);
                    }
                } else {
                    if (featuresUnscopedIdSet.get(featureId)) {
                        featuresUnscopedIdSet.clear(featureId);
                        if (!featuresAvailableIdSet.get(featureId)) {
                            featuresAvailableIdSet.set(featureId);
                        }
                        L.d(LOG_TAG, "checkScopes(): restored: " + featureId);
                        restoredIds.add(featureId);
                    }
                }
            }
        }

        if (removedIds.size() > 0) {
            fireEvent(new AppEvent("features_unscoped", removedIds.size()));
        }

        if (restoredIds.size() > 0) {
            fireEvent(new AppEvent("features_restored", restoredIds.size()));
        }
    }

    /**
     * Ranks the available best features that tell the given entities apart. A feature is kept only
     * when its difference check returns 2 and a best value can be computed over those entities,
     * and the list is sorted by best value, lowest first. Unlike findBest, selected features are
     * not excluded. Any exception gives an empty list.
     */
    public List<Integer> differences(Context context, Set<Integer> entityIds) {
        L.d(LOG_TAG, "differences, entered");

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);
        try {
            final Map<Integer, Double> diffMap = CollectionUtils.newHashMap();
            List<Integer> bestIds = database.getFeatureDao().getBestFeatureIds();

            for (int featureId : bestIds) {
                if (featuresAvailableIdSet.get(featureId)) {
                    byte type = database.getFeatureDao().getFeatureType(featureId);

                    // 1: identical; 2: different; 0 or -1: error
                    int diff = -1;
                    // Feature type 2 is handled as numeric and type 1 as state-based. Any other
                    // type leaves diff at -1, so the feature is skipped.
                    if (type == 2) {
                        diff = calculateNumericDifference(context, featureId, entityIds);
                    } else if (type == 1) {
                        diff = calculateNormalDifference(context, featureId, entityIds);
                    }

                    if (diff == 2) {
                        double bestValue = Double.NaN;
                        if (type == 2) {
                            bestValue = calculateNumericBestValue(context, featureId, entityIds);
                        } else if (type == 1){
                            bestValue = calculateNormalBestValue(context, featureId, entityIds);
                        }

                        L.d(LOG_TAG, "differences, featureId: " + featureId + ", bestValue: " + bestValue);
                        if (!Double.isNaN(bestValue)) {
                            diffMap.put(featureId, bestValue);
                        }
                    }
                }
            }

            // sort by best value
            List<Integer> diffIds = new ArrayList<>(diffMap.keySet());
            // Every key in the list has a value in diffMap, so the comparator never unboxes a
            // null.
            Collections.sort(diffIds, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return Double.compare(diffMap.get(lhs), diffMap.get(rhs));
                }
            });

            return diffIds;
        } catch (Exception e) {
            L.e(LOG_TAG, "exception calculating differences: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }

        return new ArrayList<>();
    }

    /**
     * Returns 1 when, for every state of the feature, the entities either all lack scores or all
     * have scores with one translated value. It returns 2 at the first state that breaks this, and
     * 0 when a query fails. With an empty entity set every state is skipped and the result is 1.
     */
    private int calculateNormalDifference(Context context, int featureId, Set<Integer> entityIdSet) {
        int ret = 0;
        L.d(LOG_TAG, "calculateNormalDifference, featureId: " + featureId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            List<Integer> stateIds = database.getStateDao().getStateIdsForFeature(featureId);
            for (int stateId : stateIds) {
                List<NormalScore> scores = database.getNormalScoreDao().getByStateId(stateId, entityIdSet);
                // Example: for three entities where state 10 is scored by two of them, 2 differs
                // from 3, so the result is 2.
                if (scores.size() == 0) {
                    continue;

                } else if (scores.size() != entityIdSet.size()) {
                    return 2; // not all entities score this feature/state
                }

                // check that all scores are the same
                byte last = getTranslatedNormalScoreValue(scores.get(0).getValue());
                for (int i = 1; i < scores.size(); i++) {
                    byte curr = getTranslatedNormalScoreValue(scores.get(i).getValue());
                    if (curr != last) {
                        return 2; // found 2 difference scores
                    }
                    last = curr;
                }
            }

            // if made it to here, then ret value
            ret = 1;

        } catch (Exception e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }

        return ret;
    }

    /**
     * Returns 1 when no entity has a score, or when every entity has one and all share the
     * translated code and the same normal range; otherwise it returns 2, and 0 on failure. Codes
     * go through the byte overload, so code 8 equals code 1 when allowMisints is on. Example: two
     * code-1 scores with normal ranges 2..4 and 2..5 have different maxima, so the result is 2.
     */
    private int calculateNumericDifference(Context context, int featureId, Set<Integer> entityIdSet) {
        int ret = 0;
        L.d(LOG_TAG, "calculateNumericDifference, featureId: " + featureId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            List<NumericScore> scores = database.getNumericScoreDao().getScores(featureId, entityIdSet);
            // With no rows at all the entities cannot differ on this feature.
            if (scores.size() == 0) {
                return 1; // no entities scored
            } else if (scores.size() != entityIdSet.size()) {
                return 2; // not all entities score this feature
            }

            // check that all scores are the same, codes and normal ranges
            byte last = getTranslatedNumericScoreValue(scores.get(0).getValue());
            // Every row is compared with the first row, so any single mismatch returns 2.
            for (int i = 1; i < scores.size(); i++) {
                byte curr = getTranslatedNumericScoreValue(scores.get(i).getValue());
                if (curr != last || scores.get(i).getNormalMin() != scores.get(0).getNormalMin()
                        || scores.get(i).getNormalMax() != scores.get(0).getNormalMax()) {
                    return 2; // found 2 difference scores
                }
                last = curr;
            }

            ret = 1;

        } catch (Exception e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }

        return ret;
    }

    /**
     * Scores every available, not yet selected best feature over the remaining entities and
     * returns their ids with the lowest best value first. A feature whose value is NaN, such as
     * one with no states or no valid scores, is left out. Any exception gives an empty list.
     */
    public List<Integer> findBest(Context context) {
        L.d(LOG_TAG, "findBest, entered");

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            // will hold a best value for each character
            final Map<Integer, Double> bestValues = CollectionUtils.newHashMap();

            Set<Integer> remainingIds = BitSetUtils.set(entitiesRemainingIdSet);
            List<Integer> ids = database.getFeatureDao().getBestFeatureIds();

            L.d(LOG_TAG, "findBest, featureIds: " + ids);
            for (Integer id : ids) {
                if (featuresAvailableIdSet.get(id)) {
                    double bestValue = Double.NaN;
                    // Selected features keep NaN and so drop out of the ranking.
                    if (!selectedFeaturesIdSet.get(id)) {
                        byte type = database.getFeatureDao().getFeatureType(id);
                        if (type == 2) {
                            bestValue = calculateNumericBestValue(context, id, remainingIds);
                        } else if (type == 1){
                            bestValue = calculateNormalBestValue(context, id, remainingIds);
                        }
                    }

                    L.d(LOG_TAG, "findBest, featureId: " + id + ", bestValue: " + bestValue);
                    if (!Double.isNaN(bestValue)) {
                        bestValues.put(id, bestValue);
                    }
                }
            }

            // sort the feature ids by their best values
            List<Integer> bestIds = new ArrayList<>(bestValues.keySet());
            Collections.sort(bestIds, new Comparator<Integer>() {
                @Override
                public int compare(Integer objA, Integer objB) {
                    Double valueA = bestValues.get(objA);
                    Double valueB = bestValues.get(objB);
                    return valueA.compareTo(valueB);
                }
            });
            L.d(LOG_TAG, "findBest, bestIds: " + bestIds);

            return bestIds;
        } catch (Exception e) {
            L.e(LOG_TAG, "exception calculating best: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }

        return new ArrayList<>();
    }

    /**
     * Rates how evenly the feature's states split the entities as the sum of squared state counts
     * over the sum of counts, a count-weighted mean that favours even splits. An entity with no
     * valid score for any state is added to every state. Example: 10 entities, with 3 scored for
     * state A, 3 for B and 4 unscored, give counts 7 and 7, so 98/14 = 7; a 5/5 split with none
     * unscored gives 50/10 = 5.
     */
    private double calculateNormalBestValue(Context context, int featureId, Set<Integer> entityIdSet) {
        L.d(LOG_TAG, "calculateNormalBestValue, featureId: " + featureId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            double sumOfCount = 0.0;
            double sumOfCountSqrs = 0.0;

            List<Integer> stateIds = database.getStateDao().getStateIdsForFeature(featureId);
            if (stateIds.size() > 0) {
                int[] counts = new int[stateIds.size()];

                // count the scored entities per state
                Set<Integer> scored = CollectionUtils.newHashSet();
                int i = 0;
                for (int stateId : stateIds) {
                    int count = 0;

                    List<NormalScore> list = database.getNormalScoreDao().getByStateId(stateId, entityIdSet);
                    for (NormalScore score : list) {
                        if (getValidNormalScoreSet(score.getValue())) {
                            scored.add(score.getEntityId());
                            count++;
                        }
                    }

                    counts[i] = count;
                    i++;
                }

                // get the remaining/null entities: do no matter what they score...
                int nullset = entityIdSet.size() - scored.size();

                // now update the states by adding the non-scoring remaining entities
                for (i = 0; i < stateIds.size(); i++) {
                    // An entity scored for several states is counted in each of them, and an
                    // entity scored for none is counted in all of them.
                    counts[i] += nullset;
                    sumOfCount += counts[i];
                    sumOfCountSqrs += Math.pow(counts[i], 2.0);
                }
            } else {
                return Double.NaN;
            }

            // With an empty entity set both sums are 0, and 0.0/0.0 gives NaN, which findBest and
            // differences drop.
            return (sumOfCountSqrs / sumOfCount);
        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }

        return Double.NaN;
    }

    /**
     * The outside-range ends of valid rows become sorted boundaries. Each row is counted at every
     * boundary index from its minimum up to its maximum, inclusive, and entities with no valid row
     * join every index. The result is again the sum of squares over the sum. Example: entity A
     * with 0..5 and entity B with 5..10 give boundaries 0, 5, 10 plus the extra 11, counts 1, 2,
     * 1, and 6/4 = 1.5.
     */
    private double calculateNumericBestValue(Context context, int featureId, Set<Integer> entityIdSet) {
        L.d(LOG_TAG, "calculateNumericBestValue, featureId: " + featureId);

        DatabaseHelper database = LucidPlayer.getInstance().getDatabaseHelper(context);

        try {
            Set<Double> valuesSet = new HashSet<>();
            double maxValue = -1;

            List<NumericScore> list = database.getNumericScoreDao().getScores(featureId, entityIdSet);

            for (NumericScore score : list) {
                byte value = score.getValue();
                if (getValidNumericScoreSet(value)) {
                    double min = score.getOutsideMin();
                    double max = score.getOutsideMax();
                    valuesSet.add(min);
                    valuesSet.add(max);
                    if (max > maxValue) {
                        maxValue = max;
                    }
                }
            }

            // get int size of set
            int setSize = valuesSet.size();
            if (setSize > 0) {
                // The extra boundary lies above every maximum. It makes the inner loop below stop
                // before index setLen - 1, for which counts has no slot.
                valuesSet.add(maxValue + 1.0);
            }

            List<Double> valuesList = new ArrayList<>(valuesSet);
            Collections.sort(valuesList); // sort low to high

            // Like the normal version, these sums yield a count-weighted mean, so a lower value
            // means a more even split.
            double sumOfCount = 0.0; // count of each intersection
            double sumOfCountSqrs = 0.0; // sqr of count of each intersection
            int setLen = valuesList.size();

            // one range less than the number of boundary values
            int ranges = (setLen > 0) ? setLen - 1 : 0;
            // Index i stands for the range starting at boundary i, so the top boundary has no
            // range of its own.
            int[] counts = new int[ranges]; // array of intersection counts

            // Entities are counted, not rows: an entity may have several valid rows (e.g. 1 and 8).
            Set<Integer> entitiesScored = new HashSet<>();

            // build counts of each intersection
            for (NumericScore score : list) {
                byte value = score.getValue();
                if (getValidNumericScoreSet(value)) {
                    entitiesScored.add(score.getEntityId());
                    double min = score.getOutsideMin();
                    double max = score.getOutsideMax();

                    // get the minimum then add one to all elements to the max
                    for (int i = 0; i + 1 < setLen; i++) {
                        // Exact double equality finds the index because every minimum was added to
                        // the boundary set from this same field.
                        if (min == valuesList.get(i)) {
                            counts[i]++;
                            for (int j = i + 1; j < setLen; j++) {
                                if (valuesList.get(j) > max) {
                                    break;
                                }
                                counts[j]++;
                            }
                            break;
                        }
                    }
                }
            }

            int rowsNull = entityIdSet.size() - entitiesScored.size(); // get the null intersections...

            for (int i = 0; i < ranges; i++) {
                counts[i] = counts[i] + rowsNull; // add nulls to each intersection
                sumOfCount += counts[i];
                sumOfCountSqrs += Math.pow(counts[i], 2.0);
            }

            // With no valid rows there are no ranges, and 0.0/0.0 gives NaN.
            return (sumOfCountSqrs / sumOfCount);
        } catch (SQLException e) {
            L.e(LOG_TAG, "exception: " + e.getMessage(), e);
        } finally {
            LucidPlayer.getInstance().releaseDatabaseHelper(database);
        }

        return Double.NaN;
    }

    /**
     * True for translated values 1 or 2. Under the current settings, uncertain and misinterpreted
     * codes therefore count as scored.
     */
    private boolean getValidNormalScoreSet(byte score) {

        byte value = getTranslatedNormalScoreValue(score);

        return (value == 1 || value == 2);
    }

    /**
     * Maps code 4 to 1 when retainUncerts is on, and codes 8 to 1 and 16 to 2 when allowMisints is
     * on. Any other code, including 4, 8 or 16 with its setting off, is returned unchanged and so
     * matches neither 1 nor 2 in the callers.
     */
    private byte getTranslatedNormalScoreValue(byte score) {

        byte ret = score;

        if (retainUncerts && score == 4) {
            ret = 1;
        } else if (allowMisints && score == 8) {
            ret = 1;
        } else if (allowMisints &&  score == 16) {
            ret = 2;
        }

        return ret;
    }

    /**
     * Only a translated 1 counts for numeric best values. Unlike the context overload of
     * getTranslatedNumericScoreValue, code 4 is not accepted here.
     */
    private boolean getValidNumericScoreSet(byte score) {

        byte value = getTranslatedNumericScoreValue(score);

        return (value == 1);
    }

    /**
     * This overload is used where no input is involved. Only code 8 is mapped, to 1, and only when
     * allowMisints is on.
     */
    private byte getTranslatedNumericScoreValue(byte score) {

        byte ret = score;

        if (allowMisints && score == 8) {
            ret = 1;
        }

        return ret;
    }

    /**
     * Null when the feature has no stored input, which includes after unselectFeature.
     */
    public NumericInput getFeatureInputValue(int featureId) {

        return selectedFeatureInputMap.get(featureId);

    }

    /**
     * Also true for a feature selected through one of its states.
     */
    public boolean isFeatureSelected(int featureId) {
        return selectedFeaturesIdSet.get(featureId);
    }

    public boolean isStateSelected(int stateId) {
        return selectedStatesIdSet.get(stateId);
    }

    public boolean isEntityRemaining(int entityId) {
        return entitiesRemainingIdSet.get(entityId);
    }

    public boolean isEntityDiscarded(int entityId) {
        return entitiesDiscardedIdSet.get(entityId);
    }

    /* events */

    public void fireEvent(AppEvent event) {
        // Public, so code outside the key can send events to the same listeners.
        eventManager.fireEvent(event);
    }

    public void registerEventListener(AppEventManager.AppEventListener listener, String key) {
        eventManager.registerListener(listener, key);
    }

    public void unregisterEventListener(AppEventManager.AppEventListener listener, String key) {
        eventManager.unregisterListener(listener, key);
    }

    public void unregisterEventListener(AppEventManager.AppEventListener listener) {
        eventManager.unregisterListener(listener);
    }

    /* getters */

    public Set<Integer> getEntitiesIdSet() {
        return BitSetUtils.set(allEntitiesIdSet);
    }

    public Set<Integer> getEntitiesRemainingIdSet() {
        return BitSetUtils.set(entitiesRemainingIdSet);
    }

    public Set<Integer> getEntitiesDiscardedIdSet() {
        return BitSetUtils.set(entitiesDiscardedIdSet);
    }

    public Set<Integer> getFeaturesAvailableIdSet() {
        return BitSetUtils.set(featuresAvailableIdSet);
    }

    public Set<Integer> getSelectedStateIdSet() {
        return BitSetUtils.set(selectedStatesIdSet);
    }

    public Set<Integer> getSelectedFeatureIdSet() {
        return BitSetUtils.set(selectedFeaturesIdSet);
    }

    public Set<Integer> getFeaturesChosenIdSet() {
        return BitSetUtils.set(featuresChosenIdSet);
    }

    public Set<Integer> getStatesChosenIdSet() {
        return BitSetUtils.set(statesChosenIdSet);
    }

    public int getFeaturesAvailableCount() {
        return BitSetUtils.count(featuresAvailableIdSet);
    }

    public int getFeaturesSelectedCount() {
        return BitSetUtils.count(selectedFeaturesIdSet);
    }

    public int getEntitiesRemainingCount() {
        return BitSetUtils.count(entitiesRemainingIdSet);
    }

    public int getEntitiesDiscardedCount() {
        return BitSetUtils.count(entitiesDiscardedIdSet);
    }

}
