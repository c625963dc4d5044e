/*
 * Gives ORMLite-backed access to entity image rows and adds one lookup that returns every image
 * whose entity_id equals a given entity. Unlike most of the DAOs alongside it, this lookup lets
 * SQLException reach the caller instead of wrapping it.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.core.model.EntityImage;

import java.sql.SQLException;
import java.util.List;

public class EntityImageDaoImpl extends BaseDaoImpl<EntityImage, Integer> implements EntityImageDao
{
    /**
     * Leaves the connection source unset; ORMLite needs one to be set and the DAO to be
     * initialised before it can query.
     */
    public EntityImageDaoImpl(Class<EntityImage> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public EntityImageDaoImpl(ConnectionSource connectionSource, Class<EntityImage> dataClass) 
            throws SQLException
    {
        super(connectionSource, dataClass);
    }
    
    public EntityImageDaoImpl(ConnectionSource connectionSource, 
            DatabaseTableConfig<EntityImage> tableConfig) throws SQLException 
    {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<EntityImage> getImagesForEntity(int entityId) throws SQLException
    {
        // An entity with no images yields an empty list.
        return queryForEq("entity_id", entityId);
    }
}
