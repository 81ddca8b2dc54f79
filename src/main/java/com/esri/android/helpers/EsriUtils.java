package com.esri.android.helpers;

import android.content.Context;
import android.os.Build;

import com.esri.core.map.Field;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.io.File;

import org.codehaus.jackson.JsonNode;

/**
 * Static helpers for building symbols from JSON, aligning renderer field-name case with layer
 * fields, and picking a cache directory.
 */
public final class EsriUtils {

  public static final String LOG_TAG = "ArcGIS";

  /**
   * Create an object implementing Symbol interface from a JsonNode object.
   * 
   * @param node
   *          The JSON object representation of the symbol
   * @return The symbol, or null if the node has no known symbol type.
   */
  public static final Symbol createSymbol(JsonNode node) throws Exception {
    Symbol symbol = null;
    // A null node, a missing "type" or an unrecognised type all return null rather than throwing.
    JsonNode typeNode = node != null ? node.get("type") : null;
    if (typeNode != null) {
      String type = typeNode.getTextValue();
      if ("esriTS".equals(type))
        symbol = new TextSymbol(node);
      else if ("esriSMS".equals(type))
        symbol = new SimpleMarkerSymbol(node);
      else if ("esriSLS".equals(type))
        symbol = new SimpleLineSymbol(node);
      else if ("esriSFS".equals(type))
        symbol = new SimpleFillSymbol(node);
      else if ("esriPMS".equals(type))
        symbol = new PictureMarkerSymbol(node);
    }
    return symbol;
  }

  /**
   * Helper method: Given a renderer and a list of fields, make sure that the
   * fields used in that renderer uses the same case as the created fields.
   */
  public static final void matchRendererFields(Renderer<?> renderer, Field[] fields) {
    // A null renderer or null fields array is a no-op. Renderers other than unique-value and
    // class-breaks are left unchanged.
    if (renderer != null && fields != null) {
      // Check different types of renderers
      if (renderer instanceof UniqueValueRenderer) {
        UniqueValueRenderer uvr = (UniqueValueRenderer) renderer;
        // Iterate over required fields replacing field1, field2, and field3 if
        // they exist in the list of fields
        for (Field field : fields) {
          if (field != null) {
            String fieldName = field.getName();
            // The match ignores case and the field name replaces the renderer's spelling; for
            // example, a renderer field "NAME" becomes "Name". Because of the else-if, one field
            // updates at most one of field1, field2 and field3.
            if (fieldName.equalsIgnoreCase(uvr.getField1()))
              uvr.setField1(fieldName);
            else if (fieldName.equalsIgnoreCase(uvr.getField2()))
              uvr.setField2(fieldName);
            else if (fieldName.equalsIgnoreCase(uvr.getField3()))
              uvr.setField3(fieldName);
          }
        }
      } else if (renderer instanceof ClassBreaksRenderer) {
        ClassBreaksRenderer cbr = (ClassBreaksRenderer) renderer;
        // Iterate over required fields replacing the renderer's field if it
        // exists in the list of fields
        for (Field field : fields) {
          if (field != null) {
            String fieldName = field.getName();
            if (fieldName.equalsIgnoreCase(cbr.getField()))
              cbr.setField(fieldName);
          }
        }
      }
    }
  }

  /**
   * Returns a directory that can be used to store cache files. Before Froyo
   * (2.2) it returns null. Otherwise it returns the external cache directory,
   * creating it if needed, or the application cache directory when the
   * external cache directory is not available.
   * 
   * @param context
   *          The application context.
   * @return The cache directory, or null.
   */
  public static final File getCacheDirectory(Context context) {
    // Context.getExternalCacheDir exists only from API level 8, so it must not be called on older
    // platforms.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
      return null;
    File extCacheDir = context.getExternalCacheDir();
    if (extCacheDir != null) {
      // The result of mkdirs is not checked, so the directory is returned even if it could not be
      // created.
      if (!extCacheDir.exists()) {
        // Try to create the external cache directory.
        extCacheDir.mkdirs();
      }
      return extCacheDir;
    } else {
      // Falls back to internal storage when external storage is unavailable.
      File appCacheDir = context.getCacheDir();
      if (appCacheDir != null) {
        return appCacheDir;
      }
    }
    return null;
  }
}
