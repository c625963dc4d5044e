/*
 * Checked exception carrying an int resource id; the second constructor also stores a cause, which
 * supplies the message.
 */
package com.belbeza.lucid.mobile.app.lang;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private int resId = -1;

	public ValidationException( int resId ) {
		this.resId = resId;
	}

	public ValidationException( int resId, Throwable throwable ) {
		super(throwable);
		this.resId = resId;
	}

	public int getResourceId() {
		return this.resId;
	}
}
