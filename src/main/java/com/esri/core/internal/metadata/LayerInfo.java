/*
 * Holds the metadata of one layer as read from a JSON object, and exposes it through getters.
 * fromJsonInto walks the object key by key. It fills scalar fields directly, hands extent, drawing
 * info, fields, feature types and templates to their own readers, and skips unknown keys whole.
 * Fields are kept in a map keyed by lower-cased name. After parsing, the display, global id, type
 * id and object id field names are rewritten to the exact case of the matching field. equals and
 * hashCode cover the same set of fields, so they must change together.
 */
package com.esri.core.internal.metadata;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.renderer.Renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class LayerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY_ID = "id";

	private static final String KEY_CAPABILITIES = "capabilities";

	private static final String KEY_TYPE = "type";

	private static final String KEY_EXTENT = "extent";

	private static final String KEY_MAX_SCALE = "maxScale";

	private static final String KEY_FIELDS = "fields";

	private static final String KEY_NAME = "name";

	private static final String KEY_GEOMETRY_TYPE = "geometryType";

	private static final String KEY_GLOBAL_ID_FIELD = "globalIdField";

	private static final String KEY_DEFINITION_EXPRESSION = "definitionExpression";

	private static final String KEY_TYPES = "types";

	private static final String KEY_HAS_ATTACHMENTS = "hasAttachments";

	private static final String KEY_TEMPLATES = "templates";

	private static final String KEY_MIN_SCALE = "minScale";

	private static final String KEY_DEFAULT_VISIBILITY = "defaultVisibility";

	private static final String KEY_DRAWINGINFO = "drawingInfo";

	private static final String KEY_DISPLAY_FIELD = "displayField";

	private static final String KEY_TYPE_ID_FIELD = "typeIdField";

	private static final String KEY_OBJECT_ID_FIELD = "objectIdField";

	private static final String KEY_PARENT_LAYER_ID = "parentLayerId";

	int layerId;
	String url;
	String name;
	/**
	 * Both scales stay 0.0 unless the JSON supplies minScale or maxScale or a setter is called.
	 */
	double minScale = 0.0;
	double maxScale = 0.0;
	/**
	 * Stays -1 when the JSON has no parentLayerId key.
	 */
	int parentLayerId = -1;
	boolean defaultVisible;
	String objectIdField;
	String globalIdField;
	String typeIdField;
	List<Integer> subLayerIds;
	/**
	 * Keyed by lower-cased field name; fromJsonInto replaces this whole map whenever it meets a
	 * fields key.
	 */
	HashMap<String, Field> fieldMap = new HashMap<String, Field>();
	/**
	 * Keyed by feature type id and kept in JSON order; fromJsonInto replaces it with a fresh map
	 * on each types key.
	 */
	LinkedHashMap<String, FeatureType> featureTypes = new LinkedHashMap<String, FeatureType>();
	MapGeometry extent;
	String geometryType;
	String displayField;
	/**
	 * fromJsonInto never sets this; only the private setRenderer writes it, and equals and
	 * hashCode include it.
	 */
	Renderer<?> renderer = null;
	boolean hasAttachments;
	String definitionExpression;

	/**
	 * Stays null unless the JSON has a templates array; an empty array gives an empty list.
	 */
	List<FeatureTemplate> templates;

	public final String getType() {
		return type;
	}

	/**
	 * The same as {@link #getType()}: "Feature Layer" or "Table".
	 */
	public final String getLayerType() {
		return type;
	}

	private void setType(String type) {
		this.type = type;
	}

	String type;

	public final String getCapabilities() {
		return capabilities;
	}

	private void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	String capabilities;

	/**
	 * Leaves every field at its default; fromJson(parser) and fromJsonInto with a null target
	 * build instances through this constructor.
	 */
	public LayerInfo() {
	}

	private LayerInfo(String serverUrl) {
		url = serverUrl;
	}

	/**
	 * Parses into a new instance and returns null when EsriJsonUtils.atObjectStart rejects the
	 * parser position.
	 */
	public static LayerInfo fromJson(JsonParser jsonParser) throws Exception {
		return fromJsonInto(jsonParser, null);
	}

	/**
	 * The same as {@link #fromJsonInto(JsonParser, LayerInfo)}.
	 */
	public static LayerInfo fromJson(JsonParser jsonParser, LayerInfo layerInfo) throws Exception {
		return fromJsonInto(jsonParser, layerInfo);
	}

	/**
	 * Reads one JSON object into layerInfo, or into a new instance when it is null, and returns
	 * that instance. Keys absent from the JSON leave the target's current values, so a reused
	 * instance keeps its earlier data. On return the parser sits on the object's END_OBJECT, which
	 * lets an enclosing array loop call nextToken to reach the next element.
	 */
	public static LayerInfo fromJsonInto(JsonParser jsonParser,
			LayerInfo layerInfo) throws Exception {
		if (!EsriJsonUtils.atObjectStart(jsonParser))
			return null;

		// Collects parsed fields separately, so the case fix-up after the loop only matches
		// against fields read in this call.
		HashMap<String, Field> _fields = new HashMap<String, Field>();

		LayerInfo layer = layerInfo;
		if (layer == null)
			layer = new LayerInfo();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			// Loop invariant: each pass begins on a key token; the nextToken below puts the parser
			// on that key's value so a getter or nested reader can consume it in place.
			String tmpName = jsonParser.getCurrentName();

			jsonParser.nextToken();// move to value, or START_OBJECT/START_ARRAY

			if (KEY_ID.equals(tmpName)) {
				// getIntValue needs a numeric token; for any other value Jackson throws, and the
				// exception passes out of this method.
				layer.layerId = jsonParser.getIntValue();
			} else if (KEY_TYPE.equals(tmpName)) {
				layer.type = jsonParser.getText();
			} else if (KEY_NAME.equals(tmpName)) {
				layer.name = jsonParser.getText();
			} else if (KEY_DEFINITION_EXPRESSION.equals(tmpName)) {
				layer.definitionExpression = jsonParser.getText();
			} else if (KEY_DEFAULT_VISIBILITY.equals(tmpName)) {
				layer.defaultVisible = jsonParser.getBooleanValue();
			} else if (KEY_PARENT_LAYER_ID.equals(tmpName)) {
				layer.parentLayerId = jsonParser.getIntValue();
			} else if (KEY_CAPABILITIES.equals(tmpName)) {
				layer.capabilities = jsonParser.getText();
			} else if (KEY_EXTENT.equals(tmpName)) {
				layer.extent = EsriJsonUtils.readMapGeometry(jsonParser);
			} else if (KEY_MIN_SCALE.equals(tmpName)) {
				layer.minScale = jsonParser.getDoubleValue();
			} else if (KEY_MAX_SCALE.equals(tmpName)) {
				layer.maxScale = jsonParser.getDoubleValue();
			} else if (KEY_DISPLAY_FIELD.equals(tmpName)) {
				layer.displayField = jsonParser.getText();
			} else if (KEY_DRAWINGINFO.equals(tmpName)) {
				layer.drawingInfo = DrawingInfo.fromJson(jsonParser);
			} else if (KEY_GEOMETRY_TYPE.equals(tmpName)) {
				layer.geometryType = jsonParser.getText();
			} else if (KEY_OBJECT_ID_FIELD.equals(tmpName)) {
				layer.objectIdField = jsonParser.getText();
			} else if (KEY_GLOBAL_ID_FIELD.equals(tmpName)) {
				layer.globalIdField = jsonParser.getText();
			} else if (KEY_TYPE_ID_FIELD.equals(tmpName)) {
				layer.typeIdField = jsonParser.getText();
			} else if (KEY_HAS_ATTACHMENTS.equals(tmpName)) {
				layer.hasAttachments = jsonParser.getBooleanValue();
			} else if (KEY_FIELDS.equals(tmpName)) {
				// A fields value that is not an array, such as JSON null, adds nothing but still
				// replaces fieldMap with the current, possibly empty, map.
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						// Field.fromJson consumes one element object, so the loop condition's
						// nextToken moves to the next element or END_ARRAY.
						Field field = Field.fromJson(jsonParser);
						// field type 80 marks the object id field
						if (Field.esriFieldTypeOID == field.getFieldType()) {
							// This branch and an explicit objectIdField key both write the same
							// field, so whichever comes later in the JSON wins.
							layer.objectIdField = field.getName();
						}
						// Keys are lower-cased so the fix-up after the loop can match, for
						// example, displayField NAME to a field named Name. Two names that differ
						// only in case keep just the later field.
						_fields.put(field.getName().toLowerCase(), field);
					}
				}
				layer.fieldMap = _fields;
				if (!_fields.isEmpty()) {
				}
			} else if (KEY_TYPES.equals(tmpName)) {
				// Replacing the map rather than clearing it drops the old types of a reused
				// LayerInfo. In a LinkedHashMap a repeated id overwrites the value but keeps its
				// first position.
				layer.featureTypes = new LinkedHashMap<String, FeatureType>();
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						FeatureType featureType = FeatureType
								.fromJson(jsonParser);
						layer.featureTypes.put(featureType.getId(), featureType);
					}
				}
			} else if (KEY_TEMPLATES.equals(tmpName)) {
				// templates is only created for an actual array, so a null value leaves any
				// previous list in place.
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					layer.templates = new ArrayList<FeatureTemplate>();

					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						layer.templates
								.add(FeatureTemplate.fromJson(jsonParser));
					}
				}
			} else {
				// skipChildren jumps past a nested object or array and does nothing for a scalar,
				// which keeps the parser aligned on the next key.
				jsonParser.skipChildren();
			}
		}

		// Rewrites each field reference to the exact case of its case-insensitive match. For
		// example, displayField shape_len with a field named Shape_Len becomes Shape_Len. Names
		// with no match stay as given, and the block runs only when this call read fields.
		if (!_fields.isEmpty()) {
			Field f;

			if (layer.displayField != null)
				if (null != (f = _fields.get(layer.displayField.toLowerCase())))
					layer.displayField = f.getName();

			if (layer.globalIdField != null)
				if (null != (f = _fields.get(layer.globalIdField.toLowerCase())))
					layer.globalIdField = f.getName();

			if (layer.typeIdField != null)
				if (null != (f = _fields.get(layer.typeIdField.toLowerCase())))
					layer.typeIdField = f.getName();

			if (layer.objectIdField != null)
				if (null != (f = _fields.get(layer.objectIdField.toLowerCase())))
					layer.objectIdField = f.getName();
		}

		// When a target was passed in, this is that same object, now updated.
		return layer;
	}

	public final String getDisplayField() {
		return displayField;
	}

	public final MapGeometry getExtent() {
		return extent;
	}

	public final void setExtent(MapGeometry advancedGeometry) {
		this.extent = advancedGeometry;
	}

	/**
	 * Returns a new array on each call in HashMap iteration order, which is not the JSON order.
	 */
	public final Field[] getFields() {
		return fieldMap.values().toArray(new Field[0]);
	}

	/**
	 * Looks the name up exactly as given. fromJsonInto stores lower-cased keys, so for a parsed
	 * layer the lower-cased name is the one that matches.
	 */
	public final Field getField(String name) {
		return fieldMap.get(name);
	}

	/**
	 * Converts the raw geometryType text on every call through EsriJsonUtils.parseGeometryType.
	 */
	public final Geometry.Type getGeometryType() {
		return EsriJsonUtils.parseGeometryType(this.geometryType);
	}

	public final String getGlobalIdField() {
		return globalIdField;
	}

	public final List<FeatureTemplate> getTemplates() {
		return templates;
	}

	private void setTemplates(List<FeatureTemplate> templates) {
		this.templates = templates;
	}

	/**
	 * Returns a new array on each call, in JSON order.
	 */
	public final FeatureType[] getFeatureTypes() {
		return featureTypes.values().toArray(new FeatureType[0]);
	}

	public final FeatureType[] getTypes() {
		return getFeatureTypes();
	}

	public final FeatureType getType(String fid) {
		return getFeatureType(fid);
	}

	/**
	 * Gives null both for an empty map and for an id that is not present.
	 */
	public final FeatureType getFeatureType(String fid) {
		if (featureTypes.isEmpty())
			return null;

		return featureTypes.get(fid);
	}

	/**
	 * Adds to the existing map without clearing it; a repeated id replaces the earlier type.
	 */
	private void setFeatureTypes(FeatureType[] ft) {
		for (FeatureType f : ft) {
			featureTypes.put(f.getId(), f);
		}
	}

	public final int getId() {
		return layerId;
	}

	public final String getName() {
		return name;
	}

	public final double getMinScale() {
		return minScale;
	}

	public final double getMaxScale() {
		return maxScale;
	}

	public final String getObjectIdField() {
		return objectIdField;
	}

	SpatialReference objectIdFieldRef;

	public final int getParentLayerId() {
		return parentLayerId;
	}

	private Renderer<?> getRenderer() {
		return renderer;
	}

	private static List<Integer> getSubLayerIds() {
		return null;
	}

	public final String getTypeIdField() {
		return typeIdField;
	}

	public final String getUrl() {
		return url;
	}

	public final boolean isDefaultVisible() {
		return defaultVisible;
	}

	DrawingInfo drawingInfo;

	public final boolean hasAttachments() {
		return hasAttachments;
	}

	public final DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public final void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public final void setUrl(String serviceUrl) {
		this.url = serviceUrl;
	}

	public final String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Prints only part of the state; capabilities, url, extent, scales, display field, drawing
	 * info and templates are left out.
	 */
	@Override
	public final String toString() {
		return "Layers [id=" + layerId + ", name=" + name
				+ ", defaultVisibility=" + defaultVisible + ", parentLayerId="
				+ parentLayerId + ", \n subLayerIds=" + subLayerIds
				+ ",\n geometryType=" + geometryType + ",\n fields="
				+ fieldMap.values()
				+ ",\n objectIdField=" + objectIdField + ", globalIdField="
				+ globalIdField + ", typeIdField=" + typeIdField
				+ ",\n featureTypes=" + featureTypes.values()
				+ ",\n hasAttachments=" + hasAttachments
				+ ",\n definitionExpression=" + definitionExpression + "]";
	}

	/**
	 * Uses the usual 31-multiplier hash over exactly the fields that equals compares. Booleans
	 * contribute 1231 or 1237, as Boolean.hashCode does.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((capabilities == null) ? 0 : capabilities.hashCode());
		result = prime * result + (defaultVisible ? 1231 : 1237);
		result = prime
				* result
				+ ((definitionExpression == null) ? 0 : definitionExpression
						.hashCode());
		result = prime * result + ((displayField == null) ? 0 : displayField.hashCode());
		result = prime * result + ((drawingInfo == null) ? 0 : drawingInfo.hashCode());
		result = prime * result + ((extent == null) ? 0 : extent.hashCode());
		result = prime * result + ((featureTypes == null) ? 0 : featureTypes.hashCode());
		result = prime * result + ((fieldMap == null) ? 0 : fieldMap.hashCode());
		result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
		result = prime * result + ((globalIdField == null) ? 0 : globalIdField.hashCode());
		result = prime * result + (hasAttachments ? 1231 : 1237);
		result = prime * result + layerId;
		long temp;
		// Folds the high and low 32 bits of the double's bit pattern together, matching
		// Double.hashCode.
		temp = Double.doubleToLongBits(maxScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((objectIdField == null) ? 0 : objectIdField.hashCode());
		result = prime * result + parentLayerId;
		result = prime * result + ((renderer == null) ? 0 : renderer.hashCode());
		result = prime * result + 0;
		result = prime * result + 0;
		result = prime * result + ((templates == null) ? 0 : templates.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((typeIdField == null) ? 0 : typeIdField.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	/**
	 * Requires an exact class match, then compares field by field. Doubles compare by bit pattern,
	 * so NaN equals NaN while 0.0 and -0.0 differ. featureTypes and fieldMap compare as maps, so
	 * entry order does not matter.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		LayerInfo other = (LayerInfo) obj;
		if (capabilities == null) {
			if (other.capabilities != null) return false;
		} else if (!capabilities.equals(other.capabilities)) return false;
		if (defaultVisible != other.defaultVisible) return false;
		if (definitionExpression == null) {
			if (other.definitionExpression != null) return false;
		} else if (!definitionExpression.equals(other.definitionExpression))
			return false;
		if (displayField == null) {
			if (other.displayField != null) return false;
		} else if (!displayField.equals(other.displayField)) return false;
		if (drawingInfo == null) {
			if (other.drawingInfo != null) return false;
		} else if (!drawingInfo.equals(other.drawingInfo)) return false;
		if (extent == null) {
			if (other.extent != null) return false;
		} else if (!extent.equals(other.extent)) return false;
		if (featureTypes == null) {
			if (other.featureTypes != null) return false;
		} else if (!featureTypes.equals(other.featureTypes)) return false;
		if (fieldMap == null) {
			if (other.fieldMap != null) return false;
		} else if (!fieldMap.equals(other.fieldMap)) return false;
		if (geometryType == null) {
			if (other.geometryType != null) return false;
		} else if (!geometryType.equals(other.geometryType)) return false;
		if (globalIdField == null) {
			if (other.globalIdField != null) return false;
		} else if (!globalIdField.equals(other.globalIdField)) return false;
		if (hasAttachments != other.hasAttachments) return false;
		if (layerId != other.layerId) return false;
		if (Double.doubleToLongBits(maxScale) != Double
				.doubleToLongBits(other.maxScale)) return false;
		if (Double.doubleToLongBits(minScale) != Double
				.doubleToLongBits(other.minScale)) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		if (objectIdField == null) {
			if (other.objectIdField != null) return false;
		} else if (!objectIdField.equals(other.objectIdField)) return false;
		if (parentLayerId != other.parentLayerId) return false;
		if (renderer == null) {
			if (other.renderer != null) return false;
		} else if (!renderer.equals(other.renderer)) return false;
		if (templates == null) {
			if (other.templates != null) return false;
		} else if (!templates.equals(other.templates)) return false;
		if (type == null) {
			if (other.type != null) return false;
		} else if (!type.equals(other.type)) return false;
		if (typeIdField == null) {
			if (other.typeIdField != null) return false;
		} else if (!typeIdField.equals(other.typeIdField)) return false;
		if (url == null) {
			if (other.url != null) return false;
		} else if (!url.equals(other.url)) return false;
		return true;
	}

	private void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	private void setRenderer(Renderer<?> renderer) {
		this.renderer = renderer;
	}

	public final void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public final void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}
}
