package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Listener for zoom events on the MapView.
 */
public interface OnZoomListener extends Serializable {

	/**
	 * Called before the map zooms.
	 * 
	 * @param pivotX the screen x coordinate the zoom is anchored at.
	 * @param pivotY the screen y coordinate the zoom is anchored at.
	 * @param factor the zoom factor.
	 */
	public void preAction(float pivotX, float pivotY, double factor);

	/**
	 * Called after the map has zoomed.
	 * 
	 * @param pivotX the screen x coordinate the zoom is anchored at.
	 * @param pivotY the screen y coordinate the zoom is anchored at.
	 * @param factor the zoom factor.
	 */
	public void postAction(float pivotX, float pivotY, double factor);
}
