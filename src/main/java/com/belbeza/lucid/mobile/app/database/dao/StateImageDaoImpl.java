/*
 * Loads StateImage rows by their state id. All other data access comes from ORMLite's BaseDaoImpl,
 * which the constructors pass through to.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.belbeza.lucid.mobile.core.model.StateImage;

import java.sql.SQLException;
import java.util.List;

public class StateImageDaoImpl extends BaseDaoImpl<StateImage, Integer> implements StateImageDao {

	public StateImageDaoImpl(Class<StateImage> dataClass) throws SQLException {
		super(dataClass);
	}

	public StateImageDaoImpl(ConnectionSource connectionSource, Class<StateImage> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public StateImageDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<StateImage> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	/* (non-Javadoc)
	 * @see com.belbeza.lucid.mobile.app.database.dao.StateImageDao#getImagesForState(int)
	 */
	@Override
	public List<StateImage> getImagesForState(int stateId) throws SQLException {
		// queryForEq selects every full StateImage row whose state_id equals stateId. A state
		// without images gives an empty list.
		return queryForEq("state_id", stateId);
	}

}
