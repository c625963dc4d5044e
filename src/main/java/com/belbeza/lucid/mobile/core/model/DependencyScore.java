package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.DependencyScoreDaoImpl;

/**
 * Links a controlling state to a dependent feature: value 1 is a negative dependency, 2 a
 * positive one.
 */
@DatabaseTable(tableName="dependency_score",daoClass=DependencyScoreDaoImpl.class)
public class DependencyScore extends Model {

	public static final String STATE_ID_FIELD = "state_id";
	public static final String FEATURE_ID_FIELD = "feature_id";
	public static final String VALUE_FIELD = "value";

	/**
	 * Plain int ids, not foreign objects, so loading a row never loads the state or feature it
	 * names.
	 */
	@DatabaseField(columnName=STATE_ID_FIELD)
	private int stateId;
	@DatabaseField(columnName=FEATURE_ID_FIELD)
	private int featureId;
	/**
	 * Only 1 or 2, per the class comment; both fit a byte.
	 */
	@DatabaseField(columnName=VALUE_FIELD)
	private byte value;

	public int getFeatureId() {
		return featureId;
	}

}
