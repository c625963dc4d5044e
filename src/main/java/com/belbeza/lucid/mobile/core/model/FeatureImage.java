/*
 * Maps a row of the ORMLite table "feature_image" to an Image that belongs to one Feature through
 * the feature_id foreign column; caption, filename and position come from Image.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.FeatureImageDaoImpl;

/**
 * A feature image model.
 *
 */
@SuppressWarnings("unused")
@DatabaseTable(daoClass = FeatureImageDaoImpl.class, tableName = "feature_image")
public class FeatureImage extends Image {

    public static final String FEATURE_ID_FIELD = "feature_id";

    /**
     * With foreign = true ORMLite stores only the feature's id in feature_id, and a loaded image
     * holds a Feature with only its id set unless that feature is refreshed.
     */
    @DatabaseField(columnName = FEATURE_ID_FIELD, foreign = true)
    private Feature feature;

    public Feature getFeature() {

        return feature;
    }

    public void setFeature(Feature feature) {

        this.feature = feature;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("FeatureImage[");
        sb.append("id=" + getId());
        sb.append(",caption=" + caption);
        sb.append(",filename=" + filename);
        sb.append(",position=" + position);
        // Prints only the linked feature's id, or null when no feature is set.
        sb.append(",feature_id=" + (feature != null ? feature.getId() : null));

        sb.append("]");
        return sb.toString();
    }
}
