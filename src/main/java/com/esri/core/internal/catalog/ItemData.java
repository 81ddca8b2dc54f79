package com.esri.core.internal.catalog;

/**
 * The data of an item, such as a {@link WebMap}.
 */
public interface ItemData {

	/**
	 * @return The item that holds this data.
	 */
	Item getInfo();

}
