/*
 * Maps a row of the ORMLite table "entity_image" to an Image that belongs to one Entity through
 * the entity_id foreign column; caption, filename and position come from Image.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.EntityImageDaoImpl;

/**
 * An entity image model.
 *
 */
@SuppressWarnings("unused")
@DatabaseTable(daoClass = EntityImageDaoImpl.class, tableName = "entity_image")
public class EntityImage extends Image {

    public static final String ENTITY_ID_FIELD = "entity_id";

    /**
     * With foreign = true ORMLite stores only the entity's id in entity_id, and a loaded image
     * holds an Entity with only its id set unless that entity is refreshed.
     */
    @DatabaseField(columnName = ENTITY_ID_FIELD, foreign = true)
    private Entity entity;

    public Entity getEntity() {

        return entity;
    }

    public void setEntity(Entity entity) {

        this.entity = entity;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder("EntityImage[");
        sb.append("id=" + getId());
        sb.append(",caption=" + caption);
        sb.append(",filename=" + filename);
        sb.append(",position=" + position);
        // Prints only the linked entity's id, or null when no entity is set.
        sb.append(",entity_id=" + (entity != null ? entity.getId() : null));

        sb.append("]");
        return sb.toString();
    }
}
