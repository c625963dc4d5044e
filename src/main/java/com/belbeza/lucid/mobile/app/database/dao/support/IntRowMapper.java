/*
 * Maps a raw row's first column to an Integer; a null or non-numeric value makes parseInt throw
 * NumberFormatException.
 */
package com.belbeza.lucid.mobile.app.database.dao.support;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;

public final class IntRowMapper implements RawRowMapper<Integer> {

	@Override
	public Integer mapRow(String[] colNames, String[] cols) throws SQLException {
		return Integer.parseInt(cols[0]);
	}

}
