package com.esri.core.tasks;

/**
 * How a query geometry relates to the features it selects; sent as <code>spatialRel</code>.
 */
public enum SpatialRelationship {
	INTERSECTS("esriSpatialRelIntersects"),
	CONTAINS("esriSpatialRelContains"),
	CROSSES("esriSpatialRelCrosses"),
	ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),
	INDEX_INTERSECTS("esriSpatialRelIndexIntersects"),
	OVERLAPS("esriSpatialRelOverlaps"),
	TOUCHES("esriSpatialRelTouches"),
	WITHIN("esriSpatialRelWithin");

	private final String value;

	private SpatialRelationship(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
