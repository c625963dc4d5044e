package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.ScopingScoreDaoImpl;

/**
 * One row means the entity has no scores for the feature. Read only through ScopingScoreDaoImpl's
 * id queries.
 */
@DatabaseTable(tableName="scoping_score",daoClass=ScopingScoreDaoImpl.class)
public class ScopingScore extends Model {

	public static final String FEATURE_ID_FIELD = "feature_id";
	public static final String ENTITY_ID_FIELD = "entity_id";

	/**
	 * No getters: only whether a row exists for the entity and feature counts.
	 */
	@DatabaseField(columnName=FEATURE_ID_FIELD)
	private int featureId;
	@DatabaseField(columnName=ENTITY_ID_FIELD)
	private int entityId;

}
