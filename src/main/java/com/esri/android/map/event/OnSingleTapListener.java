package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Listener for single tap events on the MapView.
 */
public interface OnSingleTapListener extends Serializable {

	/**
	 * Called when the user taps once on the map.
	 * 
	 * @param x the screen x coordinate of the tap.
	 * @param y the screen y coordinate of the tap.
	 */
	public void onSingleTap(float x, float y);
}
