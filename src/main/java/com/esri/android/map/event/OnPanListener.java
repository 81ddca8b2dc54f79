package com.esri.android.map.event;

import java.io.Serializable;

/**
 * Listener for pan events on the MapView. The pre methods are called before the
 * map moves, the post methods after.
 */
public interface OnPanListener extends Serializable {

	/** Called before the map pans with a moving pointer. */
	public void prePointerMove(float fromx, float fromy, float tox, float toy);

	/** Called after the map has panned with a moving pointer. */
	public void postPointerMove(float fromx, float fromy, float tox, float toy);

	/** Called before the pointer that panned the map is lifted. */
	public void prePointerUp(float fromx, float fromy, float tox, float toy);

	/** Called after the pointer that panned the map is lifted. */
	public void postPointerUp(float fromx, float fromy, float tox, float toy);
}
