/*
 * Declares lookups of normal score rows by state, by state limited to a set of entities, and by
 * one pair of feature and entity.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.NormalScore;

import java.util.List;
import java.util.Set;

public interface NormalScoreDao extends Dao<NormalScore, Integer>
{
    public List<NormalScore> getByStateId(int stateId);
    
    public List<NormalScore> getByStateId(int stateId, Set<Integer> entityIds);
    
    public List<NormalScore> getByFeatureIdEntityId(int featureId, int entityId);
}
