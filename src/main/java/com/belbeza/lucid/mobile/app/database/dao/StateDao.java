/*
 * Declares lookups on State rows by state id or by feature id, on top of ORMLite's Dao keyed by an
 * Integer id.
 */
package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.State;

import java.sql.SQLException;
import java.util.List;

public interface StateDao extends Dao<State, Integer> {

	/**
	 * getState and getStatesForFeature declare no SQLException; StateDaoImpl rethrows failures as
	 * DataAccessException.
	 */
	public State getState(int stateId);

	public String getStateName(int id) throws SQLException;

	public Integer getFeatureId(int id) throws SQLException;

	public Boolean hasFactSheet(int id) throws SQLException;

	public List<State> getStatesForFeature(int featureId);

	public List<Integer> getStateIds() throws SQLException;

	public List<Integer> getStateIdsForFeature(int featureId) throws SQLException;

	public List<Integer> getSiblingStateIds(int stateId) throws SQLException;

}
