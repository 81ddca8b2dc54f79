package com.esri.core.internal.catalog;

/**
 * Keeps only the search results of one item type.
 */
public class Filter {

	Item.ItemType itemType;

	public Filter(Item.ItemType itemType) {
		this.itemType = itemType;
	}

}
