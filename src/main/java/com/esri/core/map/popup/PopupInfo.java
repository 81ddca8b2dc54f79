package com.esri.core.map.popup;

import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A class which represents the GeoService layer specific information needed to
 * support popups and pop up windows. This information includes the layer title,
 * caption, and contains the field values that are to be presented to the user
 * when interacting with a graphic in a map popup.
 */

public class PopupInfo {

	String title, description;
	/**
	 * A LinkedHashMap keyed by field name keeps the JSON or set order for getFieldInfos. A
	 * repeated name replaces the earlier info but keeps the first position.
	 */
	HashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
	boolean showAttachments;

	/**
	 * Stays null until it is set or a "mediaInfos" key is parsed.
	 */
	PopupMediaInfo[] mediaInfos;

	/**
	 * Filled only from the layer through addFields. It is a HashMap, so iteration order is not
	 * kept.
	 */
	Map<String, Field> fieldsByName = new HashMap<String, Field>();
	/**
	 * Ordered so that types come back in the order the layer listed them.
	 */
	LinkedHashMap<String, FeatureType> typesByName = new LinkedHashMap<String, FeatureType>();
	String typeIdField;

	LayerInfo layer;

	/**
	 * Never read from JSON in fromJson. Both stay 0 unless a setter is called.
	 */
	double minScale, maxScale;

	/**
	 * Retrieve the minimum scale value that this popupInfo will be shown at.
	 * 
	 * @return double representing the minimum scale that this popupInfo will be
	 *         shown at.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Set the minimum scale value that this popupInfo will be shown at.
	 * 
	 * @param minScale
	 *            Specifies the minimum scale that this popupInfo will be shown
	 *            at.
	 */
	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Retrieve the maximum scale value that this popupInfo will be shown at.
	 * 
	 * @return double representing the maximum scale that this popupInfo will be
	 *         shown at.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Set the maximum scale value that this popupInfo will be shown at.
	 * 
	 * @param maxScale
	 *            Specifies the maximum scale that this popupInfo will be shown
	 *            at.
	 */
	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Set only from outside, through PopupInfoUtil. fromJson leaves it false.
	 */
	boolean webMapFeatureCollection = false;

	/**
	 * Get the title of the popup for this GeoService layer. The title is the
	 * first thing displayed in the map popup when interacting with a graphic.
	 * 
	 * @return String containing the title of the popup.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title of the popup for this GeoService layer. The title is the
	 * first thing displayed in the map popup when interacting with a graphic.
	 * 
	 * @param title
	 *            Specifies the title of the popup.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get the description of the popup for this GeoService layer. The
	 * description is shown in the popup when interacting with a graphic.
	 * 
	 * @return String containing the description of the popup.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the description of the popup for this GeoService layer. The
	 * description is shown in the popup when interacting with a graphic.
	 * 
	 * @param description
	 *            Specifies the description of the popup.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Retrieve the array of PopupFieldInfo objects currently associated with
	 * this PopupInfo object.
	 * 
	 * @return PopupFieldInfo[] containing a list of PopupFieldInfo objects or
	 *         an empty array if none of the fields are configured for display
	 *         yet.
	 */
	public PopupFieldInfo[] getFieldInfos() {
		// Builds a new array on each call. It is empty, not null, when no field infos exist.
		return fieldInfos.values().toArray(new PopupFieldInfo[0]);
	}

	/**
	 * Retrieve the PopupFieldInfo object for a specific field name, already
	 * associated with the popupinfo.
	 * 
	 * @return PopupFieldInfo representing the fields with this field name.
	 */
	public PopupFieldInfo getFieldInfo(String fieldName) {
		// Returns null for a name that has no field info.
		return fieldInfos.get(fieldName);
	}

	/**
	 * Set the array of PopupFieldInfos corresponding to individual fields that
	 * are configured for this map popup i.e. the fields that should be
	 * interacted with on the client in a map popup.
	 * 
	 * @param fieldInfos
	 *            array of PopupFieldInfo objects representing the individual
	 *            fields
	 */
	public void setFieldInfos(PopupFieldInfo[] fieldInfos) {
		// Replaces the whole map rather than merging. A null array or a null element throws
		// NullPointerException partway through, leaving only the entries added so far.
		this.fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
		for (PopupFieldInfo pfi : fieldInfos) {
			this.fieldInfos.put(pfi.getFieldName(), pfi);
		}
	}

	/**
	 * Returns whether the popup for this layer is configured to show
	 * attachments or not.
	 * 
	 * @return boolean representing whether attachments are set to be shown or
	 *         not.
	 */
	public boolean isShowAttachments() {
		return showAttachments;
	}

	/**
	 * Set the flag marking whether this layer should show attachments in the
	 * popup window. This value is only meaningful if the layer supports
	 * attachments.
	 * 
	 * @param showAttachments
	 *            Specifies whether to show attachments.
	 */
	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	/**
	 * Retrieve the array of PopupMediaInfo objects currently associated with
	 * this PopupInfo object. This method is used to return the media associated
	 * with GeoService layers to show in the popup window with a variety of
	 * different types.
	 * 
	 * @return PopupMediaInfo[] containing the media items.
	 */

	public PopupMediaInfo[] getMediaInfos() {
		return mediaInfos;
	}

	/**
	 * Set the PopupMediaInfo array that is associated with this popupInfo set
	 * of information.
	 * 
	 * @param mediaInfos
	 *            Specifies the set of PopupMediaInfo items that are valid to
	 *            display for this popupinfo.
	 */
	public void setMediaInfos(PopupMediaInfo[] mediaInfos) {
		this.mediaInfos = mediaInfos;
	}

	/**
	 * @return Map<String,Field> containing the Field objects associated with
	 *         this PopupInfo.
	 * @hide
	 */
	final Map<String, Field> getFields() {
		// Returns the live map, so callers' changes affect this PopupInfo.
		return fieldsByName;
	}

	/**
	 * Set the map of field objects for this PopupInfo. Each field represents
	 * some aspect of the fields information i.e. the name, alias, visibility
	 * etc.:
	 * 
	 * @param fields
	 *            <String,Field> representing all of the fields for this
	 *            PopupInfo.
	 * @hide
	 */
	private void setFields(Map<String, Field> fields) {
		this.fieldsByName = fields;
	}

	/**
	 * Merges into the existing map. Entries are never removed, and a repeated name keeps the last
	 * Field.
	 */
	private void addFields(Field[] fields) {
		if (fields != null) {
			for (Field f : fields) {
				this.fieldsByName.put(f.getName(), f);
			}
		}
	}

	/**
	 * Retrieve the feature types associated with this popupinfo. Each
	 * feature type contains type specific field information (can be null), and
	 * coded value domains.
	 * 
	 * @return Map<String,FeatureType> representing an ordered set of
	 *         all the types configured for this popupinfo.
	 * @hide
	 */
	final Map<String, FeatureType> getTypes() {
		return typesByName;
	}

	/**
	 * Set the feature types for this popupinfo. Each feature type
	 * contains type specific field information (can be null), and coded value
	 * domains.
	 * 
	 * @param types
	 *            <String,FeatureType> containing the types to be associated
	 *            with this PopupInfo structure.
	 * @hide
	 */
	private void setTypes(LinkedHashMap<String, FeatureType> types) {
		this.typesByName = types;
	}

	/**
	 * Like addFields, this only adds or overwrites by type name and never clears.
	 */
	private void addTypes(FeatureType[] types) {
		if (types != null) {
			for (FeatureType type : types) {
				this.typesByName.put(type.getName(), type);
			}
		}
	}

	/**
	 * Retrieve the field name of the ID field for the types.
	 * 
	 * @return String containing the field name that is used for typeID in this
	 *         popupInfo.
	 * @hide
	 */
	final String getTypeIdField() {
		return typeIdField;
	}

	/**
	 * Set the field name to be used as the ID field for the types.
	 * 
	 * @param typeIdField
	 *            containing the field name for typeID for this popupInfo.
	 * @hide
	 */
	private void setTypeIdField(String typeIdField) {
		this.typeIdField = typeIdField;
	}

	/**
	 * Retrieve the layer associated with this PopupInfo. The layer contains the
	 * underlying query and meta data entry support to be used by the PopupInfo
	 * object at runtime.
	 * 
	 * @return layer object representing the layer/query for this PopupInfo.
	 * @hide
	 */
	final LayerInfo getLayer() {
		return layer;
	}

	/**
	 * Set the layer object for this PopupInfo and copy its fields, types and
	 * type ID field into this PopupInfo.
	 * 
	 * @param layer
	 *            Specifies the layer to be used for this PopupInfo.
	 * @hide
	 */
	final void setLayer(LayerInfo layer) {
		// The layer is stored before syncing because syncFromLayer reads this.layer.
		this.layer = layer;
		syncFromLayer();
	}

	private void syncFromLayer() {
		// A null layer changes nothing else. Fields, types and typeIdField from an earlier layer
		// remain, while isInitialized() turns false.
		if (this.layer != null) {
			this.addFields(this.layer.getFields());

			this.addTypes(this.layer.getTypes());
			// Overwritten on every non-null layer, even when the layer returns null.
			this.typeIdField = this.layer.getTypeIdField();
		}
	}

	/**
	 * parse the JSON representation of a popup info container for a map popup.
	 * 
	 * @return PopupInfo object representing all of the fields for this
	 *         popup.
	 * @hide
	 */
	public static PopupInfo fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atObjectStart(jp))
			throw new EsriServiceException("This response cannot be parsed.");

		PopupInfo popupInfo = new PopupInfo();

		// Same key/value stepping as PopupFieldInfo.fromJson. Each branch must leave the parser on
		// the last token of its value.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();

			JsonToken t = jp.nextToken();
			if ("title".equals(fieldname)) {
				popupInfo.title = jp.getText();
			} else if ("description".equals(fieldname)) {
				popupInfo.description = jp.getText();
			} else if ("fieldInfos".equals(fieldname) && !t.equals(JsonToken.VALUE_NULL)) {

				// Assumes the value is an array. Each nextToken() moves onto an element's
				// START_OBJECT, which PopupFieldInfo.fromJson requires.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					PopupFieldInfo fieldInfo = PopupFieldInfo.fromJson(jp);
					popupInfo.fieldInfos.put(fieldInfo.getFieldName(), fieldInfo);
				}

			} else if ("showAttachments".equals(fieldname)) {
				popupInfo.showAttachments = jp.getBooleanValue();
			} else if ("mediaInfos".equals(fieldname) && !t.equals(JsonToken.VALUE_NULL)) {

				ArrayList<PopupMediaInfo> medias = new ArrayList<PopupMediaInfo>();

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					PopupMediaInfo mediaInfo = PopupMediaInfo.fromJson(jp);
					medias.add(mediaInfo);
				}
				// Converted to an array even when empty, so a present but empty "mediaInfos" gives
				// a zero-length array, not null.
				popupInfo.mediaInfos = medias.toArray(new PopupMediaInfo[0]);
			} else {
				jp.skipChildren();
			}

		}

		return popupInfo;
	}

	/**
	 * Returns whether this popup info represents a vanilla Feature Collection,
	 * where the fields are included with the popup Info.
	 * 
	 * @return boolean representing whether or not this popup info represents a
	 *         feature collection.
	 * @hide
	 */
	final boolean isWebMapFeatureCollection() {
		return webMapFeatureCollection;
	}

	/**
	 * Set the flag that represents whether this popup info is a feature
	 * collection, where the fields are included with the popup info, like a
	 * csv, where no edit-ability is expected.
	 * 
	 * @param webMapFeatureCollection
	 *            Specifies the flag value representing whether or not this
	 *            popup info is a feature collection.
	 * @hide
	 */
	final void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
		this.webMapFeatureCollection = webMapFeatureCollection;
	}

	public boolean isInitialized() {
		// True only while a non-null layer is set. Parsing alone never sets one.
		return this.layer != null ? true : false;

	}
}
