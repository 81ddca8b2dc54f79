/*
 * Describes the tiling of a cached map service: tile size, dpi, origin, spatial reference and
 * levels. fromJson starts from 256 by 256 pixels at 96 dpi and overwrites only the fields the JSON
 * gives; origin and spatialReference stay null and the level list empty when absent.
 */
package com.esri.core.internal.metadata;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The tile scheme of a cached map service.
 */
public final class TileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public Point origin;

	public List<LevelOfDetail> levelsOfDetail = new ArrayList<LevelOfDetail>();

	public int dpi = 96;

	public int tileWidth = 256;

	public int tileHeight = 256;

	public SpatialReference spatialReference;

	/**
	 * Reads <code>{rows, cols, dpi, origin, spatialReference, lods[]}</code>; the parser stands on
	 * its opening brace. Returns null for any other value.
	 */
	public static TileInfo fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			parser.skipChildren();
			return null;
		}
		TileInfo info = new TileInfo();
		// NaN marks a coordinate not yet read; origin is built only when both x and y arrive, so
		// {"x":10} alone leaves origin null.
		double x = Double.NaN, y = Double.NaN;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("rows".equals(name)) {
				info.tileHeight = parser.getIntValue();
			} else if ("cols".equals(name)) {
				info.tileWidth = parser.getIntValue();
			} else if ("dpi".equals(name)) {
				info.dpi = parser.getIntValue();
			} else if ("spatialReference".equals(name)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("origin".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
				// Reads x and y inline rather than through a Point parser; any other origin field
				// is skipped.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String coord = parser.getCurrentName();
					parser.nextToken();
					if ("x".equals(coord))
						x = parser.getDoubleValue();
					else if ("y".equals(coord))
						y = parser.getDoubleValue();
					else
						parser.skipChildren();
				}
			} else if ("lods".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Each element must be an object, since LevelOfDetail.fromJson does not check
					// its start token and reads until a closing brace.
					info.levelsOfDetail.add(LevelOfDetail.fromJson(parser));
				}
			} else {
				parser.skipChildren();
			}
		}
		if (!Double.isNaN(x) && !Double.isNaN(y))
			info.origin = new Point(x, y);
		return info;
	}
}
