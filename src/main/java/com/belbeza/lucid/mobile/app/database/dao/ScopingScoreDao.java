package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.ScopingScore;

import java.sql.SQLException;
import java.util.List;

/**
 * Access to scoping scores; both queries return plain id lists.
 */
public interface ScopingScoreDao extends Dao<ScopingScore, Integer> {

	public List<Integer> getScopedFeatureIds() throws SQLException;

	/**
	 * Takes a feature id and returns entity ids, not scores.
	 */
	public List<Integer> getNotScopedEntityIds(int featureId) throws SQLException;

}
