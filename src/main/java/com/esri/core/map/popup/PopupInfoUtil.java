/*
 * Static wrappers that let code outside this package reach PopupInfo's package-private layer,
 * field, type and feature-collection accessors; each returns null or false, or does nothing, when
 * given a null PopupInfo instead of throwing.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import java.util.Map;

/**
 * Utility class to access internal fields.
 * 
 * @hide
 */

public class PopupInfoUtil {

	/**
	 * @hide
	 */
	public static final LayerInfo getLayer(PopupInfo popupInfo) {
		if (popupInfo == null) {
			return null;
		}
		return popupInfo.getLayer();

	}

	/**
	 * @hide
	 */
	public static final void setLayer(PopupInfo popupInfo, LayerInfo layer) {
		if (popupInfo == null) {
			return;
		}
		// Setting the layer also merges its fields and types into the PopupInfo's maps by name and
		// replaces the type ID field; a null layer is stored but copies nothing.
		popupInfo.setLayer(layer);

	}

	/**
	 * @hide
	 */
	public static final boolean isWebMapFeatureCollection(PopupInfo popupInfo) {
		if (popupInfo == null) {
			return false;
		}
		return popupInfo.isWebMapFeatureCollection();

	}

	/**
	 * @hide
	 */
	public static final void setWebMapFeatureCollection(PopupInfo popupInfo, boolean webMapFeatureCollection) {
		if (popupInfo == null) {
			return;
		}
		popupInfo.setWebMapFeatureCollection(webMapFeatureCollection);

	}

	/**
	 * @hide
	 */

	public static final Map<String, Field> getFields(PopupInfo popupInfo) {
		if (popupInfo == null) {
			return null;
		}

		// This is the PopupInfo's own map, so callers' changes to it show up in the PopupInfo.
		return popupInfo.getFields();
	}

	/**
	 * @hide
	 */
	public static final String getTypeIdField(PopupInfo popupInfo) {
		if (popupInfo == null) {
			return null;
		}
		return popupInfo.getTypeIdField();

	}

	/**
	 * @hide
	 */
	public static final Map<String, FeatureType> getTypes(PopupInfo popupInfo) {
		if (popupInfo == null) {
			return null;
		}
		return popupInfo.getTypes();
	}
}
