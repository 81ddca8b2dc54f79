/*
 * Reads one Bing Maps imagery metadata result from a JSON object and holds its values for later
 * reads through the getters. fromJson must be called with the parser on the object's opening
 * token, or it throws. It then takes the object's field name and value pairs one at a time, keeps
 * the known fields and passes over any others. toString lists every stored value for logging.
 */
package com.esri.android.map.bing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.bing.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A model for Bing Maps metadata imagery resource
 * 
 */
public class BingMapsResult implements Result, Serializable {
	private static final long serialVersionUID = 1L;

	private String imageUrl;
	/**
	 * Starts empty rather than null, and fromJson replaces it only with a non-null array, so
	 * callers can read its length without a null check.
	 */
	private String[] imageUrlSubdomains = new String[0];
	private int imageWidth;
	private int imageHeight;
	private String vintageEnd;
	private String vintageStart;
	private int zoomMin;
	private int zoomMax;

	public String getImageUrl() {
		return imageUrl;
	}

	public String[] getImageUrlSubdomains() {
		return imageUrlSubdomains;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public String getVintageEnd() {
		return vintageEnd;
	}

	public String getVintageStart() {
		return vintageStart;
	}

	public int getZoomMin() {
		return zoomMin;
	}

	public int getZoomMax() {
		return zoomMax;
	}

	public void fromJson(JsonParser parser, int spatialReference) throws Exception {
        if (!EsriJsonUtils.atObjectStart(parser)) {
            throw new EsriServiceException("This response cannot be parsed.");
        }

        // Each pass reads a field name, then advances once so the parser sits on that field's
        // value; the loop stops at the closing brace of this object.
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String text = parser.getCurrentName();
            parser.nextToken();
            if ("imageUrl".equals(text)) {
                imageUrl = parser.getText();
            } else if ("imageUrlSubdomains".equals(text)) {
            	List<String> imageUrlSubdomainList = new ArrayList<String>();
                // The value is taken to be an array: each element's text is collected in order
                // until the closing bracket.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                	imageUrlSubdomainList.add(parser.getText());
                }
                imageUrlSubdomains = imageUrlSubdomainList.toArray(new String[0]);
            } else if ("imageWidth".equals(text)) {
            	imageWidth = parser.getIntValue();
            } else if ("imageHeight".equals(text)) {
            	imageHeight = parser.getIntValue();
            } else if ("vintageStart".equals(text)) {
                vintageStart = parser.getText();
            } else if ("vintageEnd".equals(text)) {
        		vintageEnd = parser.getText();
            } else if ("zoomMin".equals(text)) {
        		zoomMin = parser.getIntValue();
            } else if ("zoomMax".equals(text)) {
        		zoomMax = parser.getIntValue();
            } else {
                // For an unknown field holding an object or array, this moves past its closing
                // token; on a plain value it does nothing, so the next pass reaches the following
                // field name.
                parser.skipChildren();
            }
        }
	}

	@Override
	public String toString() {
		return "BingMapsResult [imageUrl=" + imageUrl + ", imageUrlSubdomains="
				+ Arrays.toString(imageUrlSubdomains) + ", imageWidth="
				+ imageWidth + ", imageHeight=" + imageHeight
				+ ", vintageEnd=" + vintageEnd + ", vintageStart=" + vintageStart
				+ ", zoomMin=" + zoomMin + ", zoomMax=" + zoomMax + "]";
	}
}
