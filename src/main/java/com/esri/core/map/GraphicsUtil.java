/*
 * Two static helpers for graphics read from a feature set. One returns a graphic's spatial
 * reference. The other fills empty text symbols with a graphic's "text" attribute.
 */
package com.esri.core.map;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.TextSymbol;

public class GraphicsUtil {
  public static final SpatialReference getSpatialReference(Graphic g) {
    if (g == null) {
      return null;
    }
    return g.spatialReference;
  }
  
  /**
   * Update all TextSymbol objects without text in a FeatureSet with the
   * 'text' attribute value, if specified.
   * 
   * @param fset
   *          feature set
   *          
   */
  public static final void updateTextSymbolsText(FeatureSet fset) {
    if (fset == null) {
      return;
    }

    Graphic[] gs = fset.getGraphics();
    if(gs == null) {
      return;
    }
    // getSymbol returns a fresh copy on each call, so the instanceof test and the cast below each
    // work on a separate copy.
    for (Graphic g : gs) {
      if (g == null || g.getSymbol() == null
          || !(g.getSymbol() instanceof TextSymbol)) {
        continue;
      }

      TextSymbol ts = (TextSymbol)g.getSymbol();
      if (ts.getText() == null || ts.getText().trim().length() <= 0) {
        String[] attrKeys = g.getAttributeNames();
        if (attrKeys == null) {
          continue;
        }
        for (String k : attrKeys) {
          // The key is matched case-insensitively. The loop stops at the first "text" key even
          // when its value is null.
          if (k == null
              || !k.equalsIgnoreCase("text")) {
            continue;
          }
          Object value = g.getAttributeValue(k);
          if (value != null) {
            ts.setText(value.toString());
            // The edited symbol is only a copy, so it must be written back for the change to stay.
            g.setSymbol(ts);
          }
          break;
        }
        
      }
    }
  }
}
