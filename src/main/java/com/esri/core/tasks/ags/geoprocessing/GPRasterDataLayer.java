package com.esri.core.tasks.ags.geoprocessing;

/**
 * A raster layer handed over by its url and its format.
 */
public class GPRasterDataLayer extends GPRasterData {
	private static final long serialVersionUID = 1L;

	public GPRasterDataLayer(String paramName) {
		super(paramName);
		dataType = "GPRasterDataLayer";
	}

	public GPRasterDataLayer() {
		this("");
	}
}
