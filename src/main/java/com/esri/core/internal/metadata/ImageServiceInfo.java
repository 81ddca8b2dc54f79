/*
 * Holds an image service description read from its JSON answer. fromJson stores the given url,
 * then fills the fields one JSON field at a time and skips unknown ones; the getters only return
 * what was read. Fields absent from the JSON keep Java defaults: null, 0 or 0.0.
 */
package com.esri.core.internal.metadata;

import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.ImageServiceParameters;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of an image service, as its <code>?f=json</code> answer gives it.
 */
public final class ImageServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;

	double pixelSizeX;

	double pixelSizeY;

	ImageServiceParameters.PIXEL_TYPE pixelType;

	int bandCount;

	String copyrightText;

	MapGeometry extent;

	String url;

	public final String getName() {
		return name;
	}

	public final double getPixelSizeX() {
		return pixelSizeX;
	}

	public final double getPixelSizeY() {
		return pixelSizeY;
	}

	public final ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	public final int getBandCount() {
		return bandCount;
	}

	public final String getCopyrightText() {
		return copyrightText;
	}

	public final MapGeometry getExtent() {
		return extent;
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * Returns null unless the parser stands on an opening brace.
	 */
	public static ImageServiceInfo fromJson(JsonParser parser, String url) throws Exception {
		// Unlike DrawingInfo.fromJson, a non-object value is not skipped here, so the parser stays
		// on it.
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		ImageServiceInfo info = new ImageServiceInfo();
		info.url = url;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves onto the value; each branch below reads it or skips it, so the loop resumes at
			// the next field name.
			parser.nextToken();
			if ("name".equals(name)) {
				info.name = parser.getText();
			} else if ("pixelSizeX".equals(name)) {
				info.pixelSizeX = parser.getDoubleValue();
			} else if ("pixelSizeY".equals(name)) {
				info.pixelSizeY = parser.getDoubleValue();
			} else if ("pixelType".equals(name)) {
				try {
					// valueOf needs the exact constant name; any other text throws
					// IllegalArgumentException and is stored as UNKNOWN instead of failing the
					// whole read.
					info.pixelType = ImageServiceParameters.PIXEL_TYPE.valueOf(parser.getText());
				} catch (IllegalArgumentException e) {
					info.pixelType = ImageServiceParameters.PIXEL_TYPE.UNKNOWN;
				}
			} else if ("bandCount".equals(name)) {
				info.bandCount = parser.getIntValue();
			} else if ("copyrightText".equals(name)) {
				info.copyrightText = parser.getText();
			} else if ("extent".equals(name)) {
				info.extent = EsriJsonUtils.readMapGeometry(parser);
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}
}
