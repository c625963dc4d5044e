package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.FeatureImage;

import java.util.List;

/**
 * Image lookups for features; SQL failures arrive as DataAccessException.
 */
public interface FeatureImageDao extends Dao<FeatureImage, Integer>
{
    /**
     * Takes the feature id; the DAO's Integer key is the image id, not the feature id.
     */
    public List<FeatureImage> getImagesForFeature(int featureId);
}
