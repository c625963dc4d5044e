/*
 * Declares entity lookups by id, id set, parent, name and type, some returning whole Entity rows
 * and others only ids or names. EntityDaoImpl implements them, wrapping database errors in
 * DataAccessException for the lookups that return Entity objects, and letting SQLException through
 * for the lookups that return ids or names.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.Entity;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public interface EntityDao extends Dao<Entity, Integer>
{
    public Entity getEntity(int entityId);
    
    public List<Entity> getEntities();
    
    public List<Entity> getEntities(Set<Integer> entityIds);

    public List<Entity> getEntitiesByParentId(Integer parentId);

    public List<Entity> getByName(String entityName) throws SQLException;
    
    public List<Integer> getEntityIds() throws SQLException;
    
    public List<Integer> getEntityIdsByParentId(Integer parentId) throws SQLException;
    
    public List<Integer> getEntityIdsByType(byte entityType) throws SQLException;
    
    public String getEntityName(int entityId) throws SQLException;
    
    public List<String> getEntityNames() throws SQLException;
}
