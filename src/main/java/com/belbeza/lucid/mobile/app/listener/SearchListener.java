package com.belbeza.lucid.mobile.app.listener;

/**
 * Receives the outcome of a search.
 */
public interface SearchListener {

	/**
	 * Called after a search has been applied; filtered is true when a filter limits the list.
	 */
	public void searchResults(boolean filtered);

}
