/*
 * Maps one row of numeric_score through ORMLite, id from Model, holding a code and two nested
 * ranges for one entity and one numeric feature. The getters expose the entity, the code and the
 * four bounds; feature_id is mapped but has no getter here.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.NumericScoreDaoImpl;

/**
 * The range of one entity for one numeric feature: 1 normal, 4 uncertain, 8 misinterpreted. The
 * normal range lies within the outside range.
 */
@DatabaseTable(tableName="numeric_score",daoClass=NumericScoreDaoImpl.class)
public class NumericScore extends Model {

	public static final String FEATURE_ID_FIELD = "feature_id";
	public static final String ENTITY_ID_FIELD = "entity_id";
	public static final String VALUE_FIELD = "value";
	public static final String NORMAL_MIN_FIELD = "normal_min";
	public static final String NORMAL_MAX_FIELD = "normal_max";
	public static final String OUTSIDE_MIN_FIELD = "outside_min";
	public static final String OUTSIDE_MAX_FIELD = "outside_max";

	@DatabaseField(columnName=FEATURE_ID_FIELD)
	private int featureId;
	@DatabaseField(columnName=ENTITY_ID_FIELD)
	private int entityId;
	/**
	 * Same byte coding as NormalScore, but the codes listed for numeric scores have no rare value
	 * and only one misinterpreted value.
	 */
	@DatabaseField(columnName=VALUE_FIELD)
	private byte value;
	/**
	 * The normal pair is the inner range; the outside pair below widens it on each side, so a row
	 * is expected to keep outsideMin <= normalMin <= normalMax <= outsideMax.
	 */
	@DatabaseField(columnName=NORMAL_MIN_FIELD)
	private double normalMin;
	@DatabaseField(columnName=NORMAL_MAX_FIELD)
	private double normalMax;
	/**
	 * Doubles, so a bound such as 180.0 keeps its fractional part.
	 */
	@DatabaseField(columnName=OUTSIDE_MIN_FIELD)
	private double outsideMin;
	@DatabaseField(columnName=OUTSIDE_MAX_FIELD)
	private double outsideMax;

	public int getEntityId() {
		return entityId;
	}

	public byte getValue() {
		return value;
	}

	public double getNormalMin() {
		return normalMin;
	}

	public double getNormalMax() {
		return normalMax;
	}

	public double getOutsideMin() {
		return outsideMin;
	}

	public double getOutsideMax() {
		return outsideMax;
	}

}
