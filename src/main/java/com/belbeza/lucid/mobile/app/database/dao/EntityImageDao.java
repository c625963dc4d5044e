package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.EntityImage;

import java.sql.SQLException;
import java.util.List;

/**
 * Image lookups for entities; the SQLException is passed to the caller.
 */
public interface EntityImageDao extends Dao<EntityImage, Integer>
{
    /**
     * EntityFragment calls this only when the entity reports that it has images.
     */
    public List<EntityImage> getImagesForEntity(int entityId) throws SQLException;
}
