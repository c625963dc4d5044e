/*
 * Describes one state item stored in the "state" table, whose DAO is StateDaoImpl. Both
 * constructors pass ItemType.STATE to Item, so the kind is fixed, and the label constructor stores
 * the label as the item's name. The row links to its feature by id only. It records whether a fact
 * sheet, images and a thumbnail exist, alongside fact sheet and thumbnail paths; flags and paths
 * are set independently, so nothing here keeps them in agreement.
 */
package com.belbeza.lucid.mobile.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.belbeza.lucid.mobile.app.database.dao.StateDaoImpl;

@DatabaseTable(tableName="state",daoClass=StateDaoImpl.class)
public class State extends Item {

	public static final String FEATURE_ID_FIELD = "feature_id";
	public static final String FACT_SHEET_PATH_FIELD = "fact_sheet_path";
	public static final String HAS_FACT_SHEET_FIELD = "has_fact_sheet";
	public static final String HAS_IMAGES_FIELD = "has_images";
	public static final String HAS_THUMBNAIL_FIELD = "has_thumbnail";
	public static final String THUMBNAIL_PATH_FIELD = "thumbnail_path";
	
	/**
	 * Boxed Integer so the column can hold null when no feature id is set.
	 */
	@DatabaseField(columnName=FEATURE_ID_FIELD)
	private Integer featureId;
	@DatabaseField(columnName=FACT_SHEET_PATH_FIELD)
	private String factSheetPath;
	@DatabaseField(columnName=HAS_FACT_SHEET_FIELD)
	private boolean hasFactSheet;
	@DatabaseField(columnName=HAS_IMAGES_FIELD)
	private boolean hasImages;
	@DatabaseField(columnName=HAS_THUMBNAIL_FIELD)
	private boolean hasThumbnail;
	@DatabaseField(columnName=THUMBNAIL_PATH_FIELD)
	private String thumbnailPath;

	/**
	 * ORMLite builds rows through this no-argument constructor when loading.
	 */
	public State() {
		super(ItemType.STATE);
	}
	
	public State(String label) {
		super(ItemType.STATE);
		setName(label);
	}
	
	/**
	 * ORMLite reads and writes the annotated fields directly, so these accessor names play no part
	 * in the column mapping.
	 */
	public boolean getHasFactSheet() {
		return hasFactSheet;
	}

	public void setHasFactSheet(boolean hasFactSheet) {
		this.hasFactSheet = hasFactSheet;
	}

	public boolean getHasImages() {
		return hasImages;
	}

	public void setHasImages(boolean hasImages) {
		this.hasImages = hasImages;
	}

	public boolean getHasThumbnail() {
		return hasThumbnail;
	}

	public void setHasThumbnail(boolean hasThumbnail) {
		this.hasThumbnail = hasThumbnail;
	}

	public String getFactSheetPath() {
		return factSheetPath;
	}

	public void setFactSheetPath(String factSheetPath) {
		this.factSheetPath = factSheetPath;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}	
	
	public Integer getFeatureId() {
		return featureId;
	}
	
	public void setFeatureId(Integer featureId) {
		this.featureId = featureId;
	}

	/**
	 * Leaves out both paths.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("State[");
		sb.append("id=" + getId());
		sb.append(",name=" + getName());
		sb.append(",hasFactSheet=" + hasFactSheet);
		sb.append(",hasImages=" + hasImages);
		sb.append(",hasThumbnail=" + hasThumbnail);
		sb.append(",featureId=" + featureId);		
		sb.append("]");
		return sb.toString();
	}
	
}
