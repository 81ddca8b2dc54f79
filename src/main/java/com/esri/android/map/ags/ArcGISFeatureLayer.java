package com.esri.android.map.ags;

import android.graphics.Color;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.InfoTemplate;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.attachment.AddAttachmentTask;
import com.esri.core.internal.attachment.ApplyEditsParams;
import com.esri.core.internal.attachment.ApplyEditsTask;
import com.esri.core.internal.attachment.AttachmentParams;
import com.esri.core.internal.attachment.DeleteAttachmentsTask;
import com.esri.core.internal.attachment.FetchAttachmentsTask;
import com.esri.core.internal.attachment.ServiceInfoTask;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.AuthorizedRequest;
import com.esri.core.internal.metadata.DrawingInfo;
import com.esri.core.internal.metadata.LayerInfo;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryFeatureSetTask;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link com.esri.android.map.GraphicsLayer graphics layer} that shows the
 * features of an ArcGIS feature service layer, or of an in-memory feature
 * collection, in snapshot, on-demand or selection mode.
 */

public class ArcGISFeatureLayer extends GraphicsLayer {

  volatile FeatureSet featureSet = null;
  /**
   * Weak references let finished futures be collected even if they are never removed from the
   * queue.
   */
  final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingQueries = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();

  LayerInfo layerInfo = null;
  Envelope cachedExtent = null;

  /*
   * Layer display name.
   */
  private String name = null;

  /**
   * Options for creating a feature layer.
   * <p>
   * <b>mode</b>: operation mode, default SNAPSHOT.<br>
   * <b>maxAllowableOffset</b>: the maximum allowed offset when generalizing
   * geometries in server queries.<br>
   * <b>infoTemplate</b>: InfoTemplate used for the display of attribute
   * information.<br>
   * <b>outFields</b>: fields requested in queries.
   * </p>
   */
  public static class Options {
    public MODE mode = MODE.SNAPSHOT;
    public double maxAllowableOffset = 0;
    public InfoTemplate infoTemplate = null;
    public String[] outFields = null;
  }

  /**
   * Feature layer interaction modes.
   */
  public static enum MODE {
    /**
     * All the features within the layer's full extent are fetched at once.
     */
    SNAPSHOT,
    /**
     * Features are fetched for the buffered current view extent as the map
     * is panned and zoomed.
     */
    ONDEMAND,
    /**
     * Only the selected features are fetched.
     */
    SELECTION
  };

  /**
   * Selection methods, describe how selected features interact with the
   * previously selected features
   */
  public static enum SELECTION_METHOD {
    /**
     * Add the queried features to the current selection.
     */
    ADD,
    /**
     * Replace the current selection with the queried features.
     */
    NEW,
    /**
     * Remove the queried features from the current selection.
     */
    SUBTRACT
  };

  QueryHandler queryHandler = null;

  /**
   * Buffer multiplier for the on-demand query extent. If larger than 0, the
   * view extent is expanded by a factor of <code>bufferFactor</code> in all
   * directions when querying.
   */
  int bufferFactor = 1;

  /**
   * Layer creation options.
   */
  final Options options;

  /**
   * Definition expression added to the where clause of every query.
   */
  String definitionExpression = null;
  String defaultDefinitionExpression = null;
  /**
   * The flag that marks whether expired features are reloaded.
   */
  volatile boolean autoRefresh = false;

  /**
   * The flag that marks the service layer being a table.
   */
  boolean table = false;
  /*
   * The flag indicates if the layer is editable.
   */
  boolean editable = false;

  /*
   * The flag indicates if this is a feature collection layer.
   */
  final boolean featureCollection;

  /*
   * Features expiration interval (in seconds) of this layer's features.
   */
  int expirationInterval = 0;
  /*
   * Timer that fires when the layer features expire.
   */
  Timer expirationTimer;

  /*
   * Name of the object id field of the layer.
   */
  volatile String objectIdField = "";

  static MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();

  /*
   * Layer load state: 0 -- initial, 1 -- either the layer initialization or
   * the spatial reference update is done, 2 -- both are done and queries may
   * run, -1 -- loading failed.
   */
  final AtomicInteger loadState = new AtomicInteger(0);

  /**
   * Constructs an empty feature layer in the specified mode using the service
   * URL and Options. The initial configuration for the layer is retrieved from
   * the ArcGIS server.
   * @param url Endpoint URL of the feature layer service
   * @param options Options to use to create feature layer with snapshot
   *          (default), on-demand or selection mode.
   */
  public ArcGISFeatureLayer(final String url, Options options) {
    super(false);
    featureCollection = false;

    setUrl(url);
    // The caller's options are copied into a new instance, so changing them after construction
    // does not affect the layer.
    this.options = new Options();
    if (options != null) {
      this.options.infoTemplate = options.infoTemplate;
      this.options.maxAllowableOffset = options.maxAllowableOffset;
      this.options.mode = options.mode;
      // objectIdField is still "" at this point, so the id field is not appended yet. initLayer
      // calls setOutFields again once the field is known.
      setOutFields(options.outFields);
    }
    initNative();
  }

  /**
   * Constructs an empty feature layer in the specified mode using the service
   * URL, Options and user credentials. The initial configuration for the layer
   * is retrieved from the ArcGIS server.
   * @param url Endpoint URL of the feature layer service
   * @param options Options to use to create feature layer with snapshot
   *          (default), on-demand or selection mode.
   * @param userCreds The user credentials.
   */
  public ArcGISFeatureLayer(final String url, Options options, UserCredentials userCreds) {
    super(false);
    featureCollection = false;

    setUrl(url);
    this.options = new Options();
    if (options != null) {
      this.options.infoTemplate = options.infoTemplate;
      this.options.maxAllowableOffset = options.maxAllowableOffset;
      this.options.mode = options.mode;
      setOutFields(options.outFields);
    }
    AuthBase.registerCredentials(url, userCreds);
    initNative();
  }

  /**
   * Constructs an empty feature layer in the specified mode using the service
   * URL
   * @param url Endpoint URL of the feature layer service
   * @param mode the display mode of the feature layer
   */
  public ArcGISFeatureLayer(final String url, MODE mode) {
    this(url, null, mode, null);
  }

  /**
   * Use {@link #ArcGISFeatureLayer(String, MODE)} instead.
   * Constructs an empty feature layer in the specified mode using the service
   * URL. The initial configuration for the layer is retrieved from the ArcGIS
   * server.
   * @param url Endpoint URL of the feature layer service
   * @param mode the display mode of the feature layer
   * @param extent the initial extent of the feature layer
   * @deprecated
   */
  @Deprecated
  public ArcGISFeatureLayer(final String url, MODE mode, Envelope extent) {
    this(url, null, mode, extent);
  }

  private LayerInfo pendingConfig = null;

  /**
   * Constructs an empty feature layer in the specified mode using the service
   * URL. The initial configuration for the layer is retrieved from the ArcGIS
   * server and supplemented by the given layer properties:
   * DefinitionExpression, DrawingInfo, MinScale, MaxScale.
   * @param url Endpoint URL of the feature layer service
   * @param configJson The configuration for the feature layer
   * @param mode the display mode of the feature layer
   */
  public ArcGISFeatureLayer(final String url, final String configJson, MODE mode) {
    this(url, configJson, mode, null);
  }
  
  /**
   * The constructor defines an ArcGIS feature layer with specific configuration,
   * mode and initial extent.
   * @param url Endpoint URL of the feature layer service
   * @param configJson The configuration for the feature layer
   * @param mode The display mode of the feature layer
   * @param extent The initial extent of the feature layer
   * @deprecated
   */
  @Deprecated
  public ArcGISFeatureLayer(final String url, final String configJson, MODE mode, Envelope extent) {
    super(false);
    featureCollection = false;

    setUrl(url);
    options = new Options();
    options.mode = mode;
    setInitialExtent(extent);
    try {
      if (configJson != null) {
        pendingConfig = LayerInfo.fromJson(EsriJsonUtils.createJsonParserFromString(configJson));
      }
      initNative();
    } catch (Exception e) {
      // Parsing or setup failures in the constructor mark the layer as failed instead of throwing.
      // A security error passes its own code to the status, and anything else reports -1004.
      loadState.set(-1);
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
      if (e instanceof EsriSecurityException) {
        this.changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
      } else {
        this.changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
      }
    }
  }

  /**
   * This constructor defines an ArcGIS feature layer with specific URL, mode
   * and user credentials.
   * @param url Endpoint URL of the feature layer service
   * @param mode The display mode of the feature layer
   * @param userCredentials The user credentials.
   */
  public ArcGISFeatureLayer(final String url, MODE mode, UserCredentials userCredentials) {

    super(false);
    featureCollection = false;
    setUrl(url);
    options = new Options();
    options.mode = mode;
    AuthBase.registerCredentials(url, userCredentials);

    initNative();
  }

  /**
   * Construct a feature layer using in memory graphics collection. The layer can
   * be an empty layer when graphics are not provided.
   * @param configJson The configuration for the feature layer
   * @param featureSet The feature set for the layer.
   * @param options Layer creation options.
   * @throws Exception
   */
  public ArcGISFeatureLayer(final String configJson, FeatureSet featureSet, Options options) throws Exception {
    this(configJson, null, featureSet, options, null);
  }

  /**
   * This constructor is deprecated. Use
   * {@link #ArcGISFeatureLayer(String, FeatureSet, Options)} instead. Construct
   * a feature layer using in memory graphics collection. The layer can be an
   * empty layer when graphics are not provided.
   *
   * @param configJson The configuration for the feature collection
   * @param featureSet The feature set for the layer.
   * @param options Layer creation options.
   * @param extent The initial extent of the feature layer
   * @throws Exception
   * @deprecated
   */
  @Deprecated
  public ArcGISFeatureLayer(final String configJson, FeatureSet featureSet, Options options, Envelope extent)
      throws Exception {
    this(configJson, null, featureSet, options, extent);
  }

  /**
   * Construct a feature collection layer from a layer JSON and a supplementing
   * configuration.
   * @param layerJson The JSON representation of a layer.
   * @param configJson The additional information to supplement layerJson.
   * @param featureSet The feature set for the layer.
   * @param options The options for feature layer.
   * @throws Exception
   * @deprecated
   */
  @Deprecated
  public ArcGISFeatureLayer(final String layerJson, final String configJson, FeatureSet featureSet, Options options)
      throws Exception {
    this(layerJson, configJson, featureSet, options, null);
  }

  /**
   * The constructor that creates a feature collection layer object from in
   * memory graphics.
   * @param layerJson The JSON representation of a layer.
   * @param configJson The additional information to supplement layerJson.
   * @param featureSet The feature set for the layer.
   * @param options The options for feature layer.
   * @param inializationExtent The initial extent of the layer.
   * @throws Exception
   * @deprecated
   */
  @Deprecated
  public ArcGISFeatureLayer(final String layerJson, final String configJson, FeatureSet featureSet, Options options,
      Envelope inializationExtent) throws Exception {
    super(false);
    featureCollection = true;
    setInitialExtent(inializationExtent);
    this.featureSet = featureSet;

    this.options = new Options();
    if (options != null) {
      this.options.infoTemplate = options.infoTemplate;
      this.options.maxAllowableOffset = options.maxAllowableOffset;
      this.options.mode = options.mode;
      setOutFields(options.outFields);
    }
    try {
      if (layerJson != null) {
        layerInfo = LayerInfo.fromJson(EsriJsonUtils.createJsonParserFromString(layerJson));
      }
      if (configJson != null) {
        // The configuration JSON is parsed on top of the layer JSON, so its values take
        // precedence.
        layerInfo = LayerInfo.fromJson(EsriJsonUtils.createJsonParserFromString(configJson), layerInfo);
      }
      initNative();
    } catch (Exception e) {
      loadState.set(-1);
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
      if (e instanceof EsriSecurityException) {
        this.changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
      } else {
        this.changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
      }
    }
  }

  /**
   * The native object must exist before initLayer runs. Initialization happens on the secondary
   * executor, so the constructors return before the service is read. If the executor rejects the
   * task, the layer stays at load state 0 with no status change.
   */
  private void initNative() {
    if (nativeHandle == 0) {
      nativeHandle = create();
    }
    if (nativeHandle != 0) {
      try {
        ThreadPoolManager.secondaryExecutor.submit(new Runnable() {
          @Override
          public final void run() {
            initLayer();
          }
        });
      } catch (RejectedExecutionException e) {
        return;
      }

    } else {
      // No native object could be created, so the layer reports failure status -1004.
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
    }
  }

  @Override
  protected void initLayer() {
    try {
      // When this is a feature collection the configs have been decoded by now.
      layerInfo = featureCollection ? layerInfo : new ServiceInfoTask(getUrl()).fetch();

      // Settings from the configuration JSON override the service's settings. A drawing info
      // already on the layer keeps everything except its renderer. Scales are taken only when
      // positive.
      if (pendingConfig != null) {
        if (pendingConfig.getDefinitionExpression() != null) {
          setDefinitionExpression(pendingConfig.getDefinitionExpression());
        }
        if (pendingConfig.getDrawingInfo() != null) {
          if (layerInfo.getDrawingInfo() == null) {
            layerInfo.setDrawingInfo(pendingConfig.getDrawingInfo());
          } else {
            layerInfo.getDrawingInfo().setRenderer(pendingConfig.getDrawingInfo().getRenderer());
          }
        }
        if (pendingConfig.getMinScale() > 0) {
          layerInfo.setMinScale(pendingConfig.getMinScale());
        }
        if (pendingConfig.getMaxScale() > 0) {
          layerInfo.setMaxScale(pendingConfig.getMaxScale());
        }
        // The configuration is applied only once.
        pendingConfig = null;
      }

      /*
       * Refine UniqueValueRenderer and ClassBreaksRenderer fields to match the stored field
       * names, ignoring case.
       */

      if (layerInfo.getDrawingInfo() != null) {
        Renderer rnd = layerInfo.getDrawingInfo().getRenderer();
        Field[] fields = layerInfo.getFields();
        if (rnd != null && fields != null) {
          if (rnd instanceof UniqueValueRenderer) {
            UniqueValueRenderer uvrend = (UniqueValueRenderer) rnd;
            for (Field f : fields) {
              if (f != null) {
                String fn = f.getName();
                if (fn.equalsIgnoreCase(uvrend.getField1())) {
                  uvrend.setField1(fn);
                } else if (fn.equalsIgnoreCase(uvrend.getField2())) {
                  uvrend.setField2(fn);
                } else if (fn.equalsIgnoreCase(uvrend.getField3())) {
                  uvrend.setField3(fn);
                }
              }
            }
          } else if (rnd instanceof ClassBreaksRenderer) {
            ClassBreaksRenderer cbrend = (ClassBreaksRenderer) rnd;
            for (Field f : fields) {
              if (f != null) {
                String fn = f.getName();
                if (fn.equalsIgnoreCase(cbrend.getField())) {
                  cbrend.setField(fn);
                }
              }
            }
          }
        }
      }

      name = layerInfo.getName();

      // equivalent properties in GraphicsLayer
      if (!(getMinScale() > 0)) {
        setMinScale(layerInfo.getMinScale());
      }
      if (!(getMaxScale() > 0)) {
        setMaxScale(layerInfo.getMaxScale());
      }

      objectIdField = layerInfo == null ? "" : layerInfo.getObjectIdField();
      // The out fields were set before the object id field was known. Setting them again now
      // appends that field.
      if (options.outFields != null && objectIdField != null && objectIdField.length() > 0) {
        setOutFields(options.outFields);
      }

      // Initialize the layer extent
      MapGeometry fullExtent = layerInfo.getExtent();

      // Without a service extent, the spatial reference of the first graphic is used with an empty
      // envelope. The layer then still gets a default spatial reference.
      if (layerInfo.getExtent() == null && featureSet != null) {
        final Graphic[] graphics = featureSet.getGraphics();
        if (graphics != null && graphics.length > 0) {
          SpatialReference sr = GraphicsUtil.getSpatialReference(graphics[0]);
          if (sr != null) {
            fullExtent = new MapGeometry(new Envelope(), sr);
            layerInfo.setExtent(fullExtent);
          }
        }
      }

      if (fullExtent != null) {
        setFullExtent((Envelope) fullExtent.getGeometry());
        setDefaultSpatialReference(fullExtent.getSpatialReference());
      }

      defaultDefinitionExpression = layerInfo.getDefinitionExpression();

      // Use the service renderer
      DrawingInfo info = layerInfo.getDrawingInfo();
      if (info != null && getRenderer() == null) {
        setRenderer((Renderer) info.getRenderer());
      }

      Geometry.Type renderType = layerInfo.getGeometryType();

      if (layerInfo.getLayerType() != null) {
        table = "table".equalsIgnoreCase(layerInfo.getLayerType());
      }

      // check if editable
      if (layerInfo.getCapabilities() != null) {
        // Editing is detected by a case-insensitive search for "editing" in the capabilities
        // string. Feature collections are never editable.
        this.editable = layerInfo.getCapabilities().toLowerCase().contains("editing");
        if (editable && featureCollection) {
          editable = false;
        }
      }

      // Create a default renderer for the layer
      if (getRenderer() == null) {
        if (Geometry.Type.Polygon == renderType) {
          SimpleFillSymbol fillSymbol = new SimpleFillSymbol(Color.argb(100, 0, 0, 0));
          fillSymbol.setOutline(new SimpleLineSymbol(Color.BLACK, 2));
          setRenderer(new SimpleRenderer(fillSymbol));
        } else if (Geometry.Type.Polyline == renderType) {
          setRenderer(new SimpleRenderer(new SimpleLineSymbol(Color.RED, 1)));
        } else if (Geometry.Type.Point == renderType) {
          setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(Color.BLUE, 5, SimpleMarkerSymbol.STYLE.SQUARE)));
        }
      }

      if (featureCollection) {
        // Check to see if spatial reference need projection.
        if (featureSet != null) {
          if (featureSet.getSpatialReference() != null && getSpatialReference() != null) {
            if (!EsriJsonUtils.isSameSpatialReference(featureSet.getSpatialReference(), getSpatialReference())) {
              throw new UnsupportedOperationException("The Feature collection need to be projected.");
            }
          }
          // In-memory features are loaded once. featureSet is then released so it is not applied
          // again.
          updateGraphics(featureSet);
          applyGraphicVisibility();
          featureSet = null;
        }
      }

      String message = "FeatureLayer mode:" + options.mode;
      // Create the query handler for the mode
      switch (options.mode) {
        case SNAPSHOT:
          queryHandler = new QueryHandler();
          break;
        case ONDEMAND:
          queryHandler = new OnDemandHandler();
          break;
        case SELECTION:
          queryHandler = new SelectionHandler();
          break;
      }

      // updateLoadState must come after the query handler is created, because reaching state 2
      // starts a query through it.
      super.initLayer();
      updateLoadState();
    } catch (InterruptedException e) {
      Log.i("ArcGIS", "The operation is cancelled.");
    } catch (Exception e) {
      // The -1 state stops queryIfReady from ever querying this layer.
      loadState.set(-1);
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
      if (e instanceof EsriSecurityException) {
        this.changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
      } else {
        this.changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
      }
    }
  }

  /**
   * Gets a <code>String</code> that contains a valid Structured Query Language
   * (SQL) WHERE clause. The clause limits the features that will appear from a
   * feature layer resource.
   * @return definition expression
   */
  public String getDefinitionExpression() {
    return definitionExpression;
  }

  /**
   * Sets a <code>String</code> that contains a valid structured Query Language
   * (SQL) WHERE clause. The clause limits the features that will appear from a
   * feature layer resource.
   * @param expression new definition expression
   */
  public void setDefinitionExpression(final String expression) {
    // The reference check is only a shortcut. Equal strings in different instances fall through to
    // the value comparison below.
    if (definitionExpression == expression) {
      return;
    }
    final String oldDefinitionExpression = definitionExpression;
    definitionExpression = expression;
    // Query again if the definition expression changes
    if (isInitialized() && !queryHandler.needsRefresh
        && ((expression != null && !expression.equals(oldDefinitionExpression))
            || (expression == null && oldDefinitionExpression != null))) {
      queryHandler.needsRefresh = true;
      queryIfReady();
    }
  }

  /**
   * Gets the default Definition expression of this layer.
   * @return default definition expression of the layer.
   */
  public String getDefaultDefinitionExpression() {
    return defaultDefinitionExpression;
  }

  /**
   * Gets the symbol being used to highlight the selected features.
   * @return selection symbol
   */
  public Symbol getSelectionSymbol() {
    Symbol result = null;
    if (nativeHandle != 0) {
      // The result is null without a native object or when no symbol is set. Parse failures are
      // rethrown unchecked.
      String json = nativeGetSelectionSymbol(nativeHandle);
      if (json != null) {
        try {
          result = EsriJsonUtils.readSymbol(EsriJsonUtils.createJsonParserFromString(json));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    return result;
  }

  /**
   * Sets the symbol being used to highlight the selected features.
   * @param selectionSymbol new selection symbol
   */
  public void setSelectionSymbol(Symbol selectionSymbol) {
    if (nativeHandle != 0) {
      try {
        // Serialization failures surface as IllegalArgumentException.
        nativeSetSelectionSymbol(nativeHandle, selectionSymbol == null ? null : selectionSymbol.toJson());
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  /**
   * Get the buffer factor of this layer.
   * @return buffer zone factor
   */
  public int getBufferFactor() {
    return bufferFactor;
  }

  /**
   * Sets the buffer zone factor.
   * @param bufferFactor new buffer zone size factor
   */
  public void setBufferFactor(final int bufferFactor) {
    this.bufferFactor = bufferFactor;
  }

  /**
   * Gets the display mode of this layer.
   * @return display mode
   */
  public MODE getMode() {
    return options.mode;
  }

  /**
   * Gets an array of fields in the feature layer resource.
   * @return array of fields
   */
  public Field[] getFields() {
    if (layerInfo != null)
      return layerInfo.getFields();
    else
      return null;
  }

  /**
   * Gets a field in the feature layer.
   * @param fieldName Field name
   * @return field
   */
  public Field getField(final String fieldName) {
    if (layerInfo != null)
      return layerInfo.getField(fieldName);
    else
      return null;
  }

  /**
   * Returns a flag that marks if expired features will be reloaded.
   * @return flag for on/off auto refresh
   */
  public boolean isAutoRefreshOnExpiration() {
    return autoRefresh;
  }

  /**
   * Set the flag that marks if expired features will be reloaded.<br>
   * <b>Not supported by feature collection layer.</b>
   * @param autoRefreshOnExpiration whether features will be periodically
   *          refreshed from server
   */
  public void setAutoRefreshOnExpiration(final boolean autoRefreshOnExpiration) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    this.autoRefresh = autoRefreshOnExpiration;
  }

  /**
   * Returns the expiration interval for when features are refreshed.
   * @return feature expiration interval in seconds
   */
  public int getExpirationInterval() {
    return expirationInterval;
  }

  /**
   * Update the expiration interval for when features are refreshed. <br>
   * <b>Not supported by feature collection layer.</b>
   * @param expirationInterval the interval in seconds after which features expire
   */
  public void setExpirationInterval(final int expirationInterval) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }

    // The interval is in seconds. For example, 30 fires every 30000 ms at a fixed rate. The
    // seconds are multiplied by 1000 in int arithmetic, so values above 2147483 overflow. Zero or
    // a negative value only cancels the old timer.
    this.expirationInterval = expirationInterval;
    if (expirationTimer != null) {
      expirationTimer.cancel();
    }
    if (this.expirationInterval > 0) {
      // The timer runs on a daemon thread and holds the layer only weakly, until clear cancels it.
      expirationTimer = new Timer(true);
      expirationTimer.scheduleAtFixedRate(createExpirationTask(new WeakReference<ArcGISFeatureLayer>(this)),
          expirationInterval * 1000, expirationInterval * 1000);
    }
  }

  private static TimerTask createExpirationTask(final WeakReference<ArcGISFeatureLayer> layerRef) {
    return new TimerTask() {
      @Override
      public final void run() {
        final ArcGISFeatureLayer layer = layerRef.get();
        if (layer == null) {
          cancel();
          return;
        }
        Log.i("ArcGIS", "Features expired.");
        layer.setInitialized(layer.isAutoRefreshOnExpiration());
      }
    };
  }

  /**
   * This replaces the layer's graphics with the feature set while keeping the current selection.
   * Selected graphics are saved by object id before removeAll and added back afterwards.
   */
  final void updateGraphics(FeatureSet featureset) {
    final Map<Integer, Graphic> selectedGraphics = new HashMap<Integer, Graphic>();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      final int[] ids = getSelectionIds();
      if (ids != null) {
        for (final int id : ids) {
          final Graphic graphic = getGraphic(id);
          if (graphic != null) {
            final Integer selectedFeatureID = (Integer) graphic.getAttributeValue(objectIdField);
            if (selectedFeatureID != null) {
              selectedGraphics.put(Integer.valueOf(selectedFeatureID), graphic);
            }
          }
        }
      }
    }
    removeAll();
    Graphic[] graphics = null;
    if (featureset != null) {
      graphics = featureset.getGraphics();
      // Right after removeAll the layer is empty, so this runs whenever something was selected.
      // Incoming graphics whose object id matches a kept selected graphic are dropped, so each
      // feature appears once. Incoming graphics with no object id are dropped as well.
      if (getNumberOfGraphics() <= 0 && !selectedGraphics.isEmpty() && getObjectIdField() != null) {
        final List<Graphic> pending = new ArrayList<Graphic>();
        for (final Graphic graphic : graphics) {
          final Integer graphicFeatureID = (Integer) graphic.getAttributeValue(objectIdField);
          if (graphicFeatureID != null && !selectedGraphics.keySet().contains(graphicFeatureID)) {
            pending.add(graphic);
          }
        }
        graphics = pending.toArray(new Graphic[0]);
      }
      addGraphics(graphics);
    }
    if (!selectedGraphics.isEmpty()) {
      addGraphics(selectedGraphics.values().toArray(new Graphic[0]));
    }
  }

  final void addNewGraphics(final Graphic[] addingGraphics) {
    if (addingGraphics == null || addingGraphics.length == 0) {
      return;
    }

    Graphic[] graphics = addingGraphics;

    final int[] selectedGraphics = getSelectionIds();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map<Integer, Integer> validGraphics = getGraphicIdMap();
      final List<Graphic> pending = new ArrayList<Graphic>();
      for (final Graphic graphic : graphics) {
        final Integer id = (Integer) graphic.getAttributeValue(objectIdField);
        if (id != null && (selectedGraphics == null || Arrays.binarySearch(selectedGraphics, id) < 0)) {
          Integer oldID = validGraphics.get(id);
          if (oldID != null) {
            // Has old features, the attribute match then remove the old feature.
            removeGraphic(oldID);
          }
          pending.add(graphic);
        }
      }
      graphics = pending.toArray(new Graphic[0]);
    }
    addGraphics(graphics);
  }

  /**
   * Only graphics already in the layer are replaced, matched by object id. Incoming graphics with
   * no matching graphic, no object id, or an id that is currently selected are discarded, not
   * added.
   */
  final void updateExistingGraphics(final Graphic[] updatingGraphics) {
    if (updatingGraphics == null || updatingGraphics.length == 0) {
      return;
    }
    Graphic[] graphics = updatingGraphics;
    final int[] selectedGraphics = getSelectionIds();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map<Integer, Integer> validGraphics = getGraphicIdMap();
      final List<Graphic> pending = new ArrayList<Graphic>();
      for (final Graphic graphic : graphics) {
        final Integer graphicFeatureID = (Integer) graphic.getAttributeValue(objectIdField);
        // binarySearch needs a sorted array. getSelectionIds sorts its result for this reason.
        if (graphicFeatureID != null && (selectedGraphics == null || Arrays.binarySearch(selectedGraphics, graphicFeatureID) < 0)) {
          // Has old features, the attribute match then remove the old feature.
          final Integer oldGraphicID = validGraphics.get(graphicFeatureID);
          if (oldGraphicID != null) {
            removeGraphic(oldGraphicID);
            pending.add(graphic);
          }
        }
      }
      addGraphics(pending.toArray(new Graphic[0]));
    }
  }

  /**
   * Null and NEW both clear the previous selection first. ADD keeps it.
   */
  final void applySelection(final FeatureSet featureset, final SELECTION_METHOD selectionMethod) {
    // clear selections
    if (selectionMethod == null || selectionMethod == SELECTION_METHOD.NEW) {
      clearSelection();
    }

    final Graphic[] featureGraphics = featureset == null ? null : featureset.getGraphics();
    if (featureGraphics != null) {
      final Map<Integer, Integer> validGraphics = getGraphicIdMap();
      for (Graphic graphic : featureGraphics) {
        final Map<String, Object> attributes = graphic.getAttributes();
        final Integer oid = (Integer) (attributes == null ? null : attributes.get(objectIdField));
        Integer id = validGraphics.get(oid);

        // ADD and NEW remove any existing graphic with the same object id before adding the
        // selected copy, so a feature is never shown twice.
        switch (selectionMethod) {
          case ADD:
          case NEW:
            // cleanup old selection.
            if (id != null) {
              removeGraphic(id);
            }
            addSelectedGraphic(graphic);
            break;
          case SUBTRACT:
            // In selection mode the layer holds only selected features, so subtracting removes the
            // graphic entirely. In the other modes the graphic stays and is only unselected.
            if (options.mode == MODE.SELECTION) {
              if (id != null) {
                removeGraphic(id);
              }
            } else {
              if (id != null) {
                unselectGraphic(id);
              }
            }
            break;
        }
      }
    }
  }

  /**
   * Entries are removed while the queue is being iterated. ConcurrentLinkedQueue iterators are
   * weakly consistent, so this does not throw. Weak references let finished futures be collected
   * while they are still listed.
   */
  final void cancelPendingQueries() {
    String message = "cancel pending queries:" + pendingQueries.size();
    for (WeakReference<Future<FeatureSet>> pendingQuery : pendingQueries) {
      if (pendingQuery != null) {
        pendingQueries.remove(pendingQuery);
        Future<FeatureSet> future = pendingQuery.get();
        if (future != null) {
          // Interrupting the running task is what makes FeatureSetCallback see an interrupted
          // thread and skip applying a stale result.
          future.cancel(true); // Cancels the task
        }
      }
    }
  }

  /**
   * The full extent is projected from the service's default spatial reference into the map's
   * reference once, and the result is cached. It returns null for a missing or empty full extent.
   */
  final Envelope getProjectedExtent() {
    if (cachedExtent == null) {
      Envelope projectedExtent = getFullExtent();
      if (projectedExtent == null || projectedExtent.isEmpty()) {
        return null;
      }
      SpatialReference inSR = getDefaultSpatialReference();
      SpatialReference outSR = getSpatialReference();
      if (outSR != null && inSR != null && !EsriJsonUtils.isSameSpatialReference(inSR, outSR)) {
        cachedExtent = new Envelope();
        cachedExtent = (Envelope) GeometryEngine.project(projectedExtent, inSR, outSR);
      } else {
        cachedExtent = projectedExtent;
      }
    }
    return cachedExtent;
  }

  private void queryIfReady() {
    // Queries run only once both load steps are done (state 2) and the layer is visible. Otherwise
    // the handler's needsRefresh flag stays set, so a later call picks up the pending refresh.
    if (isVisible() && loadState.get() == 2 && queryHandler != null) {
      queryHandler.checkRefresh();
    }
  }

  /**
   * Refresh the feature layer data in the current map view.
   */
  public void refresh() {
    queryIfReady();
  }

  /**
   * When the flag is set, the handler is told to refresh and re-fetches at once.
   */
  final void setInitialized(boolean refresh) {
    if (refresh && isInitialized()) {
      queryHandler.needsRefresh = true;
      queryHandler.refreshData();
      String message = "Refresh Features:" + refresh;
      Log.i("ArcGIS", message);
    }
  }

  final void queryServer(Query query, final CallbackListener<FeatureSet> callback, boolean async) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    final String url = getUrl();
    String message = ">>>>>>query server:" + url;

    QueryFeatureSetTask task = new QueryFeatureSetTask(query, url, new TaskListener<FeatureSet>() {
      @Override
      public void onError(Throwable e) {
        String message = "!!!!!query server:" + url;
        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      @Override
      public void onCompletion(short taskId, FeatureSet result) {
        // Only a task id of 1 delivers the result. Any other completion is dropped without calling
        // the callback.
        if (taskId == 1) {
          String message = "<<<<<query server:" + url;
          fillFields(result);
          callback.onCallback(result);
        } else {
          String message = "XXXXXquery server:" + url;
        }
      }
    });
    // Only async submissions are tracked in pendingQueries, so only they can be cancelled by
    // cancelPendingQueries or recycle. Both paths return at once. If the executor rejects a task,
    // it is dropped without any callback.
    if (async) {
      pendingQueries.add(new WeakReference<Future<FeatureSet>>(ThreadPoolManager.defaultExecutor.submit(task)));
    } else {
      try {
        ThreadPoolManager.secondaryExecutor.submit(task);
      } catch (RejectedExecutionException e) {
        return;
      }

    }
  }

  private void queryServerIds(Query query, final CallbackListener<int[]> callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    // The caller's query is changed here, so the same Query object later asks for ids only.
    query.setReturnIdsOnly(true);

    final String url = getUrl();
    String message = ">>>>>>queryId server:" + url;

    QueryFeatureSetTask task = new QueryFeatureSetTask(query, url, new TaskListener<FeatureSet>() {
      @Override
      public void onError(Throwable e) {
        String message = "!!!!!queryId server:" + url;
        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      @Override
      public void onCompletion(short taskId, FeatureSet result) {
        if (taskId == 1) {
          String message = "<<<<<queryId server:" + url;
          fillFields(result);
          deliverObjectIds(callback, result);
        } else {
          String message = "XXXXXqueryId server:" + url;
        }
      }
    });

    try {
      ThreadPoolManager.secondaryExecutor.submit(task);
    } catch (RejectedExecutionException e) {
      return;
    }
  }

  final void fillFields(FeatureSet resultSet) {
    /*
     * If the query returns a feature set without field definitions, set the layer's field list
     * in the FeatureSet.
     */
    if (resultSet != null && resultSet.getFields() == null && layerInfo != null && layerInfo.getFields() != null) {
      resultSet.setFields(Arrays.asList(layerInfo.getFields()));
    }
  }

  /**
   * The callback receives null, not an empty array, when there are no ids or no result.
   */
  static void deliverObjectIds(final CallbackListener<int[]> callback, FeatureSet result) {
    final Integer[] results = result == null ? null : result.getObjectIds();
    int[] ids = null;
    if (results != null && results.length > 0) {
      ids = new int[results.length];
      int i = 0;
      for (Integer r : results) {
        ids[i] = r;
        i++;
      }
    }
    callback.onCallback(ids);
  }

  private void queryCachedFeatures(final Query query, final CallbackListener<FeatureSet> callback) {
    final long handle = nativeHandle;
    try {
      ThreadPoolManager.secondaryExecutor.submit(new Runnable() {
        @Override
        public final void run() {
          try {
            if (isInitialized()) {
              // collect the requested out fields
              ArrayList<String> fields = new ArrayList<String>();
              {
                // Collection stops at the first "*", since that already means all fields.
                if (options.outFields != null) {
                  for (String field : options.outFields) {
                    if (field != null && field.equals("*")) {
                      break;
                    } else {
                      fields.add(field);
                    }
                  }
                }
              }

              {
                // The native handle captured before submission is used here, so the task works
                // against the handle that existed when it was queued.
                final int[] ids = nativeQueryFeaturesGID(handle, query.getObjectIds(),
                    query.getGeometry() == null ? null : GeometryEngine.geometryToEsriShape(query.getGeometry()),
                    getObjectIdField());

                // The callback receives null when nothing matches or none of the matched ids
                // resolve to a graphic.
                FeatureSet results = null;
                if (ids != null && ids.length > 0) {
                  ArrayList<Graphic> graphics = new ArrayList<Graphic>();
                  for (int id : ids) {
                    Graphic gra = getGraphic(id);
                    if (gra != null) {
                      graphics.add(gra);
                    }
                  }
                  if (!graphics.isEmpty()) {
                    results = new FeatureSet();
                    results.setSpatialReference(getSpatialReference());
                    results.setGraphics(graphics.toArray(new Graphic[0]));
                  }
                }
                callback.onCallback(results);
              }
            } else {
              callback.onError(new UnsupportedOperationException("Layer is not initialized."));
            }
          } catch (Exception e) {
            Log.e("ArcGIS", "query Cached Features Failed.", e);
            callback.onError(e);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      return;
    }

  }

  private void queryCachedIds(final Query query, final CallbackListener<int[]> callback) {
    final boolean returnIds = query.isReturnIdsOnly();

    final long handle = nativeHandle;
    try {
      ThreadPoolManager.secondaryExecutor.submit(new Runnable() {
        @Override
        public final void run() {
          try {
            if (isInitialized()) {
              ArrayList<String> fields = new ArrayList<String>();
              if (objectIdField != null && objectIdField.length() > 0) {
                fields.add(objectIdField);
              }

              final int[] ids = nativeQueryOIDs(handle, query.getObjectIds(),
                  query.getGeometry() == null ? null : GeometryEngine.geometryToEsriShape(query.getGeometry()),
                  getObjectIdField());

              callback.onCallback(ids);
            } else {
              callback.onError(new UnsupportedOperationException("Layer is not initialized."));
            }
          } catch (Exception e) {
            Log.e("ArcGIS", "query Cached FeaturesID Failed.", e);
            callback.onError(e);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      return;
    }
  }

  /*
   * Apply possible definition filter expression and out field setting.
   */
  final Query applyDefaultFilters(final Query query) {
    // Every query passes through here, and the caller's Query object is changed in place, not
    // copied. For example, a definition expression "STATE='CA'" and a where clause "POP>100" give
    // "(STATE='CA') AND (POP>100)". When both parts are present, each is put in parentheses.
    int filterCount = 0;

    // Combine the definition expression with the query's where clause
    StringBuilder whereClause = new StringBuilder();
    if (definitionExpression != null && definitionExpression.trim().length() > 0) {
      whereClause.append(definitionExpression);
      filterCount++;
    }
    String expression = query.getWhere();
    if (expression != null && expression.trim().length() > 0) {
      if (filterCount > 0) {
        whereClause.insert(0, '(').append(") AND (").append(expression).append(')');
      } else {
        whereClause.append(expression);
      }
      filterCount++;
    }
    if (filterCount > 0) {
      query.setWhere(whereClause.toString());
    }

    // Update the out fields
    if (options.outFields != null && options.outFields.length > 0) {
      query.setOutFields(options.outFields);
    } else {
      // Request all the attributes by default.
      if (query.getOutFields() == null) {
        query.setOutFields(new String[] {"*"});
      }
    }

    if (getSpatialReference() != null) {
      query.setOutSpatialReference(getSpatialReference());
    }

    // Geometry generalization is requested only for layers that are not editable, and only when
    // the offset is positive.
    if (!editable && options.maxAllowableOffset > 0) {
      query.setMaxAllowableOffset(options.maxAllowableOffset);
    }
    return query;
  }

  /**
   * Queries the features and selects them, locally when the cached features
   * can answer the query, otherwise from the server.
   *
   * @param query The query used to select features.
   * @param selectionMethod The method used for selecting the features.
   * @param callback The callback will be called for returns of selected
   *          features that match the query.
   * @see SELECTION_METHOD
   */
  public void selectFeatures(final Query query, final SELECTION_METHOD selectionMethod,
      final CallbackListener<FeatureSet> callback) {
    final Query defaultQuery = applyDefaultFilters(query);

    if (canQueryLocally(defaultQuery)) {
      queryCachedFeatures(defaultQuery, new FeatureSetCallback(callback, selectionMethod, false));
    } else {
      // On this path the selection is applied to the layer before the caller's callback runs.
      queryServer(defaultQuery, new FeatureSetCallback(callback, selectionMethod, false), false);
    }
  }

  /**
   * Get the features that are currently selected.
   * @return The selected features.
   */
  public Graphic[] getSelectedFeatures() {
    // The result is null when the layer has no graphics, and an empty array when nothing is
    // selected.
    if (getNumberOfGraphics() <= 0) {
      return null;
    } else {
      List<Graphic> selectedFeatures = new ArrayList<Graphic>();
      int[] ids = getSelectionIds();
      if (ids != null) {
        for (int id : ids) {
          Graphic gra = getGraphic(id);
          if (gra != null) {
            selectedFeatures.add(gra);
          }
        }
      }
      return selectedFeatures.toArray(new Graphic[0]);
    }
  }

  /**
   * This maps object id to graphic for the selected graphics only.
   */
  private Map<Integer, Graphic> getGraphicsById() {
    final Map<Integer, Graphic> graphicIds = new HashMap<Integer, Graphic>();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      final int[] ids = getSelectionIds();
      if (ids != null) {
        for (final int id : ids) {
          final Graphic graphic = getGraphic(id);
          if (graphic != null) {
            final Integer objectID = (Integer) graphic.getAttributeValue(objectIdField);
            if (objectID != null) {
              graphicIds.put(objectID, graphic);
            }
          }
        }
      }
    }
    return graphicIds;
  }

  /**
   * This maps each object id to its graphic id. If two graphics share an object id, the one
   * visited last wins. Graphics without an object id are left out.
   */
  private Map<Integer, Integer> getGraphicIdMap() {
    final Map<Integer, Integer> graphicIds = new HashMap<Integer, Integer>();
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      final int[] ids = getGraphicIDs(); // The valid graphics.
      if (ids != null) {
        for (final int id : ids) {
          final Graphic graphic = getGraphic(id);
          if (graphic != null) {
            final Integer objectID = (Integer) graphic.getAttributeValue(objectIdField);
            if (objectID != null) {
              graphicIds.put(objectID, id);
            }
          }
        }
      }
    }
    return graphicIds;
  }

  /**
   * Clear all the selections.
   */
  public void clearSelection() {
    if (nativeHandle != 0) {
      nativeRemoveAllSelection(nativeHandle);
    }
  }

  /**
   * Attaches (adds) the file as an attachment to the feature by feature Id. The
   * mime type is taken from the file name extension. The method is not
   * supported for feature collection layer.
   * @param objectId the Object id of the feature in the layer
   * @param file the file to add as an attachment
   * @param callback the call back function used to obtain the results of the add attachment
   */
  public void addAttachment(int objectId, File file, final CallbackListener<FeatureEditResult> callback) {
    // The MIME type comes from the text after the last dot, and it needs at least two characters
    // there. For example, "photo.jpg" gives dotPos 6 and the extension "jpg". "a.b" or a name with
    // no dot gives no type, and the upload is sent without one.
    String contentType = null;
      final String filename = file.getName();

      if (filename != null && filename.length() > 2) {
        int dotPos = filename.lastIndexOf('.') + 1;

        int recordCount = filename.length();
        if (dotPos > 0 && dotPos < recordCount - 1) {
          contentType = mimeTypes.getMimeTypeFromExtension(filename.substring(dotPos, recordCount));
        }

      }

      addAttachment(objectId, file, contentType, callback);
  }

  /**
   * Attaches (adds) the file as an attachment to the feature by feature Id. The
   * method is not supported for feature collection layer.
   * @param objectId the Object id of the feature in the layer
   * @param file the file to add as an attachment
   * @param mime the mime type of the attachment
   * @param callback the call back function used to obtain the results of the add attachment.
   */
  public void addAttachment(int objectId, File file, String mime, final CallbackListener<FeatureEditResult> callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }

    AttachmentParams params = new AttachmentParams();
    params.setObjectId(objectId);

    params.setFile(file);

    if (mime != null && mime.length() > 0) {
      params.setContentType(mime);
    }
    params.setUrl(getUrl());

    final String url = params.getUrl();
    String message = ">>>>>>add Attachments:" + url;

    AddAttachmentTask task = new AddAttachmentTask(params, new TaskListener<FeatureEditResult>() {
      @Override
      public void onError(Throwable e) {
        String message = "!!!!!add Attachments:" + url;

        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      @Override
      public void onCompletion(short taskId, FeatureEditResult result) {
        if (taskId == 1) {
          String message = "<<<<<add attachments:" + url;

          callback.onCallback(result);
        } else {

          String message = "XXXXXadd attachments:" + url;
        }
      }
    });
    try {
      ThreadPoolManager.secondaryExecutor.submit(task);
    } catch (RejectedExecutionException e) {
      return;
    }
  }

  /**
   * Removes a set of attachments being specified by their ids from the server
   * instance. This method is not supported for feature collection layer.
   * @param objectId feature id in the feature layer
   * @param attachmentids ids of attachments
   * @param callback callback to deliver the operation results.
   */
  public void deleteAttachments(int objectId, int[] attachmentids, final CallbackListener<FeatureEditResult[]> callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    AttachmentParams params = new AttachmentParams();
    params.setObjectId(objectId);
    params.setAttachmentIds(attachmentids);
    params.setUrl(getUrl());

    final String url = params.getUrl();
    String message = ">>>>>>delete Attachments:" + url;

    DeleteAttachmentsTask task = new DeleteAttachmentsTask(params, new TaskListener<FeatureEditResult[]>() {
      @Override
      public void onError(Throwable e) {
        String message = "!!!!!delete Attachments:" + url;
        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      @Override
      public void onCompletion(short taskId, FeatureEditResult[] result) {
        if (taskId == 1) {
          String message = "<<<<<delete attachments:" + url;
          callback.onCallback(result);
        } else {
          String message = "XXXXXdelete attachments:" + url;
        }
      }
    });

    try {
      ThreadPoolManager.secondaryExecutor.submit(task);
    } catch (RejectedExecutionException e) {
      return;
    }
  }

  /**
   * Queries the attachment infos of the specified feature. This method is not
   * supported for feature collection layer.
   * @param objectId object id of a feature
   * @param callback callback to deliver the operation results
   */
  public void queryAttachmentInfos(int objectId, final CallbackListener<AttachmentInfo[]> callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    AttachmentParams params = new AttachmentParams();
    params.setObjectId(objectId);
    params.setUrl(getUrl());

    final String url = params.getUrl();
    String message = ">>>>>>query Attachments:" + url;

    FetchAttachmentsTask task = new FetchAttachmentsTask(params, new TaskListener<AttachmentInfo[]>() {
      @Override
      public void onError(Throwable e) {
        String message = "!!!!!query Attachments:" + url;

        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      @Override
      public void onCompletion(short taskId, AttachmentInfo[] result) {
        if (taskId == 1) {
          String message = "<<<<<query attachments:" + url;
          callback.onCallback(result);
        } else {

          String message = "XXXXXquery attachments:" + url;
        }
      }
    });
    try {
      ThreadPoolManager.secondaryExecutor.submit(task);
    } catch (RejectedExecutionException e) {
      return;
    }
  }

  /**
   * Commits a list of add, update, or delete operations to the server. <br>
   * <b>Not supported by feature collection layer.</b>
   * @param adds adding graphics set
   * @param deletes deleting graphic set
   * @param updates updating graphic set
   * @param callback deliver operation result for adding, deleting and updating.
   */
  public void applyEdits(final Graphic[] adds, final Graphic[] deletes, final Graphic[] updates,
      final CallbackListener<FeatureEditResult[][]> callback) {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    ApplyEditsParams params = new ApplyEditsParams();
    params.adds = adds;
    // The server takes object ids for deletes. A graphic without an id is sent as -1.
    params.deletes = toObjectIds(deletes);
    params.updates = updates;
    params.setSpatialReference(getSpatialReference());
    params.setUrl(getUrl());

    final String url = params.getUrl();
    ApplyEditsTask task = new ApplyEditsTask(params, new TaskListener<FeatureEditResult[][]>() {
      @Override
      public void onError(Throwable e) {
        String message = "!!!!!applyEdits:" + url;

        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      @Override
      public void onCompletion(short taskId, FeatureEditResult[][] result) {
        if (taskId == 1) {
          String message = "<<<<<applyEdits:" + url;
          // Local graphics are updated before the caller's callback runs. If that update fails,
          // the callback gets onError and then onCallback as well.
          applyEditResults(adds, deletes, updates, result, callback);
          callback.onCallback(result);
        } else {
          String message = "XXXXXapplyEdits:" + url;
        }
      }
    });

    try {
      ThreadPoolManager.secondaryExecutor.submit(task);
    } catch (RejectedExecutionException e) {
      return;
    }
  }

  /*
   * Update the local objects.
   */
  final void applyEditResults(final Graphic[] adds, final Graphic[] deletes, final Graphic[] updates,
      FeatureEditResult[][] result, final CallbackListener<FeatureEditResult[][]> callback) {
    try {
      // A result is expected to have three arrays, in the order adds, deletes, updates. Each array
      // is indexed like the matching input array, for example result[0][i] belongs to adds[i].
      if (result == null || result.length != 3) {
        return;
      }
      if (adds != null && adds.length > 0) {
        String message;
        List<Graphic> addedList = new ArrayList<Graphic>();
        for (int i = 0; i < result[0].length; i++) {
          if (result[0][i].isSuccess()) {
            final Map<String, Object> attributes = adds[i].getAttributes();
            // Successfully added features are stored locally with the object id and global id
            // assigned by the server. Failed adds are left out.
            attributes.put(objectIdField, result[0][i].getObjectId());
            attributes.put(layerInfo.getGlobalIdField(), result[0][i].getGlobalId());
            addedList.add(new Graphic(adds[i].getGeometry(), null, attributes, null));
          }
        }
        message = "Added Features:" + addedList.size();
        addNewGraphics(addedList.toArray(new Graphic[0]));
      }

      if (deletes != null && deletes.length > 0) {
        String message;
        List<Integer> deletedList = new ArrayList<Integer>();
        for (int i = 0; i < result[1].length; i++) {
          if (result[1][i].isSuccess()) {
            deletedList.add(result[1][i].getObjectId());
          }
        }
        removeGraphicsByIds(deletedList);
        message = "deleted Features:" + deletedList.size();
      }

      if (updates != null && updates.length > 0) {
        String message;
        List<Graphic> updateList = new ArrayList<Graphic>();
        for (int i = 0; i < result[2].length; i++) {
          // Null entries in the updates array are skipped, even when the server reports success
          // for them.
          if (result[2][i].isSuccess() && updates[i] != null) {
            updateList.add(new Graphic(updates[i].getGeometry(), null, updates[i].getAttributes(), null));
          }
        }
        updateExistingGraphics(updateList.toArray(new Graphic[0]));
        message = "Updated Features:" + updateList.size();
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "Failed when updating local features.",
          new IllegalArgumentException("The applyEdits failed.\n" + e));
      callback.onError(e);
    }
  }

  /**
   * Server object ids are mapped to the layer's graphic ids before removal. Ids with no local
   * graphic are ignored.
   */
  private void removeGraphicsByIds(List<Integer> deletedList) {
    if (deletedList.isEmpty()) {
      return;
    }
    Map<Integer, Integer> graphicsById = getGraphicIdMap();
    for (final Integer id : deletedList) {
      final Integer deletedID = graphicsById.get(id);
      if (deletedID != null) {
        removeGraphic(deletedID);
      }
    }
  }

  private int[] toObjectIds(Graphic[] deletes) {
    int[] objIDs = null;
    if (deletes != null && deletes.length > 0) {
      objIDs = new int[deletes.length];
      for (int i = 0; i < deletes.length; i++) {
        final Integer objectID = (Integer) deletes[i].getAttributeValue(objectIdField);
        objIDs[i] = objectID != null ? objectID.intValue() : -1;
      }
    }
    return objIDs;
  }

  /**
   * Returns a flag that marks if the layer allows the features to be edited.
   * <br>
   * Feature collections are never editable.
   * @return the flag of the feature layer having update capabilities
   */
  public boolean isEditable() {
    if (featureCollection) {
      return false;
    }

    return editable;
  }

  /**
   * Queries for feature set that fulfills the conditions defined in the query.
   * @param query the query used for the feature layer search
   * @param callback callback for layer data that fulfill the query specified by
   *          query
   */
  public void queryFeatures(final Query query, final CallbackListener<FeatureSet> callback) {
    final Query defaultQuery = applyDefaultFilters(query);
    if (canQueryLocally(defaultQuery)) {
      // The last argument is true, so results only go to the caller and the layer's graphics are
      // not changed.
      queryCachedFeatures(defaultQuery, new FeatureSetCallback(callback, null, true, null, true, true));
    } else {
      queryServer(defaultQuery, new FeatureSetCallback(callback, null, true, null, true, false), false);
    }
  }

  /**
   * Queries the layer for a list of feature IDs that satisfy the given query.
   * @param query query for searching
   * @param callback the callback used for returning the ids, null when the
   *          layer has no features that fulfill the search
   */
  public void queryIds(final Query query, final CallbackListener<int[]> callback) {
    Query defaultQuery = applyDefaultFilters(query);
    if (canQueryLocally(defaultQuery)) {
      queryCachedIds(defaultQuery, callback);
    } else {
      queryServerIds(defaultQuery, callback);
    }
  }

  /**
   * This decides between answering from the graphics already held by the layer and asking the
   * server. Because applyDefaultFilters has already folded the definition expression into the
   * where clause, any definition expression sends the query to the server.
   */
  private boolean canQueryLocally(final Query query) {
    if (nativeHandle == 0) {
      return false;
    }
    if (featureCollection) {
      // Always try local query if we are in feature collection mode.
      return true;
    }
    boolean result = false;
    if (query != null) {
      final String expression = query.getWhere();
      boolean hasWhereClause = expression != null && expression.length() > 0;

      boolean hasOutFieldsFilter = options.outFields != null;
      if (hasOutFieldsFilter) {
        // Out fields of exactly {"*"} count as no filter. setOutFields never appends the object id
        // field to a list that contains "*", so that array keeps its single entry.
        hasOutFieldsFilter = !(options.outFields.length == 1 && "*".equals(options.outFields[0]));
      }

      boolean hasOutSpatialReferenceFilter = false;
      if (query.getOutSpatialReference() != null && query.getInSpatialReference() != null) {
        hasOutSpatialReferenceFilter = !query.getOutSpatialReference().equals(query.getInSpatialReference());
      }

      // The local cache holds geometries in the layer's spatial reference. A query in any other
      // input reference must therefore go to the server.
      if (query.getInSpatialReference() != null
          && !EsriJsonUtils.isSameSpatialReference(query.getInSpatialReference(), getSpatialReference())) {
        hasOutSpatialReferenceFilter = true;
      }

      if (hasOutSpatialReferenceFilter || hasOutFieldsFilter || hasWhereClause) {
        return false;
      }

      switch (options.mode) {
        case SNAPSHOT:
          // In snapshot mode every feature is fetched at once. After the first load completes, any
          // query without a where clause, field or reference filter can be answered locally,
          // whatever its geometry.
          if (isInitialized() && queryHandler.loaded.get()) {
            result = true;
            if (SpatialRelationship.INTERSECTS == query.getSpatialRelationship() && query.getGeometry() != null) {
              if (query.getGeometry() instanceof Envelope) {
                result = true;
              }
            }
          }
          break;
        case ONDEMAND:
          // In on-demand mode only the current view extent is guaranteed to be loaded. A local
          // answer is given only for an intersects query whose envelope lies fully inside that
          // extent, for example a view of 0..100 by 0..50 and a query envelope of 10..20 by
          // 10..20. Selection mode has no case here, so it always goes to the server unless the
          // layer is a feature collection.
          if (isInitialized() && queryHandler.loaded.get() && !hasWhereClause) {
            if (SpatialRelationship.INTERSECTS == query.getSpatialRelationship() && query.getGeometry() != null) {
              if (query.getGeometry() instanceof Envelope) {
                Envelope filterEnv = (Envelope) query.getGeometry();
                Envelope keepEnv = getExtentEnvelope();
                // the current extent must contain the query envelope.
                if (keepEnv != null && !keepEnv.isEmpty()) {
                  if (keepEnv.getXMax() >= filterEnv.getXMax() && keepEnv.getYMax() >= filterEnv.getYMax()
                      && keepEnv.getXMin() <= filterEnv.getXMin() && keepEnv.getYMin() <= filterEnv.getYMin()) {
                    result = true;
                  }
                }
              }
            }
          }
          break;
      }
    }

    String message = "local query :" + result;

    return result;
  }

  /**
   * Creates a new graphic with feature template specified by the argument
   * template. If the template is null then a new graphic with only the object
   * id attribute is created.
   * @param template the feature template
   * @param geometry geometry of the feature
   * @return new graphic
   */
  public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) {
    // A template's prototype map is used as is. Without a template the graphic gets only the
    // object id key, with a null value, so the server assigns the id.
    Map<String, Object> graphicAttributes = new LinkedHashMap<String, Object>();
    if (template != null) {
      graphicAttributes = template.getPrototype();
    } else if (objectIdField != null && objectIdField.length() > 0) {
      graphicAttributes.put(objectIdField, null);
    }
    return new Graphic(geometry, null, graphicAttributes, null);
  }

  /**
   * Creates a new Graphic from the first template of the feature type.
   * @param type feature type
   * @param geometry feature geometry
   * @return new graphic, or null when the type has no templates
   */
  public Graphic createFeatureWithType(FeatureType type, Geometry geometry) {
    // Only the first template of the type is used. The result is null when the type has none.
    FeatureTemplate[] templates = type.getTemplates();
    if (templates != null && templates.length > 0) {
      return createFeatureWithTemplate(templates[0], geometry);
    } else {
      return null;
    }
  }

  /**
   * Returns whether the layer is a table or a feature layer.
   * @return true if it is a table, false otherwise.
   */
  public boolean isTable() {
    return table;
  }

  /**
   * Get type definitions of the feature.
   * @return arrays of feature types
   */
  public FeatureType[] getTypes() {
    FeatureType[] types = null;
    if (layerInfo == null) {
      types = null;
    } else {
      types = layerInfo.getTypes();
    }
    return types;
  }

  /**
   * Query for the feature type with specified name.
   *
   * @param type The name of the feature type.
   * @return The type with name.
   */
  public FeatureType getType(String type) {
    if (layerInfo == null) {
      return null;
    }
    return layerInfo.getType(type);
  }

  /**
   * Get template definitions of the feature.
   *
   * @return the templates of the feature
   */
  public FeatureTemplate[] getTemplates() {
    if (layerInfo == null) {
      return null;
    }
    List<FeatureTemplate> templates = layerInfo.getTemplates();
    return templates == null ? null : templates.toArray(new FeatureTemplate[0]);
  }

  /**
   * Gets the out field names requested in queries.
   * @return fields fields names
   */
  public String[] getOutFields() {
    if (options.outFields == null) {
      return null;
    } else {
      // The internal array is returned, so changing its contents changes the fields of later
      // queries.
      return options.outFields;
    }
  }

  /**
   * Gets the name of the object id field.
   * @return fields names
   */
  public String getObjectIdField() {
    // An empty field name is reported as null.
    if (objectIdField != null && objectIdField.length() > 0) {
      return objectIdField;
    } else {
      return null;
    }
  }

  /**
   * Gets field that can indicate the types of the feature.
   * @return type id field
   */
  public String getTypeIdField() {
    if (layerInfo != null) {
      return layerInfo.getTypeIdField();
    } else {
      return null;
    }
  }

  /**
   * Gets the display field of the layer.
   * @return display field name
   */
  public String getDisplayField() {
    if (layerInfo != null) {
      return layerInfo.getDisplayField();
    } else {
      return null;
    }
  }

  /**
   * Gets field that contains the global ID.
   * @return global ID field
   */
  public String getGlobalIdField() {
    if (layerInfo != null) {
      return layerInfo.getGlobalIdField();
    } else {
      return null;
    }
  }

  /**
   * Names are trimmed, and the object id field is appended unless it is already present or "*" is
   * requested. For example, {"NAME "} with id field "OBJECTID" becomes {"NAME", "OBJECTID"}. Null
   * or empty input clears the out fields.
   */
  private void setOutFields(String[] fields) {
    if (fields != null && fields.length > 0) {
      ArrayList<String> newFields = new ArrayList<String>();
      for (String fieldName : fields) {
        newFields.add(fieldName.trim());
      }
      if (objectIdField != null && objectIdField.length() > 0 && !newFields.contains(objectIdField)
          && !newFields.contains("*")) {
        newFields.add(objectIdField);
      }
      options.outFields = newFields.toArray(new String[0]);
    } else {
      options.outFields = null;
    }
  }

  /**
   * Returns a flag that marks whether the layer has attachments. Always false
   * for a feature collection layer.
   * @return the flag indicating this layer has attachments.
   */
  public boolean hasAttachments() {
    if (layerInfo == null) {
      return false;
    } else {
      if (featureCollection) {
        return false;
      }
      return layerInfo.hasAttachments();
    }
  }

  /**
   * Retrieves the attachment with the specified id. This method is not
   * supported for feature collection layer.
   * @param objectId the object id of the feature
   * @param attachmentId the id of the attachment
   * @return the input stream for attachment binary data
   * @throws Exception exception from fetching attachment
   */
  public InputStream retrieveAttachment(int objectId, int attachmentId) throws Exception {
    if (featureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }

    // The request has the form <layer url>/<objectId>/attachments/<attachmentId>. For example,
    // object 12 and attachment 3 give ".../12/attachments/3".
    final StringBuilder queryAttachmentURL = new StringBuilder(getUrl());
    queryAttachmentURL.append('/');
    queryAttachmentURL.append(objectId);
    queryAttachmentURL.append("/attachments/");
    queryAttachmentURL.append(attachmentId);
    final Map<String, String> params = new HashMap<String, String>();
    // request with f=json
    params.put("f", "json");

    return AuthorizedRequest.fetchStream(queryAttachmentURL.toString(), params);
  }

  /**
   * Clears the layer.
   */
  public void clear() {
    // This also stops the expiration timer thread. finalize calls it for that reason.
    this.removeAll();
    if (expirationTimer != null) {
      try {
        expirationTimer.cancel();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Gets the type of geometry contained in the feature layer.
   * @return geometry type
   */
  public Geometry.Type getGeometryType() {
    if (layerInfo == null) {
      return null;
    } else {
      return layerInfo.getGeometryType();
    }
  }

  /**
   * Gets the name of the underlying feature layer.
   * @return the name String of the feature layer
   */
  @Override
  public String getName() {
    return name;
  }

  final Envelope getExtentEnvelope() {
    Envelope e = null;
    Polygon p = getExtent();
    if (p != null && !p.isEmpty()) {
      e = new Envelope();
      p.queryEnvelope(e);
    }
    return e;
  }

  @Override
  protected void finalize() throws Throwable {
    this.clear();
    super.finalize();
  }

  /**
   * Returns the capabilities string of the service layer.
   * @return the string of supported operations
   */
  public String getCapabilities() {
    if (layerInfo == null) {
      return null;
    } else {
      return layerInfo.getCapabilities();
    }
  }

  /**
   * Gets the pop-up info of the layer.
   * @return the pop-up info of the layer
   */
  public PopupInfo getPopUpInfo() {
    return super.getPopUpInfo(0);
  }

  @Override
  public void setPopUpInfos(Map<Integer, PopupInfo> popUpInfos) {
    // Web map feature collection pop-ups are pointed at this layer's info before they are stored.
    if (featureCollection) {
      for (Map.Entry<Integer, PopupInfo> entry : popUpInfos.entrySet()) {
        final PopupInfo popup = entry.getValue();
        if (popup != null) {
          // Web map feature collection pop-ups use this layer's info.
          if (PopupInfoUtil.isWebMapFeatureCollection(popup)) {
            PopupInfoUtil.setLayer(popup, layerInfo);
          }
        }
      }
    }
    super.setPopUpInfos(popUpInfos);
  }

  final boolean isDisplayReady() {
    // Queries need a sized view and a native object. Until then refreshes stay pending.
    return getWidth() > 0 && getHeight() > 0 && nativeHandle != 0;
  }

  @Override
  public void recycle() {
    // Cancel the pending queries before recycling
    cancelPendingQueries();
    if (expirationTimer != null) {
      expirationTimer.cancel();
    }
    super.recycle();
  }

  @Override
  protected void updateSpatialReferenceStatus(int SRStatus) {
    super.updateSpatialReferenceStatus(SRStatus);
    updateLoadState();
  }

  /**
   * Two events each call this once: the end of initLayer and a spatial reference status update, in
   * either order. The first moves the state from 0 to 1 and the second from 1 to 2, and only the
   * second starts a query. A failed layer at -1 matches neither compare-and-set, so it stays at -1
   * and never queries.
   */
  private void updateLoadState() {
    // If initLayer and the spatial reference update race, compareAndSet lets exactly one of them
    // win each step: when the other call moved 0 to 1 after this one's first step, this call is
    // the second. This makes sure the query is started once, not zero or two times.
    if (loadState.compareAndSet(1, 2)) {
      queryIfReady();
    } else if (!loadState.compareAndSet(0, 1) && loadState.compareAndSet(1, 2)) {
      queryIfReady();
    }
  }

  private int[] getSelectionIds() {
    int[] results = null;
    if (nativeHandle != 0) {
      results = nativeGetSelectionIDs(nativeHandle);
      if (results != null) {
        // Callers search this array with Arrays.binarySearch, which needs it to be sorted.
        Arrays.sort(results);
      }
    }
    return results;
  }

  private void setSelectionIds(int[] ids, boolean skipPending) {
    if (nativeHandle != 0 && ids != null) {
      nativeSetSelectionIDs(nativeHandle, ids, skipPending);
    }
  }

  private void unselectGraphic(int id) {
    if (nativeHandle != 0) {
      nativeUnselectGraphic(nativeHandle, id);
    }
  }

  /**
   * The result is -1 when there is no native object or no graphic.
   */
  private int addSelectedGraphic(Graphic gra) {
    if (nativeHandle != 0 && gra != null) {
    {
      final Geometry geo = gra.getGeometry();
        return nativeAddSelectedGraphic(nativeHandle, geo == null ? null : GeometryEngine.geometryToEsriShape(geo),
                                        attributesToJson(gra.getAttributes()));
      }
    }
    return -1;
  }

  private void applyGraphicVisibility() {
    final int ids[] = getGraphicIDs();
    if (ids != null) {
      for (final int id : ids) {
        final Graphic gra = getGraphic(id);
        if (gra != null) {
          setGraphicVisible(gra.getUid(), isGraphicVisible(gra));
        }
      }
    }
  }

  /**
   * The first attribute whose key matches "visible" in any case decides visibility. An integer 0
   * hides the graphic. Any other integer, a null value or a non-integer such as "false" leaves it
   * visible.
   */
  private static boolean isGraphicVisible(final Graphic gra) {
    boolean visible = true;
    final Map<String, Object> attrs = gra.getAttributes();
    if (attrs != null && attrs.keySet() != null) {
      for (final String key : attrs.keySet()) {
        if (key.equalsIgnoreCase("visible")) { // reserved word for
          // graphic visibility
          final Object value = attrs.get(key);
          if (value != null) {
            try {
              visible = Integer.parseInt(value.toString()) == 0 ? false : true;
            } catch (NumberFormatException e) {
              visible = true;
            }
          }
          break;
        }
      }
    }
    return visible;
  }

  native int[] nativeGetSelectionIDs(long handle);

  native boolean nativeSetSelectionIDs(long handle, int[] selectionIDs, boolean raiseCallback);

  native boolean nativeRemoveAllSelection(long handle);

  native boolean nativeUnselectGraphic(long handle, int selectionID);

  native void nativeSetSelectionSymbol(long handle, String symbolJson);

  native String nativeGetSelectionSymbol(long handle);

  native int nativeAddSelectedGraphic(long handle, byte[] geometry, String attributesJsonString);

  native int[] nativeQueryOIDs(long handle, int[] uids, byte[] geometry, String oidField);

  native int[] nativeQueryFeaturesGID(long handle, int[] uids, byte[] geometry, String oidField);

  /**
   * This is the snapshot strategy: one query for the full extent in the service's default spatial
   * reference. It is also the base class of the other modes. For feature collections, loaded
   * starts true because all data is already held locally.
   */
  class QueryHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    boolean needsRefresh = true;
    AtomicBoolean loaded = new AtomicBoolean(featureCollection);

    public boolean checkRefresh() {
      if (needsRefresh) {
        if (featureCollection) {
          needsRefresh = false;
        } else {
          refreshData();
        }
      }
      // It always returns false. Callers in snapshot mode do not use the result.
      return false;
    }

    public void refreshData() {
      if (featureCollection) {
        return;
      }
      // canQueryLocally stays false until the new fetch completes.
      loaded.getAndSet(false);
      // If the display has no size or native object yet, needsRefresh stays true, so a later check
      // retries.
      if (isDisplayReady()) {
        cancelPendingQueries();
        needsRefresh = false;
        queryExtent(getFullExtent(), getDefaultSpatialReference());
      }
    }

    final void queryExtent(Envelope extent, SpatialReference sr) {
      if (extent != null && !extent.isEmpty()) {
        Query query = new Query();
        query.setGeometry(extent);
        query.setInSpatialReference(sr);
        query = applyDefaultFilters(query);
        // The result replaces all graphics, since both the add and update flags are false. The
        // loaded flag is set once it has been applied.
        queryServer(query, new FeatureSetCallback(null, extent, false, loaded, false, false), true);
      }
    }
  }

  final class OnDemandHandler extends QueryHandler {
    private static final long serialVersionUID = 1L;

    private Envelope lastExtent = null;

    /**
     * A new query is needed when a refresh is pending, when nothing was queried yet, or when the
     * view has left the last buffered extent. It returns true when no query was started.
     */
    @Override
    public final boolean checkRefresh() {
      Envelope viewExtent = getExtentEnvelope();
      boolean refreshed = true;
      if (featureCollection) {
        needsRefresh = false;
      } else {
        if (needsRefresh || lastExtent == null) {
          refreshData();
          refreshed = false;
        } else {
          boolean inExtent = isContained(lastExtent, viewExtent);
          if (!inExtent) {
            refreshData();
            refreshed = false;
          }
        }
      }

      return refreshed;
    }

    @Override
    public final void refreshData() {
      if (featureCollection) {
        return;
      }
      final Envelope viewExtent = getExtentEnvelope();
      loaded.getAndSet(false);
      // Queries for an older extent are cancelled before the new one, so results for a stale
      // extent are not applied.
      cancelPendingQueries();
      if (isDisplayReady() && viewExtent != null && !viewExtent.isEmpty()) {
        // The buffered extent is remembered, so panning inside the buffer does not query again.
        lastExtent = expandExtent(viewExtent);
        needsRefresh = false;
        queryExtent(lastExtent, outerLayer().getSpatialReference());
      }
    }

    /*
     * Use the intersection of the projected extent of the layer and the buffered view extent
     * instead of just enlarging the view extent.
     */
    private Envelope expandExtent(Envelope viewExtent) {
      Envelope bufferExtent = viewExtent;
      if (viewExtent != null && !viewExtent.isEmpty() && bufferFactor > 0) {
        final Envelope projectedExtent = outerLayer().getProjectedExtent();
        // Add buffer zone
        final Point center = viewExtent.getCenter();
        // With a buffer factor of 1 the ratio is 3. A 100 by 50 view becomes a 300 by 150 envelope
        // around the same center. A factor of 0 or less skips buffering.
        final double ratio = 1 + bufferFactor * 2.0;
        final double w = viewExtent.getWidth() * ratio;
        final double h = viewExtent.getHeight() * ratio;
        final Envelope envelope = new Envelope(center, w, h);
        // Normalize the envelope.
        envelope.normalize();
        // The view extent has intersection
        if (projectedExtent != null && !projectedExtent.isEmpty()) {
          if (projectedExtent.intersect(envelope)) {
            // Intersects the projected extent.
            bufferExtent = new Envelope(
                Math.min(viewExtent.getXMin(), Math.max(projectedExtent.getXMin(), envelope.getXMin())),
                Math.min(viewExtent.getYMin(), Math.max(projectedExtent.getYMin(), envelope.getYMin())),
                Math.max(viewExtent.getXMax(), Math.min(projectedExtent.getXMax(), envelope.getXMax())),
                Math.max(viewExtent.getYMax(), Math.min(projectedExtent.getYMax(), envelope.getYMax())));
          } else {
            // The extent is not included in the projected extent.
            bufferExtent = viewExtent;
          }
        }
      }
      return bufferExtent;
    }

    /**
     * Returns false when either extent is null or empty, so an empty view always causes a refresh.
     */
    private static boolean isContained(Envelope outer, Envelope inner) {
      boolean contained = outer != null && !outer.isEmpty() && inner != null && !inner.isEmpty();
      if (contained) {
        contained = outer.getXMin() <= inner.getXMin() && outer.getYMin() <= inner.getYMin()
            && outer.getXMax() >= inner.getXMax() && outer.getYMax() >= inner.getYMax();
      }
      String message = "in buffer: " + contained;
      return contained;
    }

    private ArcGISFeatureLayer outerLayer() {
      return ArcGISFeatureLayer.this;
    }
  }

  /**
   * In selection mode nothing is loaded automatically. Features enter the layer only through
   * selectFeatures.
   */
  final class SelectionHandler extends QueryHandler {
    private static final long serialVersionUID = 1L;

    public SelectionHandler() {
      needsRefresh = false;
    }

    @Override
    public final void refreshData() {
    }

    @Override
    public final boolean checkRefresh() {
      return true;
    }
  }

  /**
   * The first constructor's replaceGraphics argument sets addGraphics, and its addSelection
   * argument sets updateGraphics.
   */
  final class FeatureSetCallback implements CallbackListener {
    final CallbackListener<FeatureSet> callback;
    final Envelope extent;// the queried extent
    final AtomicBoolean pending;
    final boolean skipApply; // skip applying the result to the layer.
    final boolean addGraphics;
    final boolean updateGraphics;

    final SELECTION_METHOD selectionMethod;

    boolean ignoreFirst = true;

    FeatureSetCallback(CallbackListener<FeatureSet> callback, Envelope extent, boolean replaceGraphics,
        AtomicBoolean pending, boolean addSelection, boolean skipApply) {
      this.callback = callback;
      this.extent = extent;
      this.selectionMethod = null;
      this.pending = pending;
      this.addGraphics = replaceGraphics;
      this.updateGraphics = addSelection;
      this.skipApply = skipApply;
    }

    FeatureSetCallback(CallbackListener<FeatureSet> callback, SELECTION_METHOD selectionMethod, boolean skipApply) {
      this.callback = callback;
      this.extent = null;
      this.selectionMethod = selectionMethod;
      this.pending = null;
      this.addGraphics = false;
      this.updateGraphics = true;
      this.skipApply = skipApply;
    }

    @Override
    public final void onError(Throwable e) {
      Log.e("ArcGIS", "ArcGISFeatureLayer.FeatureSetCallback.onError", e);
      if (callback != null) {
        callback.onError(e);
      } else {
        Log.e("ArcGIS", "FeatureSetCallback.onError", e);
      }
    }

    final public void onCallback(Object result) {
      dispatchResult((FeatureSet) result);
    }

    private void dispatchResult(final FeatureSet result) {
      FeatureSet cacheResult = result;
      // A thread interrupted by cancelPendingQueries means the result is stale. It is not applied
      // and loaded is not set, but the caller's callback still receives it.
      boolean cancel = Thread.currentThread().isInterrupted();
      if (cancel) {
        String message = "XXXXX" + getUrlHashCode() + "," + " onCallback";
      } else {
        try {
          if (!skipApply) {
            // Create graphic from feature set
            if (selectionMethod != null) {
              String message = "+++ toSelections,selectionMode:" + selectionMethod;
              applySelection(cacheResult, selectionMethod);
            } else if (updateGraphics) {
              updateExistingGraphics(cacheResult == null ? null : cacheResult.getGraphics());
            } else if (addGraphics) {
              addNewGraphics(cacheResult == null ? null : cacheResult.getGraphics());
            } else {
              updateGraphics(cacheResult);
            }
          }
          if (pending != null) {
            // Setting loaded after applying the result lets canQueryLocally answer later queries
            // from the layer.
            pending.getAndSet(true);
          }
        } catch (Exception e) {
          onError(e);
        }
      }
      if (callback != null) {
        this.callback.onCallback(cacheResult);
      }
    }

  }

}
