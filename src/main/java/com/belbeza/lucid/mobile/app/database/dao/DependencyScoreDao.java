/*
 * Declares lookups and counts over dependency score rows keyed by state id, each of which can be
 * narrowed to one byte score value; DependencyScoreDaoImpl answers them with ORMLite queries on
 * the state_id and value columns.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.DependencyScore;

import java.util.List;
import java.util.Set;

public interface DependencyScoreDao extends Dao<DependencyScore, Integer>
{
    public List<DependencyScore> getByStateId(int stateId);

    public List<DependencyScore> getByStateId(int stateId, byte value);

    public long countByStateId(int stateId);

    public long countByStateId(int stateId, byte value);

    public List<DependencyScore> getByStateIds(Set<Integer> stateIds);

    public List<DependencyScore> getByStateIds(Set<Integer> stateIds, byte value);

    public long countByValue(byte value);
}
