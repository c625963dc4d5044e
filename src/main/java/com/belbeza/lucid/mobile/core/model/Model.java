package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Root of all models. Serializable because Image parcels itself as a Java-serialized object,
 * together with the item it belongs to.
 */
public class Model implements Serializable {

	public static final String ID_FIELD = "_id";

	/**
	 * Boxed, so it stays null on a model that was not loaded from the database.
	 */
	@DatabaseField(id=true, columnName=ID_FIELD)
	private Integer id;

	/**
	 * ORMLite builds loaded rows through a no-argument constructor, so every model needs one.
	 */
	public Model() {
		super();
	}

	public Integer getId() {
		return id;
	}

}
