package com.esri.core.tasks.ags.geoprocessing;

/**
 * A table of records; read and written as a feature set whose features may have no geometry.
 */
public class GPRecordSet extends GPFeatureRecordSetLayer {
	private static final long serialVersionUID = 1L;

	public GPRecordSet(String paramName) {
		super(paramName);
		dataType = "GPRecordSet";
	}

	public GPRecordSet() {
		this("");
	}
}
