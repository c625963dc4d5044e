/*
 * Provides ORMLite-backed reads of numeric score rows for a feature, either for one entity or for
 * a set of entities. It also returns the distinct ids of entities that have scores for a given
 * feature. The two list lookups declare SQLException but rethrow it as DataAccessException. The id
 * lookup runs a single-column raw query, closes its results in finally and lets SQLException
 * propagate.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.NumericScore;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class NumericScoreDaoImpl extends BaseDaoImpl<NumericScore, Integer> implements NumericScoreDao
{
    public NumericScoreDaoImpl(Class<NumericScore> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public NumericScoreDaoImpl(ConnectionSource connectionSource, Class<NumericScore> dataClass) 
            throws SQLException
    {
        super(connectionSource, dataClass);
    }
    
    public NumericScoreDaoImpl(ConnectionSource connectionSource, 
            DatabaseTableConfig<NumericScore> tableConfig) throws SQLException 
    {
        super(connectionSource, tableConfig);
    }
    
    @Override
    public List<NumericScore> getScores(int featureId, int entityId) throws SQLException
    {
        try 
        {
            QueryBuilder<NumericScore, Integer> qb = queryBuilder();

            // Returns the rows for this one pair of feature and entity.
            qb.where().eq("feature_id", featureId).
                            and().
                            eq("entity_id", entityId);
          
            qb.orderBy("entity_id", true);

            return query(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
    
    @Override
    public List<NumericScore> getScores(int featureId, Set<Integer> entityIds) throws SQLException 
    {
        try 
        {
            QueryBuilder<NumericScore, Integer> qb = queryBuilder();

            // Returns the rows for the feature whose entity is in the set; sorting by entity_id in
            // ascending order keeps each entity's rows next to each other.
            qb.where().eq("feature_id", featureId).
                            and().
                            in("entity_id", entityIds);
          
            qb.orderBy("entity_id", true);

            return query(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public List<Integer> getEntityIdsByFeatureId(int featureId) throws SQLException
    {
        GenericRawResults<Integer> rawResults = null;
        
        try
        {
            QueryBuilder<NumericScore, Integer> qb = queryBuilder();
        
            // Selecting only entity_id with distinct set lists each entity once, even when it has
            // several scores for the feature: rows with entity ids 8, 3 and 8 give [3, 8].
            qb.selectColumns("entity_id");
            qb.where().eq("feature_id", featureId);
            qb.orderBy("entity_id", true);
            qb.distinct();
            
            // getResults reads every row into the list before the finally block closes the raw
            // results.
            rawResults = queryRaw(qb.prepareStatementString(), new IntRowMapper());
            
            return rawResults.getResults();
        }
        finally
        {
            // rawResults can be null if an exception occurs calling the database
            if (rawResults != null)
            {
                rawResults.close();
            }
        }   
    }

}
