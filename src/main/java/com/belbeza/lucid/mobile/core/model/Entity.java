/*
 * Maps one row of the ORMLite table "entity" to an Item created with ItemType.ENTITY, adding a
 * type byte, an alternative name, flags and paths for a fact sheet, images and a thumbnail, and a
 * parent id. Each persisted field takes its column name from a public *_FIELD constant, and
 * EntityImage rows refer back to an entity through a foreign column.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.EntityDaoImpl;
import com.belbeza.lucid.mobile.core.utils.StringUtils;

/**
 * An entity model.
 *
 */
@SuppressWarnings("unused")
@DatabaseTable(daoClass = EntityDaoImpl.class, tableName = "entity")
public class Entity extends Item {

    /**
     * These strings are the column names used by the annotations below; changing one changes which
     * database column the field reads and writes, so it must match the existing schema.
     */
    public static final String OTHER_NAME_FIELD = "other_name";
    public static final String ENTITY_TYPE_FIELD = "entity_type";
    public static final String HAS_FACT_SHEET_FIELD = "has_fact_sheet";
    public static final String HAS_IMAGES_FIELD = "has_images";
    public static final String HAS_THUMBNAIL_FIELD = "has_thumbnail";
    public static final String FACT_SHEET_PATH_FIELD = "fact_sheet_path";
    public static final String THUMBNAIL_PATH_FIELD = "thumbnail_path";
    public static final String PARENT_ID_FIELD = "parent_id";

    /**
     * A newly constructed entity starts with type 0; when ORMLite loads a row it overwrites the
     * field with the stored column value.
     */
    @DatabaseField(columnName = ENTITY_TYPE_FIELD)
    private byte entityType = 0;

    @DatabaseField(columnName = OTHER_NAME_FIELD)
    private String otherName;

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

    /**
     * Starts at -1 on a new entity rather than 0, and toString prints the value as is.
     */
    @DatabaseField(columnName = PARENT_ID_FIELD)
    private int parentId = -1;

    /**
     * ORMLite needs a no-argument constructor to build objects when reading rows; passing
     * ItemType.ENTITY here gives every entity, loaded or new, that item type.
     */
    public Entity() {

        super(ItemType.ENTITY);
    }

    /**
     * Fixes the item type first, then sets the name through Item's setter.
     */
    public Entity(String name) {

        super(ItemType.ENTITY);
        setName(name);
    }

    public byte getEntityType() {

        return entityType;
    }

    public void setEntityType(byte type) {

        entityType = type;
    }

    public String getOtherName() {

        return otherName;
    }

    public void setOtherName(String otherName) {

        this.otherName = otherName;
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

    public int getParentId() {

        return parentId;
    }

    public void setParentId(int parentId) {

        this.parentId = parentId;
    }

    /**
     * @return true if the entity has an alternative name, false otherwise
     */
    public boolean hasOtherName() {

        // Depends only on otherName and on StringUtils.isNotEmpty; no other field is checked.
        return StringUtils.isNotEmpty(otherName);
    }

    @Override
    public String toString() {

        // factSheetPath and thumbnailPath are left out, so two entities differing only in those
        // paths print alike; with id 5, name "Oak" and all other fields at their defaults the
        // result is
        // "Entity[id=5,name=Oak,entityType=0,otherName=null,hasFactSheet=false,hasImages=false,hasThumbnail=false,parentId=-1]".
        String idPart = "id=" + getId();
        String namePart = ",name=" + getName();
        String entityTypePart = ",entityType=" + entityType;
        String otherNamePart = ",otherName=" + otherName;
        String hasFactSheetPart = ",hasFactSheet=" + hasFactSheet;
        String hasImagesPart = ",hasImages=" + hasImages;
        String hasThumbnailPart = ",hasThumbnail=" + hasThumbnail;
        String parentIdPart = ",parentId=" + parentId;
        return "Entity[" + idPart + namePart + entityTypePart + otherNamePart + hasFactSheetPart + hasImagesPart + hasThumbnailPart +
                parentIdPart + "]";
    }
}
