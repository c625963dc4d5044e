package com.belbeza.lucid.mobile.app.listener;

/**
 * Called once for each change to a state's selection.
 */
public interface StateSelectionListener {

	/**
	 * selected is true when the state was chosen and false when it was cleared.
	 */
	public void onStateSelected(int stateId, boolean selected);

}
