/*
 * Maps one row of the ORMLite table "feature" to an Item created with ItemType.FEATURE, adding a
 * type byte, an include-in-best flag, a list name, units, flags and paths for a fact sheet, images
 * and a thumbnail, and a group id. Each persisted field takes its column name from a public
 * *_FIELD constant, and FeatureImage rows refer back to a feature through a foreign column. The
 * layout mirrors Entity, with groupId in the position of Entity's parentId.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.FeatureDaoImpl;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

/**
 * A feature model.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
@DatabaseTable(daoClass = FeatureDaoImpl.class, tableName = "feature")
public class Feature extends Item {

    // These strings are the column names used by the annotations below; changing one changes which
    // database column the field reads and writes, so it must match the existing schema.
    public static final String FEATURE_TYPE_FIELD = "feature_type";
    public static final String INCLUDE_IN_BEST_FIELD = "include_in_best";
    public static final String LIST_NAME_FIELD = "list_name";
    public static final String UNITS_FIELD = "units";
    public static final String HAS_FACT_SHEET_FIELD = "has_fact_sheet";
    public static final String HAS_IMAGES_FIELD = "has_images";
    public static final String HAS_THUMBNAIL_FIELD = "has_thumbnail";
    public static final String FACT_SHEET_PATH_FIELD = "fact_sheet_path";
    public static final String THUMBNAIL_PATH_FIELD = "thumbnail_path";
    public static final String GROUP_ID_FIELD = "group_id";

    // A newly constructed feature starts with type 0; when ORMLite loads a row it overwrites the
    // field with the stored column value.
    @DatabaseField(columnName = FEATURE_TYPE_FIELD)
    private byte featureType = 0;

    // Defaults to false on a new feature, as the other boolean columns do.
    @DatabaseField(columnName = INCLUDE_IN_BEST_FIELD)
    private boolean includeInBest;

    @DatabaseField(columnName = LIST_NAME_FIELD)
    private String listName;

    @DatabaseField(columnName = UNITS_FIELD)
    private String units;

    @DatabaseField(columnName = HAS_FACT_SHEET_FIELD)
    private boolean hasFactSheet;

    @DatabaseField(columnName = HAS_IMAGES_FIELD)
    private boolean hasImages;

    @DatabaseField(columnName = HAS_THUMBNAIL_FIELD)
    private boolean hasThumbnail;

    @DatabaseField(columnName = FACT_SHEET_PATH_FIELD)
    private String factSheetPath;

    @DatabaseField(columnName = THUMBNAIL_PATH_FIELD)
    private String thumbnailPath;

    // Starts at -1 on a new feature rather than 0, and toString prints the value as is.
    @DatabaseField(columnName = GROUP_ID_FIELD)
    private int groupId = -1;

    // ORMLite needs this no-argument constructor to build objects when reading rows; unlike Entity
    // there is no name constructor, so a name is set through Item's setter afterwards.
    public Feature() {

        super(ItemType.FEATURE);
    }

    public byte getFeatureType() {

        return featureType;
    }

    public void setFeatureType(byte type) {

        featureType = type;
    }

    public boolean getIncludeInBest() {

        return includeInBest;
    }

    public void setIncludeInBest(boolean includeInBest) {

        this.includeInBest = includeInBest;
    }

    public String getListName() {

        return listName;
    }

    public void setListName(String listName) {

        this.listName = listName;
    }

    public String getUnits() {

        return units;
    }

    public void setUnits(String units) {

        this.units = units;
    }

    public boolean getHasFactSheet() {

        return this.hasFactSheet;
    }

    public void setHasFactSheet(boolean hasFactSheet) {

        this.hasFactSheet = hasFactSheet;
    }

    public boolean getHasImages() {

        return this.hasImages;
    }

    public void setHasImages(boolean hasImages) {

        this.hasImages = hasImages;
    }

    public boolean getHasThumbnail() {

        return this.hasThumbnail;
    }

    public void setHasThumbnail(boolean hasThumbnail) {

        this.hasThumbnail = hasThumbnail;
    }

    public String getFactSheetPath() {

        return factSheetPath;
    }

    public void setFactSheetPath(String factSheetPath) {

        this.factSheetPath = factSheetPath;
    }

    public String getThumbnailPath() {

        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {

        this.thumbnailPath = thumbnailPath;
    }

    public int getGroupId() {

        return groupId;
    }

    public void setGroupId(int groupId) {

        this.groupId = groupId;
    }

    /**
     * @return true if the feature has a list name, false otherwise
     */
    public boolean hasListName() {

        // Depends only on listName and on StringUtils.isNotEmpty, in the same way as
        // Entity.hasOtherName.
        return StringUtils.isNotEmpty(listName);
    }

    @Override
    public String toString() {

        // factSheetPath and thumbnailPath are left out, so two features differing only in those
        // paths print alike; with id 3, name "Leaf" and all other fields at their defaults the
        // result is
        // "Feature[id=3,name=Leaf,featureType=0,includeInBest=false,listName=null,units=null,hasFactSheet=false,hasImages=false,hasThumbnail=false,groupId=-1]".
        String idPart = "id=" + getId();
        String namePart = ",name=" + getName();
        String featureTypePart = ",featureType=" + featureType;
        String includeInBestPart = ",includeInBest=" + includeInBest;
        String listNamePart = ",listName=" + listName;
        String unitsPart = ",units=" + units;
        String hasFactSheetPart = ",hasFactSheet=" + hasFactSheet;
        String hasImagesPart = ",hasImages=" + hasImages;
        String hasThumbnailPart = ",hasThumbnail=" + hasThumbnail;
        String groupIdPart = ",groupId=" + groupId;
        return "Feature[" + idPart + namePart + featureTypePart + includeInBestPart + listNamePart + unitsPart + hasFactSheetPart +
                hasImagesPart + hasThumbnailPart + groupIdPart + "]";
    }
}
