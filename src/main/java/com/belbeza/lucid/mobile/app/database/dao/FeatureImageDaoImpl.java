/*
 * Gives ORMLite-backed access to feature image rows. Its one added lookup returns every image
 * whose feature_id matches, converting SQLException into the unchecked DataAccessException so that
 * the method needs no throws clause.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.app.database.DataAccessException;
import com.belbeza.lucid.mobile.core.model.FeatureImage;

import java.sql.SQLException;
import java.util.List;

public class FeatureImageDaoImpl extends BaseDaoImpl<FeatureImage, Integer> implements FeatureImageDao
{
    /**
     * Without a connection source, ORMLite needs one to be set and the DAO to be initialised
     * before any query.
     */
    public FeatureImageDaoImpl(Class<FeatureImage> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public FeatureImageDaoImpl(ConnectionSource connectionSource, Class<FeatureImage> dataClass) 
            throws SQLException
    {
        super(connectionSource, dataClass);
    }
    
    public FeatureImageDaoImpl(ConnectionSource connectionSource, 
            DatabaseTableConfig<FeatureImage> tableConfig) throws SQLException 
    {
        super(connectionSource, tableConfig);
    }

    @Override
    public List<FeatureImage> getImagesForFeature(int featureId)
    {
        try 
        {
            // A feature with no images yields an empty list rather than null.
            return queryForEq("feature_id", featureId);
        } 
        catch (SQLException e) 
        {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

}
