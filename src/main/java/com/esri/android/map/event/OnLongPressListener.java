package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Listener for long press events on the MapView.
 */
public interface OnLongPressListener extends Serializable {

	/**
	 * Called when the user presses the map for a long time.
	 * 
	 * @param x the screen x coordinate of the press.
	 * @param y the screen y coordinate of the press.
	 */
	public void onLongPress(float x, float y);
}
