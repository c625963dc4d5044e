/*
 * Declares feature lookups: whole Feature rows by id, by id set or by group, id lists for all
 * features or only those flagged for best, and single-column reads of a feature's type, name and
 * group. FeatureDaoImpl implements them over ORMLite.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.Feature;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public interface FeatureDao extends Dao<Feature, Integer>
{
    public Feature getFeature(int featureId);
    
    public List<Feature> getFeatures();
    
    public List<Feature> getFeatures(Set<Integer> featureIds);
    
    public List<Feature> getFeatures(int groupId, Set<Integer> featureIds);
    
    public List<Integer> getFeatureIds() throws SQLException;
    
    public List<Integer> getBestFeatureIds() throws SQLException;
    
    public byte getFeatureType(int featureId) throws SQLException;
    
    public String getFeatureName(int featureId) throws SQLException;
    
    public int getGroupId(int featureId) throws SQLException;

}
