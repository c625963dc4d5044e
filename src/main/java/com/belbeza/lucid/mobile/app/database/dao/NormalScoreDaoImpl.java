/*
 * Implements NormalScoreDao on ORMLite's BaseDaoImpl. Each lookup filters score rows with equality
 * or IN conditions on state_id, feature_id and entity_id and returns the mapped rows. Any
 * SQLException is rethrown as the unchecked DataAccessException with the same message and cause.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.core.model.NormalScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class NormalScoreDaoImpl extends BaseDaoImpl<NormalScore, Integer> implements NormalScoreDao
{
    public NormalScoreDaoImpl(Class<NormalScore> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public NormalScoreDaoImpl(ConnectionSource connectionSource, Class<NormalScore> dataClass) 
            throws SQLException
    {
        super(connectionSource, dataClass);
    }
    
    public NormalScoreDaoImpl(ConnectionSource connectionSource, 
            DatabaseTableConfig<NormalScore> tableConfig) throws SQLException 
    {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<NormalScore> getByFeatureIdEntityId(int featureId, int entityId) 
    {
        List<NormalScore> scores = null;
        
        try
        {
            QueryBuilder<NormalScore, Integer> qb = queryBuilder();
        
            // Both ids must match; the result is a list, so any number of rows for the pair,
            // including none, can come back.
            qb.where().eq("feature_id", featureId).
                    and().eq("entity_id", entityId);
            
            scores = query(qb.prepare());
        } 
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return scores;
    }

    @Override
    public List<NormalScore> getByStateId(int stateId)
    {
        List<NormalScore> resultSet = null;
        
        try
        {
            // Returns every score row for the state, across all entities.
            resultSet = queryForEq("state_id", stateId);
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return resultSet;
    }
    
    @Override
    public List<NormalScore> getByStateId(int stateId, Set<Integer> entityIds)
    {
        List<NormalScore> resultSet = null;
        
        try
        {
            QueryBuilder<NormalScore, Integer> qb = queryBuilder();

            // For state 2 with entities {5, 7}, this returns only the rows of state 2 that belong
            // to entity 5 or entity 7.
            qb.where().eq("state_id", stateId).and().
                            in("entity_id", entityIds);
            
            resultSet = query(qb.prepare());
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return resultSet;
    }
}
