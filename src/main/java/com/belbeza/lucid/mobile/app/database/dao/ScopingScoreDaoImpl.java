/*
 * Reads ids from the ScopingScore table. Each method builds a single-column DISTINCT query with
 * queryBuilder, renders it to SQL text and runs it through queryRaw. IntRowMapper turns the first
 * column of each row into an Integer. The raw results are closed in a finally block, so the cursor
 * is released even when reading the rows throws. The constructors pass straight through to
 * ORMLite's BaseDaoImpl.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.ScopingScore;

import java.sql.SQLException;
import java.util.List;

public class ScopingScoreDaoImpl extends BaseDaoImpl<ScopingScore, Integer> implements ScopingScoreDao {

	/**
	 * With this constructor, BaseDaoImpl needs a ConnectionSource set and initialize() called
	 * before any query runs.
	 */
	public ScopingScoreDaoImpl(Class<ScopingScore> dataClass) throws SQLException {
		super(dataClass);
	}

	public ScopingScoreDaoImpl(ConnectionSource connectionSource, Class<ScopingScore> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public ScopingScoreDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<ScopingScore> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.ScopingScoreDao#getScopedFeatureIds()
	 */
	@Override
	public List<Integer> getScopedFeatureIds() throws SQLException {

		GenericRawResults<Integer> rawResults = null;

		try {
			QueryBuilder<ScopingScore, Integer> query = queryBuilder();
			query.selectColumns("feature_id");
			// Rows sharing a feature_id collapse into one, so each feature id appears once in the
			// list.
			query.distinct();

			rawResults = queryRaw(query.prepareStatementString(), new IntRowMapper());

			// getResults reads every row into memory before the finally block closes the results;
			// no rows gives an empty list.
			return rawResults.getResults();

		} finally {
			// If queryBuilder or queryRaw throws before the assignment, rawResults is still null
			// and close is skipped.
			if (rawResults != null) {
				rawResults.close();
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.ScopingScoreDao#getNotScopedEntityIds(int)
	 */
	@Override
	public List<Integer> getNotScopedEntityIds(int featureId) throws SQLException {

		GenericRawResults<Integer> rawResults = null;

		try {
			QueryBuilder<ScopingScore, Integer> query = queryBuilder();
			query.selectColumns("entity_id");
			// Only rows for this feature are read, and DISTINCT then removes repeated entity ids
			// among them. An unused featureId yields an empty list.
			query.where().eq("feature_id", featureId);
			query.distinct();

			rawResults = queryRaw(query.prepareStatementString(), new IntRowMapper());

			return rawResults.getResults();

		} finally {
			if (rawResults != null) {
				rawResults.close();
			}
		}
	}

}
