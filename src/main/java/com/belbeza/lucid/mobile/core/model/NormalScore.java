/*
 * Maps one row of the normal_score table through ORMLite's annotations, with the row id inherited
 * from Model; the getters expose the state, entity and value, and the feature column has no getter
 * here.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.NormalScoreDaoImpl;

/**
 * The score of one entity for one state: 1 normal, 2 rare, 4 uncertain, 8 or 16 misinterpreted.
 * feature_id repeats the feature of the state.
 */
@DatabaseTable(tableName="normal_score",daoClass=NormalScoreDaoImpl.class)
public class NormalScore extends Model {

	/**
	 * Each constant equals the columnName of the annotated field below, so a query built from
	 * these names the same columns the mapping uses.
	 */
	public static final String STATE_ID_FIELD = "state_id";
	public static final String ENTITY_ID_FIELD = "entity_id";
	public static final String FEATURE_ID_FIELD = "feature_id";
	public static final String VALUE_FIELD = "value";

	@DatabaseField(columnName=STATE_ID_FIELD)
	private int stateId;
	@DatabaseField(columnName=ENTITY_ID_FIELD)
	private int entityId;
	@DatabaseField(columnName=FEATURE_ID_FIELD)
	private int featureId;
	/**
	 * Stored as a byte; every code in the class comment fits, the largest being 16.
	 */
	@DatabaseField(columnName=VALUE_FIELD)
	private byte value;

	public int getStateId() {
		return stateId;
	}

	public int getEntityId() {
		return entityId;
	}

	public byte getValue() {
		return value;
	}

}
