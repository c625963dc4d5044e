/*
 * Answers State lookups against the columns _id, name, feature_id and has_fact_sheet. getState and
 * getStatesForFeature load whole State objects and turn any SQLException into the unchecked
 * DataAccessException. The other methods run single-column raw queries and read either a String[]
 * per row or an Integer through IntRowMapper. Like those in ScopingScoreDaoImpl, they close their
 * raw results in a finally block and let SQLException reach the caller.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.State;

import java.sql.SQLException;
import java.util.List;

public class StateDaoImpl extends BaseDaoImpl<State, Integer> implements StateDao {

	public StateDaoImpl(ConnectionSource connectionSource, Class<State> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public StateDaoImpl(ConnectionSource connectionSource,
			DatabaseTableConfig<State> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#getState(int)
	 */
	@Override
	public State getState(int stateId) {

		try {
			// queryForId returns null when no row has this id, so callers must allow for a null
			// State.
			return queryForId(stateId);
		} catch (SQLException e) {
			// The original SQLException is kept as the cause, so its stack trace is not lost.
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#getStateName(int)
	 */
	@Override
	public String getStateName(int stateId) throws SQLException {

		GenericRawResults<String[]> rawResults = null;

		try {
			QueryBuilder<State, Integer> qb = queryBuilder();
			qb.selectColumns("name");
			qb.where().eq("_id", stateId);

			// Without a row mapper, each row comes back as a String[] with one entry per selected
			// column, so index 0 is the name.
			rawResults = queryRaw(qb.prepareStatementString());

			// With no matching row the first result is null, so an unknown id returns null.
			String[] result = rawResults.getFirstResult();
			return (result != null) ? result[0] : null;

		} finally {
			if (rawResults != null) {
				rawResults.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#getStatesForFeature(int)
	 */
	@Override
	public List<State> getStatesForFeature(int featureId) {

		try {
			QueryBuilder<State, Integer> qb = queryBuilder();
			qb.where().eq("feature_id", featureId);
			PreparedQuery<State> query = qb.prepare();
			// This returns full State objects for the feature; an unknown featureId gives an empty
			// list rather than null.
			return query(query);

		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#getFeatureId(int)
	 */
	@Override
	public Integer getFeatureId(int stateId) throws SQLException {

		GenericRawResults<Integer> rawResults = null;

		try {
			QueryBuilder<State, Integer> qb = queryBuilder();
			qb.selectColumns("feature_id");
			qb.where().eq("_id", stateId);

			rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());

			// The Integer return type lets this give null when no state has the id, instead of a
			// made-up feature id.
			return rawResults.getFirstResult();

		} finally {
			if (rawResults != null) {
				rawResults.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#getStateIds()
	 */
	@Override
	public List<Integer> getStateIds() throws SQLException {

		GenericRawResults<Integer> rawResults = null;

		try {

			QueryBuilder<State, Integer> qb = queryBuilder();
			// No where clause is set, so this lists the id of every state in the table.
			qb.selectColumns("_id");

			rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());

			return rawResults.getResults();

		} finally {
			if (rawResults != null) {
				rawResults.close();
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#getStateIdsForFeature(int)
	 */
	@Override
	public List<Integer> getStateIdsForFeature(int featureId) throws SQLException {

		GenericRawResults<Integer> rawResults = null;

		try {

			QueryBuilder<State, Integer> qb = queryBuilder();
			qb.selectColumns("_id");
			// This matches getStatesForFeature's filter but reads only the ids, without building
			// State objects.
			qb.where().eq("feature_id", featureId);

			rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());

			return rawResults.getResults();

		} finally {
			if (rawResults != null) {
				rawResults.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#getSiblingStateIds(int)
	 */
	@Override
	public List<Integer> getSiblingStateIds(int stateId) throws SQLException {

		GenericRawResults<Integer> rawResults = null;

		try {

			// The inner query finds the feature of the given state. The outer one lists every
			// state of that feature, including stateId itself. For example, if state 5 has
			// feature_id 2 and states 4, 5 and 7 share it, the result is 4, 5 and 7. An unknown
			// stateId makes the subquery empty, so the list is empty.
			QueryBuilder<State, Integer> innerQb = queryBuilder();
			innerQb.selectColumns("feature_id");
			innerQb.where().eq("_id", stateId);

			QueryBuilder<State, Integer> outerQb = queryBuilder();
			outerQb.selectColumns("_id");
			// in() embeds innerQb as a subquery, so only one SQL statement is sent.
			outerQb.where().in("feature_id", innerQb);

			rawResults = queryRaw(outerQb.prepareStatementString(), new IntRowMapper());

			return rawResults.getResults();

		} finally {
			if (rawResults != null) {
				rawResults.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateDao#hasFactSheet(int)
	 */
	@Override
	public Boolean hasFactSheet(int stateId) throws SQLException {

		GenericRawResults<String[]> rawResults = null;

		try {
			QueryBuilder<State, Integer> qb = queryBuilder();
			qb.selectColumns("has_fact_sheet");
			qb.where().eq("_id", stateId);

			rawResults = queryRaw(qb.prepareStatementString());

			// has_fact_sheet is read as text. Only "1" counts as true, and any other value,
			// including null, gives false, as does an id no row has.
			String[] result = rawResults.getFirstResult();
			// Since the check is on the exact text, a value stored as "true" also gives false.
			return result != null && "1".equalsIgnoreCase(result[0]);

		} finally {
			if (rawResults != null) {
				rawResults.close();
			}
		}
	}

}
