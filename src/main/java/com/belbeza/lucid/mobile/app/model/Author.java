package com.belbeza.lucid.mobile.app.model;

import java.io.Serializable;

/**
 * The author named in the keys document; name and uri stay null when their elements are missing.
 */
public class Author implements Serializable {

	/**
	 * No serialVersionUID is declared, so the serial form depends on the shape of the class.
	 */
	private String name;
	private String uri;

	public Author() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {

		// A null field prints as "null".
		String val = "Author[" + 
				"name=" + name + 
				",uri=" + uri + 
				"]";

		return val;
	}

}
