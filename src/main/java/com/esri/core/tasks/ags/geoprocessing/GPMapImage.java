/*
 * Holds a map image output parameter read from a service response: its href, pixel size, scale,
 * dpi and the envelope it covers. fromJson fills the fields from the response. When the parameter
 * is sent back, only the href is written, and equality and hashing also go by the href alone.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A map image drawn by the service: where to fetch it, its size and the extent it shows.
 */
public class GPMapImage extends GPParameter {
	private static final long serialVersionUID = 1L;

	private String href;

	private int width;

	private int height;

	private double scale;

	private double dpi;

	private Envelope extent;

	public GPMapImage(String paramName) {
		setParamName(paramName);
		dataType = "GPMapImage";
	}

	public GPMapImage() {
		this("");
	}

	public String getHref() {
		return href;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getScale() {
		return scale;
	}

	public double getDpi() {
		return dpi;
	}

	public Envelope getExtent() {
		return extent;
	}

	@Override
	public String generateValueParams() throws Exception {
		return href;
	}

	/**
	 * Reads <code>{href, width, height, extent, scale, dpi}</code>; the parser stands on its
	 * opening brace.
	 */
	@Override
	public void fromJson(JsonParser jsonParser) throws Exception {
		// Any other starting token is rejected with an exception rather than skipped.
		if (!EsriJsonUtils.atObjectStart(jsonParser))
			throw new EsriServiceException("Unable to parse the Response for this GPMapImage.");
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String name = jsonParser.getCurrentName();
			// Moves from the field name to its value, so each branch below reads the value token.
			jsonParser.nextToken();
			if ("href".equals(name)) {
				href = jsonParser.getText();
			} else if ("width".equals(name)) {
				width = jsonParser.getIntValue();
			} else if ("height".equals(name)) {
				height = jsonParser.getIntValue();
			} else if ("scale".equals(name)) {
				scale = jsonParser.getDoubleValue();
			} else if ("dpi".equals(name)) {
				dpi = jsonParser.getDoubleValue();
			} else if ("extent".equals(name)) {
				// The extent may come back null or as another geometry type; in both cases extent
				// becomes null instead of failing a cast.
				MapGeometry mg = EsriJsonUtils.readMapGeometry(jsonParser);
				Geometry g = mg == null ? null : mg.getGeometry();
				extent = g instanceof Envelope ? (Envelope) g : null;
			} else {
				// Unknown fields are skipped whole, nested objects and arrays included, which
				// keeps the loop aligned on field names.
				jsonParser.skipChildren();
			}
		}
	}

	@Override
	public int hashCode() {
		return 31 + ((href == null) ? 0 : href.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		GPMapImage other = (GPMapImage) obj;
		// Two images with the same href but different sizes or extents are equal.
		return href == null ? other.href == null : href.equals(other.href);
	}
}
