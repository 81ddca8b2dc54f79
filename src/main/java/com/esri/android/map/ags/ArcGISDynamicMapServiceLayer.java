/*
 * Shows a dynamic map service as a layer whose images are exported on each request, with a tree of
 * sublayer descriptions that decides which sublayers are hidden. Each public constructor sorts the
 * layer ids, registers credentials for the URL and submits initLayer to a secondary executor, so
 * the layer loads in the background. initLayer fetches the service metadata and fills the name,
 * capabilities, extents and the layer tree through buildLayerInfos, then calls DynamicLayer's
 * initLayer. Failures are reported as status changes. getImage later reads the top-level layers
 * and the layer definitions to build each export request.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.attachment.ExportMapParams;
import com.esri.core.internal.executor.attachment.ExportMapTask;
import com.esri.core.internal.executor.attachment.MapServiceInfoTask;
import com.esri.core.internal.metadata.MapServiceInfo;
import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ArcGISDynamicMapServiceLayer extends DynamicLayer {

  private String name = null;

  private String capabilities = null;

  /**
   * Kept sorted by the constructors because createLayerInfo looks ids up with a binary search;
   * null means each sublayer uses its default visibility.
   */
  int[] layerIds;

  /**
   * Top-level sublayers only; nested ones are reached through their parents.
   */
  private ArcGISLayerInfo[] layers = null;

  /**
   * Every sublayer in service order, nested ones included.
   */
  private ArcGISLayerInfo[] allLayers = null;

  /**
   * Null until setLayerDefinitions is called; passed unchanged to each export request.
   */
  Map<Integer, String> layerDefinitions = null;

  public ArcGISDynamicMapServiceLayer(String url) {
    this(url, (int[]) null, (Envelope) null);
  }

  /**
   * Constructs a dynamic map service layer for given array of layer-ids
   * 
   * @param url
   * @param layerIds
   */
  public ArcGISDynamicMapServiceLayer(String url, int[] layerIds) {
    this(url, layerIds, (Envelope) null);
  }

  /**
   * Constructs a dynamic map service layer with credentials
   * 
   * @param url
   * @param layerIds
   * @param credentials
   */
  public ArcGISDynamicMapServiceLayer(String url, int[] layerIds,
      UserCredentials credentials) {
    super(url);
    // Arrays.sort works in place, so the caller's array is reordered too.
    if (layerIds != null)
      Arrays.sort(layerIds);
    this.layerIds = layerIds;
    AuthBase.registerCredentials(url, credentials);
    try {
      // If the executor rejects the task, initLayer never runs and no status change is reported.
      ThreadPoolManager.secondaryExecutor.submit(new Runnable() {

        public void run() {
          initLayer();
        }
      });
    } catch (RejectedExecutionException e) {
    }
  }

  /**
   * 
   * @param url
   * @param layerIds
   * @param initialExtent
   * @param cachingCode
   * @deprecated
   */
  @Deprecated
  public ArcGISDynamicMapServiceLayer(String url, int[] layerIds,
      Envelope initialExtent, byte cachingCode) {
    this(url, layerIds, initialExtent);
  }

  /**
   * 
   * @param url
   * @param layerIds
   * @param initialExtent
   */
  @SuppressWarnings("deprecation")
  private ArcGISDynamicMapServiceLayer(String url, int[] layerIds,
      Envelope initialExtent) {
    super(url);
    if (layerIds != null)
      Arrays.sort(layerIds);
    this.layerIds = layerIds;
    AuthBase.registerCredentials(url, (UserCredentials) null);
    // A given extent is taken as WGS84 and projected in initLayer.
    setInitialExtent(initialExtent);
    try {
      ThreadPoolManager.secondaryExecutor.submit(new Runnable() {

        public void run() {
          initLayer();
        }
      });
    } catch (RejectedExecutionException e) {
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void initLayer() {
    // The native handle is created on the executor thread; a 0 result reports INIT_FAILED and
    // fetches nothing.
    if (nativeHandle == 0) {
      nativeHandle = create();
    }
    if (nativeHandle != 0) {
      try {
        MapServiceInfoTask serviceTask = new MapServiceInfoTask(getUrl());
        // Blocking network call; any exception here, security ones included, goes to the catch
        // below.
        MapServiceInfo mapServiceInfo = serviceTask.execute();
        name = mapServiceInfo.getName();
        capabilities = mapServiceInfo.getCapabilities();
        Envelope env = mapServiceInfo.getFullExtent();
        setFullExtent(env);
        setDefaultSpatialReference(mapServiceInfo.getSpatialReference());
        LayerInfo[] subLayers = mapServiceInfo.getLayers();
        if (subLayers != null) {
          ArrayList<ArcGISLayerInfo> roots = new ArrayList<ArcGISLayerInfo>();
          // roots is filled as a side effect with the top-level layers.
          allLayers = buildLayerInfos(subLayers, roots, layerIds);
          layers = roots.toArray(new ArcGISLayerInfo[] {});
        } else {
          layers = new ArcGISLayerInfo[] {};
        }
        // Without a caller extent, the service's own initial extent is used unchanged.
        if (getInitialExtent() == null) {
          setInitialExtent(mapServiceInfo.getInitialExtent());
        } else {
          // The initial extent is given in WGS84 and is projected to the service's spatial reference.
          Envelope projectedExtent = (Envelope) GeometryEngine.project(getInitialExtent(),
              SpatialReference.create(4326), getDefaultSpatialReference());
          // Now set the projected extent as initial extent.
          setInitialExtent(projectedExtent);
        }
        // Reached only after the full extent, spatial reference, layer tree and initial extent are
        // set; an exception before this point skips it and reports a failure status instead.
        super.initLayer();
      } catch (Exception e) {
        Log.e("ArcGIS", "url =" + getUrl(), e);
        // Security errors carry their own status code; every other exception reports the
        // dynamic-layer failure code.
        if (e instanceof EsriSecurityException) {
          changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
        } else {
          changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_DYNAMIC_LAYER));
        }
      }
    } else {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED));
      Log.e("ArcGIS", "initialize fail : " + OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED));
    }
  }

  @SuppressWarnings("deprecation")
  private void loadLayerInfos(LayerInfo[] subLayers) {
    if (subLayers != null) {
      ArrayList<ArcGISLayerInfo> roots = new ArrayList<ArcGISLayerInfo>();
      allLayers = buildLayerInfos(subLayers, roots, layerIds);
      layers = roots.toArray(new ArcGISLayerInfo[] {});
    } else
      layers = new ArcGISLayerInfo[] {};
  }

  /**
   * Works in two passes. The first pass wraps each LayerInfo, indexes it by id and sorts it into
   * roots or a child-to-parent-id map. The second pass links each child to its parent, so a child
   * listed before its parent is still attached. A child whose parent id matches no layer is in
   * neither roots nor any child list, but it is still in the returned array.
   */
  static ArcGISLayerInfo[] buildLayerInfos(LayerInfo[] subLayers,
      ArrayList<ArcGISLayerInfo> roots, int[] selectedIds) {
    ArrayList<ArcGISLayerInfo> allLayers = new ArrayList<ArcGISLayerInfo>();
    // Insertion order is kept, so children are added to a parent in service order; if two layers
    // share an id, the later one is the one that gets linked.
    Map<Integer, ArcGISLayerInfo> found = new LinkedHashMap<Integer, ArcGISLayerInfo>();
    Map<ArcGISLayerInfo, Integer> parents = new LinkedHashMap<ArcGISLayerInfo, Integer>();
    for (LayerInfo ls : subLayers) {
      ArcGISLayerInfo info = createLayerInfo(ls, selectedIds);
      found.put(ls.getId(), info);
      allLayers.add(info);
      // Any negative parent id counts as top-level.
      if (ls.getParentLayerId() >= 0)// if it has parent
        parents.put(info, ls.getParentLayerId());
      else
        roots.add(info);
    }

    for (Map.Entry<ArcGISLayerInfo, Integer> ent : parents.entrySet()) {
      if (ent.getKey() != null) {
        ArcGISLayerInfo p = found.get(ent.getValue());
        if (p != null) {
          ArcGISLayerInfo child = ent.getKey();
          p.addChild(child);
          child.parentLayer = p;
        }
      }
    }
    return allLayers.toArray(new ArcGISLayerInfo[] {});
  }

  private static ArcGISLayerInfo createLayerInfo(LayerInfo ls, int[] layerIds) {
    ArcGISLayerInfo info = new ArcGISLayerInfo(ls.getName(), ls.getId());
    info.setMinScale(ls.getMinScale());
    info.setMaxScale(ls.getMaxScale());

    // With selected ids, visibility depends only on membership: selecting 2 and 5 makes layer 5
    // visible and layer 3 hidden, whatever the service default says.
    if (layerIds != null)
      info.visible = Arrays.binarySearch(layerIds, info.id) >= 0;
    else
      info.visible = ls.isDefaultVisible();
    return info;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getCapabilities() {
    return capabilities;
  }

  public ArcGISLayerInfo[] getLayers() {
    return layers;
  }

  public ArcGISLayerInfo[] getAllLayers() {
    return allLayers;
  }

  @Override
  protected byte[] getImage(int width, int height, Envelope bbox)
      throws Exception {
    byte[] imageData = null;
    // Only top-level layers are checked here; the visibility of nested layers is not read.
    ArcGISLayerInfo[] selectedLayers = getLayers();
    ExportMapParams exportMapTaskParams = new ExportMapParams(getUrl(), bbox,
        getSpatialReference(), width, height);
    exportMapTaskParams.setLayerDefs(getLayerDefinitions());
    ExportMapTask task = new ExportMapTask(exportMapTaskParams);
    if (selectedLayers != null && selectedLayers.length > 0) {
      StringBuilder hide = new StringBuilder();
      // Turns true after the first hidden id is written, so commas go only between ids: hidden ids
      // 1, 4 and 6 give 1,4,6.
      boolean visible = false;
      for (ArcGISLayerInfo info : selectedLayers) {
        if (!info.visible) {
          if (visible)
            hide.append(",");
          else
            visible = true;
          hide.append(info.id);
        }
      }
      // The string lists hidden ids and is passed even when empty because all layers are visible;
      // an empty layer array skips setLayers entirely.
      exportMapTaskParams.setLayers(hide.toString());
    }
    exportMapTaskParams.setDpi(this.getDpi());
    exportMapTaskParams.setImageSR(this.getSpatialReference());
    // Blocking request that runs on the caller's thread.
    imageData = task.execute();
    return imageData;
  }

  /**
   * Builds the same export as getImage, but for a caller-supplied layer array instead of the
   * top-level layers.
   */
  private byte[] requestImage2(int width, int height, Envelope bbox,
      ArcGISLayerInfo[] renderLayers) throws Exception {
    byte[] imageData = null;
    ExportMapParams exportMapTaskParams = new ExportMapParams(getUrl(), bbox,
        getSpatialReference(), width, height);
    exportMapTaskParams.setLayerDefs(getLayerDefinitions());
    ExportMapTask task = new ExportMapTask(exportMapTaskParams);
    if (renderLayers != null && renderLayers.length > 0) {
      StringBuilder hide = new StringBuilder();
      boolean visible = false;
      for (ArcGISLayerInfo info : renderLayers) {
        if (!info.visible) {
          if (visible)
            hide.append(",");
          else
            visible = true;
          hide.append(info.id);
        }
      }
      exportMapTaskParams.setLayers(hide.toString());
    }
    exportMapTaskParams.setDpi(this.getDpi());
    exportMapTaskParams.setImageSR(this.getSpatialReference());
    imageData = task.execute();
    return imageData;
  }

  /**
   * 
   * @return a Map which maps layerID to definition. See {@link ExportMapParams#setLayerDefs(Map)}
   */
  public Map<Integer, String> getLayerDefinitions() {
    return layerDefinitions;
  }

  /**
   * Sets a Map which maps layerID to definition. See {@link ExportMapParams#setLayerDefs(Map)}
   * 
   * @param layerDef
   */
  public void setLayerDefinitions(Map<Integer, String> layerDef) {
    // Stored by reference and read at each getImage, so later changes to the map affect later
    // exports.
    this.layerDefinitions = layerDef;
  }
}
