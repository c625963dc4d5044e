/*
 * Maps a raw row's first column to a Boolean: only "true", in any case, is true; "1" and null are
 * false.
 */
package com.belbeza.lucid.mobile.app.database.dao.support;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;

public final class BoolRowMapper implements RawRowMapper<Boolean> {

	@Override
	public Boolean mapRow(String[] colNames, String[] cols) throws SQLException {
		return Boolean.parseBoolean(cols[0]);
	}

}
