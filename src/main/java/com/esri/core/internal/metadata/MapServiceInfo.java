/*
 * Holds the description of a map service read from one JSON object, including its layers, tables,
 * tile scheme, spatial reference and extents. fromJson is the only way to build one. It walks the
 * object key by key, hands layers to LayerInfo.fromJson, tables to TableInfo.fromJson and tile
 * data to TileInfo.fromJson, and skips unknown keys. The initial extent is stored split into an
 * envelope and the spatial reference it came with. On each call getInitialExtent projects it into
 * the service's spatial reference, or into the full extent's when the service has none.
 */
package com.esri.core.internal.metadata;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public final class MapServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	String serviceDescription;

	String mapName;

	String description;

	String copyrightText;

	List<LayerInfo> layers;

	List<TableInfo> tables;

	/**
	 * The service's spatial reference, which is the first choice of target for getInitialExtent.
	 */
	SpatialReference spatialReference;

	boolean singleFusedMapCache;

	TileInfo tileInfo;

	/**
	 * Set together with initialSpatialReference from the initialExtent key: the envelope here, and
	 * the spatial reference it was given in below.
	 */
	Envelope initialExtent;

	SpatialReference initialSpatialReference;

	/**
	 * Kept with its spatial reference, which getInitialExtent falls back to as the target.
	 */
	MapGeometry fullExtent;

	String units;

	String supportedImageFormatTypes;
	/**
	 * Taken from the fromJson argument, not from the JSON.
	 */
	String serviceUrl;

	String capabilities;

	/**
	 * Private, so fromJson is the only code that creates instances, always with the url it was
	 * given.
	 */
	private MapServiceInfo(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	private String getServiceDescription() {
		return serviceDescription;
	}

	public final String getMapName() {
		return mapName;
	}

	private String getDescription() {
		return description;
	}

	private String getCopyrightText() {
		return copyrightText;
	}

	/**
	 * Null when the JSON had no layers array; otherwise a new array on each call, in JSON order.
	 */
	public final LayerInfo[] getLayers() {
		if (layers == null)
			return null;

		return layers.toArray(new LayerInfo[0]);
	}

	private TableInfo[] getTables() {
		if (tables == null)
			return null;

		return tables.toArray(new TableInfo[0]);
	}

	public final SpatialReference getSpatialReference() {
		return spatialReference;
	}

	private boolean isSingleFusedMapCache() {
		return singleFusedMapCache;
	}

	public final TileInfo getTileInfo() {
		return tileInfo;
	}

	/**
	 * Returns the stored envelope itself when it is null or empty, when its own spatial reference
	 * is missing, or when it already matches the target. Otherwise it returns the result of
	 * GeometryEngine.project. For example, if the service uses one spatial reference and the
	 * initial extent came in another, the envelope is projected into the service's. If the service
	 * has none, the full extent's spatial reference becomes the target.
	 */
	public final Envelope getInitialExtent() {
		Envelope e = initialExtent;
		if (e != null && !e.isEmpty()) {
			SpatialReference sr = spatialReference;
			if (sr != null) {
				SpatialReference esr = initialSpatialReference;
				if (esr != null && !EsriJsonUtils.isSameSpatialReference(sr, esr)) {
					e = (Envelope) GeometryEngine.project(initialExtent, esr,
							sr);
				}
			} else if (fullExtent != null) {
				SpatialReference sr2 = fullExtent.getSpatialReference();
				if (sr2 != null
						&& initialSpatialReference != null
						&& !EsriJsonUtils.isSameSpatialReference(sr2,
								initialSpatialReference)) {
					e = (Envelope) GeometryEngine.project(initialExtent,
							initialSpatialReference, sr2);
				}
			}
		}
		return e;
	}

	/**
	 * Returns the geometry without its spatial reference. The cast expects the fullExtent JSON to
	 * have held an envelope; any other geometry throws ClassCastException.
	 */
	public final Envelope getFullExtent() {
		if (fullExtent == null)
			return null;

		return (Envelope) fullExtent.getGeometry();
	}

	/**
	 * Returns the spatial reference the initial extent was given in, or the service's when that is
	 * absent.
	 */
	private SpatialReference getExtentSpatialReference() {
		if (initialSpatialReference == null)
			return spatialReference;

		return initialSpatialReference;
	}

	private void setInitialSpatialReference(
			SpatialReference extentWithoutSpatialReference) {
		this.initialSpatialReference = extentWithoutSpatialReference;
	}

	private String getUnits() {
		return units;
	}

	public final String getServiceUrl() {
		return serviceUrl;
	}

	public final String getName() {
		return mapName;
	}

	/**
	 * The url the service info was read from.
	 */
	public final String getUrl() {
		return serviceUrl;
	}

	private void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	private String getSupportedImageFormatTypes() {
		return supportedImageFormatTypes;
	}

	/**
	 * Returns null without moving the parser unless it is on START_OBJECT. Otherwise it consumes
	 * up to the matching END_OBJECT. serviceUrl is stored exactly as passed.
	 */
	public static MapServiceInfo fromJson(JsonParser parser, String serviceUrl)
			throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;

		MapServiceInfo info = new MapServiceInfo(serviceUrl);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String tmpName = parser.getCurrentName();
			// Moves from the key to its value, so each branch reads the value in place.
			parser.nextToken();

			if ("serviceDescription".equals(tmpName)) {
				info.serviceDescription = parser.getText();
			} else if ("mapName".equals(tmpName)) {
				info.mapName = parser.getText();
			} else if ("description".equals(tmpName)) {
				info.description = parser.getText();
			} else if ("copyrightText".equals(tmpName)) {
				info.copyrightText = parser.getText();
			} else if ("spatialReference".equals(tmpName)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("singleFusedMapCache".equals(tmpName)) {
				info.singleFusedMapCache = parser.getBooleanValue();
			} else if ("units".equals(tmpName)) {
				info.units = parser.getText();
			} else if ("supportedImageFormatTypes".equals(tmpName)) {
				info.supportedImageFormatTypes = parser.getText();
			} else if ("fullExtent".equals(tmpName)) {
				info.fullExtent = EsriJsonUtils.readMapGeometry(parser);
			} else if ("initialExtent".equals(tmpName)) {
				// A null result leaves both initialExtent and initialSpatialReference untouched,
				// so they stay a matching pair. The cast expects an envelope.
				MapGeometry mg = EsriJsonUtils.readMapGeometry(parser);
				if (mg != null) {
					info.initialExtent = (Envelope) mg.getGeometry();
					info.initialSpatialReference = mg.getSpatialReference();
				}
			} else if ("layers".equals(tmpName)) {
				// Each element reader starts on the element's START_OBJECT and ends on its
				// END_OBJECT, so the nextToken in the loop condition lands on the next element or
				// END_ARRAY. A value that is not an array leaves layers null.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.layers = new ArrayList<>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						info.layers.add(LayerInfo.fromJson(parser));
					}
				}
			} else if ("tables".equals(tmpName)) {
				// Same pattern as layers: tables is created only for an array value.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
					info.tables = new ArrayList<>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						info.tables.add(TableInfo.fromJson(parser));
					}
				}
			} else if ("tileInfo".equals(tmpName)) {
				info.tileInfo = TileInfo.fromJson(parser);
			} else if ("capabilities".equals(tmpName)) {
				info.capabilities = parser.getText();
			} else {
				// Skips a nested object or array whole; a scalar needs no skipping.
				parser.skipChildren();
			}
		}

		return info;
	}

	/**
	 * Leaves out serviceUrl, capabilities and initialSpatialReference.
	 */
	@Override
	public final String toString() {
		return "MapServer [serviceDescription=" + serviceDescription
				+ ", mapName=" + mapName + ", description=" + description
				+ ", copyrightText=" + copyrightText + ", layers="
				+ Arrays.toString(getLayers()) + ", tables="
				+ Arrays.toString(tables == null ? null : tables.toArray(new TableInfo[0]))
				+ ", spatialReference=" + spatialReference
				+ ", singleFusedMapCache=" + singleFusedMapCache
				+ ", tileInfo=" + tileInfo + ", initialExtent="
				+ initialExtent + ", fullExtent=" + fullExtent + ", units="
				+ units + ", supportedImageFormatTypes="
				+ supportedImageFormatTypes + "]";
	}

	/**
	 * Covers the same fields as equals. capabilities and initialSpatialReference are in neither,
	 * so two infos that differ only there are equal.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((copyrightText == null) ? 0 : copyrightText.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((fullExtent == null) ? 0 : fullExtent.hashCode());
		result = prime * result + ((initialExtent == null) ? 0 : initialExtent.hashCode());
		result = prime * result + ((layers == null) ? 0 : layers.hashCode());
		result = prime * result + ((mapName == null) ? 0 : mapName.hashCode());
		result = prime * result
				+ ((serviceDescription == null) ? 0 : serviceDescription.hashCode());
		result = prime * result + (singleFusedMapCache ? 1231 : 1237);
		result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime * result
				+ ((supportedImageFormatTypes == null) ? 0 : supportedImageFormatTypes.hashCode());
		result = prime * result + ((tables == null) ? 0 : tables.hashCode());
		result = prime * result + ((tileInfo == null) ? 0 : tileInfo.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((serviceUrl == null) ? 0 : serviceUrl.hashCode());
		return result;
	}

	/**
	 * The layer and table lists compare element by element, in order, through LayerInfo.equals and
	 * TableInfo.equals.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MapServiceInfo other = (MapServiceInfo) obj;
		if (copyrightText == null) {
			if (other.copyrightText != null) return false;
		} else if (!copyrightText.equals(other.copyrightText)) return false;
		if (description == null) {
			if (other.description != null) return false;
		} else if (!description.equals(other.description)) return false;
		if (fullExtent == null) {
			if (other.fullExtent != null) return false;
		} else if (!fullExtent.equals(other.fullExtent)) return false;
		if (initialExtent == null) {
			if (other.initialExtent != null) return false;
		} else if (!initialExtent.equals(other.initialExtent)) return false;
		if (layers == null) {
			if (other.layers != null) return false;
		} else if (!layers.equals(other.layers)) return false;
		if (mapName == null) {
			if (other.mapName != null) return false;
		} else if (!mapName.equals(other.mapName)) return false;
		if (serviceDescription == null) {
			if (other.serviceDescription != null) return false;
		} else if (!serviceDescription.equals(other.serviceDescription)) return false;
		if (singleFusedMapCache != other.singleFusedMapCache) return false;
		if (spatialReference == null) {
			if (other.spatialReference != null) return false;
		} else if (!spatialReference.equals(other.spatialReference)) return false;
		if (supportedImageFormatTypes == null) {
			if (other.supportedImageFormatTypes != null) return false;
		} else if (!supportedImageFormatTypes
				.equals(other.supportedImageFormatTypes)) return false;
		if (tables == null) {
			if (other.tables != null) return false;
		} else if (!tables.equals(other.tables)) return false;
		if (tileInfo == null) {
			if (other.tileInfo != null) return false;
		} else if (!tileInfo.equals(other.tileInfo)) return false;
		if (units == null) {
			if (other.units != null) return false;
		} else if (!units.equals(other.units)) return false;
		if (serviceUrl == null) {
			if (other.serviceUrl != null) return false;
		} else if (!serviceUrl.equals(other.serviceUrl)) return false;
		return true;
	}

	public final String getCapabilities() {
		return capabilities;
	}
}
