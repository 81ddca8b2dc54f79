/*
 * Stand-in for the native rendering library (GLMapCore): the natives of
 * com.esri.android.map.ags.ArcGISFeatureLayer, run by Robolectric in place of the library.
 */
package nativestub;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Selection by graphic id, the selection symbol, and queries of the graphics the layer holds. */
@Implements(className = "com.esri.android.map.ags.ArcGISFeatureLayer", isInAndroidSdk = false)
public class ShadowArcGISFeatureLayer extends ShadowGraphicsLayer {

  @Implementation
  protected int[] nativeGetSelectionIDs(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return null;
    }
    synchronized (s) {
      s.selection.retainAll(s.graphics.keySet());
      return s.selection.stream().mapToInt(Integer::intValue).toArray();
    }
  }

  @Implementation
  protected boolean nativeSetSelectionIDs(long handle, int[] ids, boolean raiseCallback) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null || ids == null) {
      return false;
    }
    synchronized (s) {
      s.selection.clear();
      for (int id : ids) {
        if (s.graphics.containsKey(id)) {
          s.selection.add(id);
        }
      }
    }
    changed(s);
    return true;
  }

  @Implementation
  protected boolean nativeRemoveAllSelection(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return false;
    }
    synchronized (s) {
      s.selection.clear();
    }
    changed(s);
    return true;
  }

  @Implementation
  protected boolean nativeUnselectGraphic(long handle, int id) {
    Natives.LayerState s = Natives.layer(handle);
    boolean removed;
    if (s == null) {
      return false;
    }
    synchronized (s) {
      removed = s.selection.remove(id);
    }
    changed(s);
    return removed;
  }

  @Implementation
  protected void nativeSetSelectionSymbol(long handle, String symbolJson) {
    Natives.LayerState s = Natives.layer(handle);
    if (s != null) {
      s.selectionSymbol = symbolJson;
      changed(s);
    }
  }

  @Implementation
  protected String nativeGetSelectionSymbol(long handle) {
    Natives.LayerState s = Natives.layer(handle);
    return s == null ? null : s.selectionSymbol;
  }

  @Implementation
  protected int nativeAddSelectedGraphic(long handle, byte[] geometry, String attributesJson) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return -1;
    }
    int id = add(s, null, geometry, null, attributesJson);
    synchronized (s) {
      s.selection.add(id);
    }
    changed(s);
    return id;
  }

  @Implementation
  protected int[] nativeQueryOIDs(long handle, int[] uids, byte[] geometry, String oidField) {
    return query(handle, uids, geometry, oidField, true);
  }

  @Implementation
  protected int[] nativeQueryFeaturesGID(long handle, int[] uids, byte[] geometry, String oidField) {
    return query(handle, uids, geometry, oidField, false);
  }

  /**
   * The graphics whose object id (attribute oidField) is among oids, when given, and whose shape
   * meets the given one, when given: their object ids or their graphic ids.
   */
  private static int[] query(long handle, int[] oids, byte[] geometry, String oidField, boolean returnOids) {
    Natives.LayerState s = Natives.layer(handle);
    if (s == null) {
      return null;
    }
    Geometry filter = geometry == null ? null : Shapes.jts(geometry);
    List<Integer> out = new ArrayList<>();
    for (Natives.GraphicState g : s.graphicList()) {
      Integer oid = null;
      try {
        String v = Draw.attributes(g.attributes).get(oidField);
        oid = v == null ? null : (int) Double.parseDouble(v);
      } catch (NumberFormatException e) {
        // no object id
      }
      final Integer key = oid;
      if (oids != null && (key == null || java.util.Arrays.stream(oids).noneMatch(o -> o == key))) {
        continue;
      }
      if (filter != null) {
        Shapes.Shape shape = g.shape();
        if (shape == null || !Shapes.toJts(shape).intersects(filter)) {
          continue;
        }
      }
      if (returnOids && oid == null) {
        continue;
      }
      out.add(returnOids ? oid : g.id);
    }
    return out.stream().mapToInt(Integer::intValue).toArray();
  }
}
