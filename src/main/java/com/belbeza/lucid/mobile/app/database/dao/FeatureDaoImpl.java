/*
 * Implements FeatureDao over ORMLite in two styles. Row lookups return mapped Feature objects and
 * rethrow SQLException as the unchecked DataAccessException. The id, name and type lookups select
 * one column, run the rendered SQL raw, close the results in finally and let SQLException
 * propagate. getGroupId builds on getFeature instead of running a query of its own.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.core.model.Feature;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class FeatureDaoImpl extends BaseDaoImpl<Feature, Integer> implements FeatureDao
{
    public FeatureDaoImpl(ConnectionSource connectionSource, Class<Feature> dataClass) 
            throws SQLException
    {
        super(connectionSource, dataClass);
    }
    
    public FeatureDaoImpl(ConnectionSource connectionSource, 
            DatabaseTableConfig<Feature> tableConfig) throws SQLException 
    {
        super(connectionSource, tableConfig);
    }
    
    @Override
    public Feature getFeature(int featureId)
    {
        try 
        {
            // Returns null when no feature has this id.
            return queryForId(featureId);
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
    
    @Override
    public List<Feature> getFeatures()
    {
        try 
        {
            return queryForAll();
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public List<Feature> getFeatures(Set<Integer> featureIds)
    {
        List<Feature> features = null;
        
        try 
        {
            QueryBuilder<Feature, Integer> qb = queryBuilder();

            // Ids with no matching feature are left out, so the list can be shorter than the set.
            qb.where().in("_id", featureIds);

            features = query(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return features;
    }
    
    @Override
    public List<Feature> getFeatures(int groupId, Set<Integer> featureIds)
    {
        List<Feature> features = null;
        
        try 
        {
            QueryBuilder<Feature, Integer> qb = queryBuilder();

            // Both conditions must hold: with group 4 and ids {1, 2, 9}, only those of the three
            // features whose group_id is 4 come back.
            qb.where().eq("group_id", groupId).and().in("_id", featureIds);

            features = query(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return features;
    }

    
    @Override
    public List<Integer> getFeatureIds() throws SQLException
    {
        GenericRawResults<Integer> rawResults = null;

        try
        {
            QueryBuilder<Feature, Integer> query = queryBuilder();
    
            // With no where or order clause, this returns every feature id in whatever order the
            // database yields them.
            query.selectColumns("_id");
            
            rawResults = queryRaw(query.prepareStatementString(),
                new IntRowMapper());

            return rawResults.getResults();
        }
        finally
        {
            if (rawResults != null)
            {
                rawResults.close();
            }
        }   
    }
    
    @Override
    public List<Integer> getBestFeatureIds() throws SQLException
    {
        GenericRawResults<Integer> rawResults = null;

        try
        {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
    
            qb.selectColumns("_id");
            // Keeps only features whose include_in_best flag is true and returns their ids sorted
            // in ascending order.
            qb.where().eq("include_in_best", true);
            qb.orderBy("_id", true);
            
            rawResults = queryRaw(qb.prepareStatementString(),
                new IntRowMapper());

              return rawResults.getResults();
        }
        finally
        {
            if (rawResults != null)
            {
                rawResults.close();
            }
        }   
    }
    
    @Override
    public String getFeatureName(int featureId) throws SQLException
    {
        GenericRawResults<String []> rawResults = null;
        
        try
        {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
        
            qb.selectColumns("name");
            qb.where().eq("_id", featureId);
            
            rawResults = queryRaw(qb.prepareStatementString());
            
            // With no matching row the first result is null, so an unknown id returns null, as
            // getFeature does.
            String[] result = rawResults.getFirstResult();
            return (result != null) ? result[0] : null;
        }
        finally
        {
            if (rawResults != null)
            {
                rawResults.close();
            }
        }   
    }
    
    @Override
    public byte getFeatureType(int featureId) throws SQLException
    {
        GenericRawResults<String []> rawResults = null;
        
        try
        {
            QueryBuilder<Feature, Integer> qb = queryBuilder();
        
            // The raw row holds feature_type as a string, so element 0 of the first row is parsed
            // with Byte.valueOf. The id must exist, because the first row is read directly, and
            // the stored value must lie between -128 and 127 for the parse to succeed.
            qb.selectColumns("feature_type");
            qb.where().eq("_id", featureId);
            
            rawResults  = queryRaw(qb.prepareStatementString());
            
            return Byte.valueOf(rawResults.getFirstResult()[0]).byteValue();
        }
        finally
        {
            if (rawResults != null)
            {
                rawResults.close();
            }
        }    
    }
   
    @Override
    public int getGroupId(int featureId) throws SQLException
    {
        // getFeature returns null for an unknown id and throws DataAccessException on database
        // errors, so this method expects the feature to exist.
        Feature feature = getFeature(featureId);
        
        return feature.getGroupId();
    }

}
