package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * A named model of one item type (see ItemType). The type is set by the subclass and is not a
 * database column.
 */
public class Item extends Model {

	public static final String NAME_FIELD = "name";

	/**
	 * Final and not a column, so a loaded item's type comes from its subclass constructor, never
	 * from the row.
	 */
	protected final byte itemType;

	@DatabaseField(columnName=NAME_FIELD)
	private String name;

	public Item(byte itemType) {
		super();
		this.itemType = itemType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
