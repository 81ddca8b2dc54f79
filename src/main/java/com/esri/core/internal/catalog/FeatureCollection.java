/*
 * Implements ItemData with a no-argument constructor and one that takes a URL.
 */
package com.esri.core.internal.catalog;

import java.net.URL;

public class FeatureCollection  implements ItemData {

	public FeatureCollection() {
	}

	public FeatureCollection(URL url) {
	}

	public Item getInfo() {
		return null;
	}

}
