package com.belbeza.lucid.mobile.app.listener;

public interface ThumbnailListener {

	/**
	 * action gives the kind of click and id gives the thumbnail clicked.
	 */
	public void thumbnailClicked(byte action, int id);

}
