/*
 * Holds the author and keys parsed from one document; the list stays null until the first addKey,
 * and getCount reports 0 while it is null.
 */
package com.belbeza.lucid.mobile.app.model;

import java.util.ArrayList;
import java.util.List;

public class Keys {

	private Author author;
	private List<Key> keys;

	public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}

	public List<Key> getKeys() {
		return keys;
	}

	public void setKeys(List<Key> keys) {
		this.keys = keys;
	}

	public void addKey(final Key key) {
		// Lazy instantiation of keys.
		if ( keys == null ) {
			keys = new ArrayList<Key>();
		}
		keys.add(key);
	}

	public int getCount() {
		return (keys != null) ? keys.size() : 0;
	}

	/**
	 * Linear scan by id that returns the first match, or null when the list is missing or no key
	 * has that id.
	 */
	public Key getKey( int id ) {
		if ( keys !=  null ) {
			for ( Key key : keys ) {
				if ( key.getId().intValue() == id ) {
					return key;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		String val = "Keys[" +
				"author=" + author + 
				",keys=" + keys + 
				"]";

		return val;
	}

}
