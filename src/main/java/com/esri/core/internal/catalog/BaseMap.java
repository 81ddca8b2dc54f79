package com.esri.core.internal.catalog;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The base map of a {@link WebMap}: a title and the layers drawn beneath the operational layers.
 */
public class BaseMap {

	String title;
	List<WebMapLayer> baseMapLayers = new ArrayList<WebMapLayer>();

	BaseMap() {
	}

	/**
	 * A base map of the one layer at url.
	 */
	public BaseMap(String title, String url) {
		this.title = title;
		baseMapLayers.add(new WebMapLayer(title, url));
	}

	public String getTitle() {
		return title;
	}

	public List<WebMapLayer> getBaseMapLayers() {
		return baseMapLayers;
	}

	/**
	 * Reads {title, baseMapLayers:[...]} with the parser at the start of the object; other fields
	 * are skipped. Returns null when not at an object.
	 */
	static BaseMap fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		BaseMap baseMap = new BaseMap();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			JsonToken token = parser.nextToken();
			if ("title".equals(name)) {
				baseMap.title = parser.getText();
			} else if ("baseMapLayers".equals(name) && token == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					WebMapLayer layer = WebMapLayer.fromJson(parser);
					if (layer != null)
						baseMap.baseMapLayers.add(layer);
				}
			} else {
				parser.skipChildren();
			}
		}
		return baseMap;
	}

}
