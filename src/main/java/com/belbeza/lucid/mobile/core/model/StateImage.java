/*
 * Ties an image row in the "state_image" table to its State through the foreign column state_id,
 * which ORMLite fills from the state's id. Without foreignAutoRefresh, a loaded StateImage holds a
 * State carrying only that id until it is refreshed.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.StateImageDaoImpl;

@DatabaseTable(tableName="state_image",daoClass=StateImageDaoImpl.class)
public class StateImage extends Image {

	public static final String STATE_ID_FIELD = "state_id";
	
	@DatabaseField(columnName=STATE_ID_FIELD,foreign=true)
	private State state;

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("StateImage[");
		sb.append("id=" + getId());
		sb.append(",caption=" + caption);
		sb.append(",filename=" + filename);
		sb.append(",position=" + position);
		// A missing state prints as state_id=null.
		sb.append(",state_id=" + (state != null ? state.getId() : null));
		sb.append("]");
		return sb.toString();
	}
	
}
