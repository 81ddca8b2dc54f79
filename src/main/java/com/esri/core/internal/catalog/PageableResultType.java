package com.esri.core.internal.catalog;

import org.codehaus.jackson.JsonParser;

/**
 * An element of a paged portal search ({@link ResultCursor}): an item, a group or a user.
 */
public interface PageableResultType {

	/**
	 * Reads the element with the parser at the start of its object, leaving the parser at its end.
	 * 
	 * @return false when the filter rejects the element.
	 */
	boolean fromJson(JsonParser parser, Filter filter, Catalog catalog) throws Exception;

	/**
	 * Orders this element against another of the same type: negative, zero or positive.
	 */
	<T extends PageableResultType> int compare(T ele);

}
