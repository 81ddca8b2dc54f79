package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

import java.io.Serializable;

/**
 * Picks the symbol that draws a value, usually a graphic.
 */
public interface Renderer<V> extends Serializable {

  /**
   * Returns the symbol to be used for the specified value.
   */
  Symbol getSymbol(V value);

  /**
   * Converts the renderer to its JSON representation.
   */
  String toJson() throws Exception;

}
