package com.belbeza.lucid.mobile.app.listener;

public interface ThumbnailListener {

	/**
	 * itemType gives the kind of item (an ItemType value) and itemId the item whose thumbnail
	 * was clicked.
	 */
	public void thumbnailClicked(byte itemType, int itemId);

}
