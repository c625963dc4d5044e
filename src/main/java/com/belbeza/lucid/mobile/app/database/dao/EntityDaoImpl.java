/*
 * Implements EntityDao over ORMLite. Lookups that return Entity objects go through queryForId,
 * queryForAll or a built query, and rethrow SQLException as DataAccessException. Lookups that
 * return only ids or names select one column, render the query to an SQL string and run it raw
 * through a row mapper, which avoids full object mapping. Those raw lookups let SQLException
 * propagate and close their results in finally, so the underlying cursor is released whether the
 * query succeeds or fails.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.app.database.dao.support.IntRowMapper;
import com.belbeza.lucid.mobile.app.database.dao.support.StringRowMapper;
import com.belbeza.lucid.mobile.core.model.Entity;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class EntityDaoImpl extends BaseDaoImpl<Entity, Integer> implements EntityDao
{
    
    public EntityDaoImpl(ConnectionSource connectionSource, Class<Entity> dataClass) 
            throws SQLException
    {
        super(connectionSource, dataClass);
    }
    
    public EntityDaoImpl(ConnectionSource connectionSource, 
            DatabaseTableConfig<Entity> tableConfig) throws SQLException 
    {
        super(connectionSource, tableConfig);
    }
    
    @Override
    public Entity getEntity(int entityId)
    {
        Entity entity = null;
        
        try 
        {
            // queryForId returns null when no row has this id, so callers get null rather than an
            // exception.
            entity = queryForId(entityId);
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return entity;
    }
    
    @Override
    public List<Entity> getEntities()
    {
        List<Entity> entities = null;
        
        try 
        {
            entities = queryForAll();
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return entities;
    }
    
    @Override
    public List<Entity> getEntities(Set<Integer> entityIds)
    {
        List<Entity> entities = null;
        
        try 
        {
            QueryBuilder<Entity, Integer> qb = queryBuilder();

            // Matches on the _id key column; ids with no row are simply missing from the list, so
            // the result can be shorter than the set.
            qb.where().in("_id", entityIds);

            entities = query(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return entities;
    }
    
    @Override
    public List<Entity> getEntitiesByParentId(Integer parentId)
    {
        List<Entity> entities = null;
        
        try 
        {
            QueryBuilder<Entity, Integer> qb = queryBuilder();

            // Returns only direct children, meaning rows whose parent_id equals the given id.
            qb.where().eq("parent_id", parentId);

            entities = query(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return entities;
    }

    @Override
    public List<Entity> getByName(String entityName) throws SQLException
    {
        List<Entity> entities = null;
        
        try 
        {
            QueryBuilder<Entity, Integer> qb = queryBuilder();

            // SelectArg binds the name as a statement parameter instead of pasting it into the SQL
            // text, so a name containing quotes still matches exactly.
            qb.where().eq("name", new SelectArg(entityName));

            entities = query(qb.prepare());
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
        
        return entities;
    }
    
    @Override
    public List<Integer> getEntityIds() throws SQLException
    {
        GenericRawResults<Integer> rawResults = null;
        
        try
        {
            QueryBuilder<Entity, Integer> query = queryBuilder();
    
            // Only _id is selected, so each raw row holds that single column, which IntRowMapper
            // turns into the Integer values returned.
            query.selectColumns("_id");
            
            // prepareStatementString renders the builder as plain SQL for queryRaw, and getResults
            // reads every row into a list before the finally block closes the results.
            rawResults = queryRaw(query.prepareStatementString(), new IntRowMapper());
            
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
    
    @Override
    public List<Integer> getEntityIdsByParentId(Integer parentId) throws SQLException
    {
        GenericRawResults<Integer> rawResults = null;
        
        try
        {
            QueryBuilder<Entity, Integer> query = queryBuilder();
    
            query.selectColumns("_id");
            
            // Uses the same filter as getEntitiesByParentId but returns only the child ids.
            query.where().eq("parent_id", parentId);

            rawResults = queryRaw(query.prepareStatementString(), new IntRowMapper());
            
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
    
    @Override
    public List<Integer> getEntityIdsByType(byte entityType)  throws SQLException
    {
        GenericRawResults<Integer> rawResults = null;
        
        try
        {
            QueryBuilder<Entity, Integer> query = queryBuilder();
    
            query.selectColumns("_id");
            
            // Compares entity_type with the given byte code and returns the ids of the matching
            // entities.
            query.where().eq("entity_type", entityType);

            rawResults = queryRaw(query.prepareStatementString(), new IntRowMapper());
            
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
    
  
    @Override
    public String getEntityName(int entityId) throws SQLException
    {
        GenericRawResults<String []> rawResults = null;
        
        try
        {
            QueryBuilder<Entity, Integer> qb = queryBuilder();
        
            // Only the name column is selected, so element 0 of the first row is the name.
            qb.selectColumns("name");
            qb.where().eq("_id", entityId);
            
            rawResults = queryRaw(qb.prepareStatementString());
            
            // getFirstResult gives null when no row matches, so an unknown id returns null, as
            // getEntity does.
            String[] result = rawResults.getFirstResult();
            return (result != null) ? result[0] : null;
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
    
    @Override
    public List<String> getEntityNames() throws SQLException
    {
        GenericRawResults<String> rawResults = null;
        
        try
        {
            QueryBuilder<Entity, Integer> query = queryBuilder();
    
            query.selectColumns("name");
            
            // Names come back in ascending _id order, which keeps their order the same across
            // calls.
            query.orderBy("_id", true);

            rawResults = queryRaw(query.prepareStatementString(), new StringRowMapper());
            
            return rawResults.getResults();
        }
        finally
        {
            // Closing here, on success or on failure, releases the cursor held by the raw results.
            if (rawResults != null)
            {
                rawResults.close();
            }
        }
    }
}
