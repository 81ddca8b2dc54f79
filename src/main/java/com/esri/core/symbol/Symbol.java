package com.esri.core.symbol;

import java.io.Serializable;

/**
 * A symbol that draws a graphic. Each symbol writes itself as JSON and copies itself.
 */
public interface Symbol extends Serializable {

	/**
	 * Converts the symbol to its JSON representation.
	 */
	String toJson() throws Exception;

	/**
	 * Copies the symbol (deep copy).
	 */
	Symbol copy() throws Exception;

}
