/*
 * Implements DependencyScoreDao on ORMLite's BaseDaoImpl, building each query as a QueryBuilder
 * filter on state_id, value or both. The count methods turn the select into a count so that only a
 * number comes back, and the list methods return the matching mapped rows. Each SQLException is
 * rethrown as DataAccessException with the same message and cause. Because these methods declare
 * no throws clause, that exception must be unchecked, so callers do not have to handle it.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.core.model.DependencyScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class DependencyScoreDaoImpl extends BaseDaoImpl<DependencyScore, Integer> implements DependencyScoreDao
{
    /**
     * Builds the DAO without a connection source, so ORMLite needs one to be set and the DAO to be
     * initialised before any query can run.
     */
    public DependencyScoreDaoImpl(Class<DependencyScore> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public DependencyScoreDaoImpl(ConnectionSource connectionSource, Class<DependencyScore> dataClass) 
            throws SQLException
    {
        super(connectionSource, dataClass);
    }
    
    public DependencyScoreDaoImpl(ConnectionSource connectionSource, 
            DatabaseTableConfig<DependencyScore> tableConfig) throws SQLException 
    {
        super(connectionSource, tableConfig);
    }

    @Override
    public long countByStateId(int stateId)
    {
        long count = 0;
        
        try 
        {
            QueryBuilder<DependencyScore, Integer> qb = queryBuilder();

            // setCountOf(true) makes the statement a COUNT(*), so countOf reads one number instead
            // of loading rows; the count covers every value stored for this state.
            qb.setCountOf(true).where().eq("state_id", stateId);

            count = countOf(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return count;
    }
    
    @Override
    public long countByStateId(int stateId, byte value)
    {
        long count = 0;
        
        try 
        {
            QueryBuilder<DependencyScore, Integer> qb = queryBuilder();

            // Both conditions must hold: for state 3 and value 2, only rows with state_id 3 whose
            // value is 2 are counted.
            qb.setCountOf(true).where().eq("state_id", stateId).and().
                        eq("value", value);

            count = countOf(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return count;
    }

    @Override
    public long countByValue(byte value)
    {
        long count = 0;
        
        try 
        {
            QueryBuilder<DependencyScore, Integer> qb = queryBuilder();

            // There is no state filter here, so the count spans all states.
            qb.setCountOf(true).where().eq("value", value);

            count = countOf(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return count;
    }
    
    @Override
    public List<DependencyScore> getByStateId(int stateId)
    {
        List<DependencyScore> resultSet = null;
        
        try
        {
            // queryForEq returns every row whose state_id equals the id; a state with no rows
            // gives an empty list.
            resultSet = queryForEq("state_id", stateId);
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return resultSet;
    }

    @Override
    public List<DependencyScore> getByStateId(int stateId, byte value)
    {
        List<DependencyScore> resultSet = null;
        
        try
        {
            QueryBuilder<DependencyScore, Integer> qb = queryBuilder();

            // The same rows as getByStateId(int), limited to those whose value column equals the
            // given byte.
            qb.where().
                eq("state_id", stateId).
                and().
                eq("value", value);

            resultSet = query(qb.prepare());
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return resultSet;
    }
    
    @Override
    public List<DependencyScore> getByStateIds(Set<Integer> stateIds)
    {
        List<DependencyScore> resultSet = null;
        
        try
        {
            QueryBuilder<DependencyScore, Integer> qb = queryBuilder();

            // A single IN clause selects rows for any state in the set, so one query replaces a
            // separate getByStateId call per id.
            qb.where().in("state_id", stateIds);
            
            resultSet = query(qb.prepare());
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return resultSet;
    }

    @Override
    public List<DependencyScore> getByStateIds(Set<Integer> stateIds, byte value)
    {
        List<DependencyScore> resultSet = null;
        
        try
        {
            QueryBuilder<DependencyScore, Integer> qb = queryBuilder();

            // Gives the rows of getByStateIds(Set) that also carry this value; the order of the
            // two ANDed conditions does not change the result.
            qb.where().eq("value", value).
                    and().
                    in("state_id", stateIds);
            
            resultSet = query(qb.prepare());
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return resultSet;
    }
    
}
