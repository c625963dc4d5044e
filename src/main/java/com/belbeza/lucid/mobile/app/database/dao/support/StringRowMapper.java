/*
 * Maps a raw row to its first column's text, returned as-is.
 */
package com.belbeza.lucid.mobile.app.database.dao.support;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;

public final class StringRowMapper implements RawRowMapper<String> {

	@Override
	public String mapRow(String[] colNames, String[] cols) throws SQLException {
		return cols[0];
	}

}
