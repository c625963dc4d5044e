/*
 * Callback taking the int position of a selected image.
 */
package com.belbeza.lucid.mobile.app.listener;

public interface ImageSelectionListener {

	public void onImageSelected( int position );

}
