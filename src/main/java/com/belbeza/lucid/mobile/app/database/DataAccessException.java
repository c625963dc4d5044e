package com.belbeza.lucid.mobile.app.database;

/**
 * Unchecked wrapper for a database failure, so DAO methods can pass on an SQLException without
 * declaring it.
 */
public class DataAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause keeps the original SQLException for logging and for catching further up.
	 */
	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

}
