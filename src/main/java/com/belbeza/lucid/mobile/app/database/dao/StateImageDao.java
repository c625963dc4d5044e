package com.belbeza.lucid.mobile.app.database.dao;

import com.j256.ormlite.dao.Dao;
import com.belbeza.lucid.mobile.core.model.StateImage;

import java.sql.SQLException;
import java.util.List;

/**
 * Image lookups for states; the SQLException is passed to the caller.
 */
public interface StateImageDao extends Dao<StateImage, Integer> {

	/**
	 * Takes the state id; the DAO's Integer key is the image id, not the state id.
	 */
	public List<StateImage> getImagesForState(int stateId) throws SQLException;

}
