/*
 * Callback taking a byte action code and an int item id.
 */
package com.belbeza.lucid.mobile.app.listener;

public interface ItemClickListener {

	public void itemClicked(byte action, int id);

}
