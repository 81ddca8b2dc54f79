package com.esri.core.internal.metadata;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One level of a tile scheme: its number, scale and resolution.
 */
public final class LevelOfDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	int level;

	double resolution;

	double scale;

	public final int getLevel() {
		return level;
	}

	public final double getResolution() {
		return resolution;
	}

	public final double getScale() {
		return scale;
	}

	/**
	 * Reads <code>{level, resolution, scale}</code>; the parser stands on its opening brace.
	 */
	public static LevelOfDetail fromJson(JsonParser parser) throws Exception {
		LevelOfDetail lod = new LevelOfDetail();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("level".equals(name)) {
				lod.level = parser.getIntValue();
			} else if ("resolution".equals(name)) {
				lod.resolution = parser.getDoubleValue();
			} else if ("scale".equals(name)) {
				lod.scale = parser.getDoubleValue();
			} else {
				parser.skipChildren();
			}
		}
		return lod;
	}
}
