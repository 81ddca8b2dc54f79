package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Listener for two finger pinch events on the MapView. The pre methods are
 * called before the map changes, the post methods after.
 */
public interface OnPinchListener extends Serializable {

	/** Called before the second pointer goes down. */
	public void prePointersDown(float x1, float y1, float x2, float y2, double factor);

	/** Called after the second pointer has gone down. */
	public void postPointersDown(float x1, float y1, float x2, float y2, double factor);

	/** Called before the map is scaled by moving pointers. */
	public void prePointersMove(float x1, float y1, float x2, float y2, double factor);

	/** Called after the map has been scaled by moving pointers. */
	public void postPointersMove(float x1, float y1, float x2, float y2, double factor);

	/** Called before the pointers are lifted. */
	public void prePointersUp(float x1, float y1, float x2, float y2, double factor);

	/** Called after the pointers have been lifted. */
	public void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
