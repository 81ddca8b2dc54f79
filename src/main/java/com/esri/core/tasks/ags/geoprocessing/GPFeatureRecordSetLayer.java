/*
 * Holds a set of features (graphics), their geometry type and spatial reference, an optional map
 * image and an exceededTransferLimit flag as one geoprocessing parameter. generateValueParams
 * writes the type, the spatial reference wkid and the features into one JSON object for a request.
 * fromJson fills the same fields, plus the map image and the flag, from a response object.
 * generateRequestParams adds the flag to the inherited request map. Equality and hashing cover all
 * five fields.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.Graphic;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * NON_NULL inclusion makes Jackson bean serialization omit null properties. generateValueParams
 * builds its JSON by hand and checks for nulls itself.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GPFeatureRecordSetLayer extends GPParameter {

	/**
	 * Stays null until setGraphics, addGraphic or fromJson supplies a list. While null, no
	 * "features" member is written.
	 */
	private ArrayList<Graphic> m_graphics;
	private Geometry.Type m_geometryType;
	private GPMapImage mapImage;
	private SpatialReference m_spatialReference;
	/**
	 * Starts as false, and only fromJson changes it.
	 */
	private boolean exceededTransferLimit;
	
	private static final String exceededTransferLimitKey = "exceededTransferLimit";
	
	public GPMapImage getMapImage() {
		return mapImage;
	}

	public void setMapImage(GPMapImage mapImage) {
		this.mapImage = mapImage;
	}

	public ArrayList<Graphic> getGraphics() {
		return m_graphics;
	}

	public void setGraphics(ArrayList<Graphic> graphics) {
		this.m_graphics = graphics;
	}

	public Geometry.Type getGeometryType() {
		return m_geometryType;
	}

	public SpatialReference getSpatialReference() {
		return m_spatialReference;
	}

	public void setGeometryType(Geometry.Type geometryType) {
		m_geometryType = geometryType;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		m_spatialReference = spatialReference;
	}

	/**
	 * The list is created on the first call, so graphics can be added one at a time without
	 * calling setGraphics. When a list was given to setGraphics, that same list is appended to.
	 */
	public void addGraphic(Graphic g) {
		if (m_graphics == null) {
			m_graphics = new ArrayList<Graphic>();
		}
		
		m_graphics.add(g);
	}

	public GPFeatureRecordSetLayer(String paramName) {
		setParamName(paramName);
		dataType = "GPFeatureRecordSetLayer";
	}

	public GPFeatureRecordSetLayer() {
		this("");
	}
	
	@Override
	public Map<String,String> generateRequestParams(){
		HashMap<String,String> reqParams  = (HashMap<String,String>)super.generateRequestParams();
		// The flag is stored as "true" or "false" under the key exceededTransferLimit, next to
		// whatever entries the superclass put in the map.
		reqParams.put(exceededTransferLimitKey, String.valueOf(exceededTransferLimit));
		return reqParams;
	}

	@Override
	public String generateValueParams() throws Exception {
		StringWriter writer = new StringWriter();
		JsonFactory jsonFactory = new MappingJsonFactory();
		JsonGenerator jsonGen = jsonFactory.createJsonGenerator(writer);
		jsonGen.writeStartObject();
		jsonGen.writeFieldName("geometryType");
		// geometryType is always written, even when no type has been set; its text comes from
		// EsriJsonUtils.toGeometryTypeName.
		jsonGen.writeObject(EsriJsonUtils.toGeometryTypeName(m_geometryType));
		if (m_spatialReference != null) {
			jsonGen.writeFieldName("spatialReference");
			jsonGen.writeStartObject();
			// Only the wkid of the spatial reference is written, as {"wkid": n}.
			jsonGen.writeFieldName("wkid");
			jsonGen.writeNumber(m_spatialReference.getID());
			jsonGen.writeEndObject();
		}
		if (m_graphics != null) {
			jsonGen.writeFieldName("features");
			jsonGen.writeStartArray();
			for (Graphic g : m_graphics) {
				// Each graphic is turned into a JSON string with the layer's spatial reference and
				// inserted raw, so the generator does not parse or check that text.
				jsonGen.writeRawValue(EsriJsonUtils.graphicToJson(g, m_spatialReference));
			}
			jsonGen.writeEndArray();
		}
		jsonGen.writeEndObject();
		// Closing the generator flushes its buffered output into the StringWriter. Reading the
		// buffer before this could yield incomplete JSON.
		jsonGen.close();
		return writer.getBuffer().toString();
	}

	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		if (!EsriJsonUtils.atObjectStart(jsonParser))
			throw new EsriServiceException("Unable to parse the Response for this GPRecordSet.");
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("features".equals(name)) {
				// A new list replaces any graphics held before, so parsing never appends to
				// earlier content. An empty array gives an empty list, not null.
				m_graphics = new ArrayList<Graphic>();
				// Each nextToken lands on the start of one feature or on the closing bracket. For
				// this to work, readGraphic must leave the parser on the last token of the feature
				// it reads.
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					m_graphics.add(EsriJsonUtils.readGraphic(jsonParser));
				}
			} else if ("spatialReference".equals(name)) {
				m_spatialReference = SpatialReference.fromJson(jsonParser);
			} else if ("geometryType".equals(name)) {
				m_geometryType = EsriJsonUtils.parseGeometryType(jsonParser.getText());
			} else if ("mapImage".equals(name)) {
				mapImage = new GPMapImage();
				mapImage.fromJson(jsonParser);
			} else if (exceededTransferLimitKey.equals(name)){
					// Both a JSON boolean and a string are accepted. A string goes through
					// Boolean.parseBoolean, so "TRUE" gives true, while "yes" or any other text
					// gives false.
					if (jsonParser.getCurrentToken() == JsonToken.VALUE_TRUE || jsonParser.getCurrentToken() == JsonToken.VALUE_FALSE) {
						exceededTransferLimit = jsonParser.getBooleanValue();
					} else {
						exceededTransferLimit = Boolean.parseBoolean(jsonParser.getText());
					}
			} else {
				jsonParser.skipChildren();
			}
		}
	}

	private static final long serialVersionUID = 1L;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields are mixed in a fixed order with multiplier 31; the flag uses the Boolean.hashCode
		// constants.
		result = prime * result + (exceededTransferLimit ? 1231 : 1237);
		result = prime * result + ((m_graphics == null) ? 0 : m_graphics.hashCode());
		result = prime * result + ((m_geometryType == null) ? 0 : m_geometryType.hashCode());
		result = prime * result + ((mapImage == null) ? 0 : mapImage.hashCode());
		result = prime * result + ((m_spatialReference == null) ? 0 : m_spatialReference.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GPFeatureRecordSetLayer other = (GPFeatureRecordSetLayer) obj;
		if (exceededTransferLimit != other.exceededTransferLimit) {
			return false;
		}
		if (m_graphics == null) {
			if (other.m_graphics != null) {
				return false;
			}
		} else if (!m_graphics.equals(other.m_graphics)) {
			return false;
		}
		if (m_geometryType == null) {
			if (other.m_geometryType != null) {
				return false;
			}
		} else if (!m_geometryType.equals(other.m_geometryType)) {
			return false;
		}
		if (mapImage == null) {
			if (other.mapImage != null) {
				return false;
			}
		} else if (!mapImage.equals(other.mapImage)) {
			return false;
		}
		if (m_spatialReference == null) {
			if (other.m_spatialReference != null) {
				return false;
			}
		} else if (!m_spatialReference.equals(other.m_spatialReference)) {
			return false;
		}
		return true;
	}

}
