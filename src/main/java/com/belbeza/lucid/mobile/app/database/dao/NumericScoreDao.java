/*
 * Declares the numeric score queries that sit on top of the generic ORMLite Dao. There are two
 * getScores overloads, keyed by a feature id and by one entity id or a set of them, and one query
 * that returns entity ids for a feature. Each one passes SQLException on to the caller.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.NumericScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Data access for numeric scores by feature and entity.
 */
public interface NumericScoreDao extends Dao<NumericScore, Integer>
{
    public List<NumericScore> getScores(int featureId, int entityId) throws SQLException;

    public List<NumericScore> getScores(int featureId, Set<Integer> entityIds) throws SQLException;

    public List<Integer> getEntityIdsByFeatureId(int featureId) throws SQLException;
}
