package com.esri.android.map.event;

import com.esri.core.geometry.Geometry;

import java.io.Serializable;
import java.util.Map;

/**
 * Listener for the editing actions of a PopupContainer.
 */
public interface PopupEditingListener extends Serializable {

	/** Called when the user starts editing a pop-up. */
	public void onStartEditing();

	/**
	 * Called when the user saves the edits.
	 * 
	 * @param attributes the updated attributes of the feature.
	 */
	public void onSave(Map<String, Object> attributes);

	/**
	 * Called when the user deletes the feature.
	 * 
	 * @return true if the feature is deleted.
	 */
	public boolean onDelete();

	/**
	 * Called when the user wants to edit the geometry of the feature.
	 * 
	 * @param geometry the geometry of the feature.
	 */
	public void onGeometryEditing(Geometry geometry);

	/** Called when the user cancels editing. */
	public void onCancel();

	/** Called when the user wants to add an attachment. */
	public void onAddAttachment();
}
