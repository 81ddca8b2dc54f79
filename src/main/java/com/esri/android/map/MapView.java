/*
 * Hosts a map inside an Android ViewGroup: a MapSurface child renders the layers, and a callout
 * view and an optional Bing logo view sit above it. Gesture hooks (panByPointerMove, onPointerUp,
 * onPinchStart/Move/End) and the public zoom and center methods drive the surface, wrapping each
 * step in optional listener pre/post callbacks and refreshing feature layers when a gesture or
 * animation ends. A web map is loaded by WebMapLoader: its worker thread reads the map and sorts
 * each layer into a numeric type code, then onPostExecute builds the layer objects on the UI
 * thread and adds them. Status from the loader and the layers is posted as messages to one
 * Handler. That Handler tracks whether the map is initialized through the surface's initState,
 * which the first layer decides. Most public methods first check that mapSurface is non-null (it
 * is null in the layout editor) or that the map is loaded.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.esri.android.helpers.EsriUtils;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.executor.tasks.MapServiceTask;
import com.esri.core.internal.metadata.MapServiceInfo;
import com.esri.core.internal.catalog.BaseMap;
import com.esri.core.internal.catalog.Item;
import com.esri.core.internal.catalog.WebMap;
import com.esri.core.internal.catalog.WebMapLayer;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Registers itself as its own hierarchy-change listener in applyXmlAttributes; the two callbacks
 * below do nothing.
 */
public class MapView extends ViewGroup implements
        ViewGroup.OnHierarchyChangeListener {

    private static final String TAG = "ArcGIS";

    /**
     * Shared by FlingAnimation and CenterAnimation as their duration. It is static, so changing it
     * affects every MapView in the process.
     */
    static int animationDuration = 500; // milliseconds

    static int zoomDuration = 500; // milliseconds

    /**
     * FlingAnimation divides the fling velocity by this to get a step per frame. For example, a
     * velocity of 300 gives a step of 10, and the larger step component is then capped at this
     * value.
     */
    static float flingScale = 30;

    /**
     * With the default of false, applyPinch only zooms and never rotates, whatever the gesture
     * reports.
     */
    private boolean allowRotationByPinch = false;

    /**
     * The surface the map content is rendered on.
     */
    final MapSurface mapSurface;

    /**
     * Set by onSizeChanged and zero until the first size change. zoomin and zoomout use the half
     * sizes as the zoom center, so before layout they zoom about the top-left corner.
     */
    int halfWidth;

    int halfHeight;

    /**
     * applyInitialExtent divides the extent width by this to get map units per pixel. For example,
     * an extent 2000 units wide in a 1000 px view gives a resolution of 2.
     */
    int width;

    int height;

    /**
     * Remembered so applyInitialExtent can apply the rotation again once the surface is ready.
     * That method truncates it to int first, so an angle such as 0.5 is treated as no rotation
     * there.
     */
    double rotationAngle = 0.0;

    /**
     * Written by WebMapLoader on its worker thread and read later on the UI thread, by the layer
     * constructors in addLayersToMap and by applyInitialExtent, which treats it as WGS 84
     * coordinates.
     */
    Envelope initialExtent = null;

    /**
     * Parses the initExtent attribute in the default locale, so the accepted decimal separator
     * depends on the device locale.
     */
    static NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Midpoint of the two pinch pointers in view pixels. onPinchStart and onPinchMove set it,
     * applyPinch zooms about it, and onPinchEnd passes it to the zoom listener before resetting it
     * to 0.
     */
    private float pinchCenterX;

    private float pinchCenterY;

    /**
     * Created lazily by getLocationService; restoreState replaces it with a new instance when the
     * saved state says GPS was on.
     */
    LocationService locationService;

    /**
     * Set from the gpsSymbol XML attribute. It is wrapped in a PictureMarkerSymbol each time a
     * LocationService is created.
     */
    Drawable gpsSymbol;

    /**
     * Created by getCallout at the end of applyXmlAttributes, so it is non-null after construction
     * except in the layout editor, where that method returns early.
     */
    Callout callout = null;

    /**
     * Resource id from the calloutStyle attribute; -1 means no style was given.
     */
    private int calloutStyle = -1;

    /**
     * Set when zoomByFactor hides a visible callout. CalloutAnimationListener shows the callout
     * again at the end of the animation and clears this flag.
     */
    boolean calloutWasShowing = false;

    /**
     * Needed to build Bing layers in addLayersToMap. A null or blank value makes that step post
     * INIT_FAILED_BING_LAYER instead.
     */
    String appId = null;

    /**
     * Created by updateBingLogo when the first Bing layer that has a logo bitmap finishes loading.
     * Afterwards the code only switches it between VISIBLE and INVISIBLE.
     */
    BingLogoView bingLogoView = null;

    /**
     * Image view that shows the Bing logo bitmap scaled to a physical width chosen from how many
     * inches the map view spans.
     */
    final class BingLogoView extends ImageView {

        /**
         * Unscaled source bitmap. fitLogo reads it and never modifies it.
         */
        Bitmap logo;

        public BingLogoView(Context context) {
            super(context);
            // No background and not clickable, so only the logo image is drawn and taps are not
            // taken as clicks by this view.
            setBackgroundDrawable(null);
            this.setClickable(false);
        }

        public final void setLogo(Bitmap logo) {
            this.logo = logo;
        }

        /**
         * Converts the map's smaller side to inches, picks a logo width in inches for that size
         * class, and scales the bitmap to it. For example, with xdpi = ydpi = 160 and a 480x800 px
         * map: the smaller side is 3 inches, which is above 2.7, so targetW = 96 px and targetH =
         * 34 px. If no logo is set, the view is left unchanged.
         */
        public final void fitLogo() {

            final Bitmap logo = this.logo;
            if (logo != null) {
                // get original bitmap size
                int width = logo.getWidth();
                int height = logo.getHeight();
                // create target size
                WindowManager wm = (WindowManager) MapView.this.getContext()
                        .getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int targetW = width;
                // abstract screen density of the context (application)
                final float density = (float) Math
                        .sqrt(metrics.xdpi * metrics.ydpi);
                // convert dimension values from pixels to inches
                final float minsizeinch = Math.min(MapView.this.getWidth(),
                        MapView.this.getHeight()) / density;
                // The three conditions together cover every value, so exactly one assignment runs
                // and the initial value of width is always replaced.
                if (minsizeinch <= 1.25)
                // extremely small screen - logo width is 0.3 inches
                {
                    targetW = (int) (density * 0.30);
                }
                if (minsizeinch > 1.25 && minsizeinch <= 2.7)
                // very small screen - logo width is 0.47 inches
                {
                    targetW = (int) (density * 0.47);
                }
                if (minsizeinch > 2.7)
                // bigger screen than 2.7 x 2.7 inches - logo width is 0.6 inches
                {
                    targetW = (int) (density * 0.60);
                }

                // logo height is width / 2.8
                int targetH = (int) (targetW / 2.8);
                // create a matrix for the transformation
                Matrix matrix = new Matrix();
                // Separate x and y factors map the source size exactly onto targetW x targetH.
                matrix.postScale((float) targetW / width, (float) targetH
                        / height);

                // resize the bitmap
                Bitmap sizedLogo = Bitmap.createBitmap(logo, 0, 0, width,
                        height, matrix, true);

                BitmapDrawable resource = new BitmapDrawable(sizedLogo);

                // CENTER draws the already-sized bitmap without further scaling inside the view
                // bounds.
                this.setScaleType(ScaleType.CENTER);
                this.setImageDrawable(resource);
            }
        }

    }

    /**
     * Returns null in the layout editor, which is why nearly every method here checks mapSurface.
     * Otherwise the surface is added as the first child, at index 0, and receives the status
     * handler. The handler is a field initializer, so it exists before any constructor body runs
     * this.
     */
    private MapSurface createMapSurface(Context context) {
        if (isInEditMode()) {
            return null;
        }

        MapSurface ms = new MapSurface(context, handler);
        addView(ms);
        return ms;
    }

    /**
     * Every constructor creates the surface before applyXmlAttributes. That method may call
     * setExtent or loadWebMap, and both need the surface to exist.
     */
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mapSurface = createMapSurface(context);
        applyXmlAttributes(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurface = createMapSurface(context);
        applyXmlAttributes(context, attrs);
    }

    public MapView(Context context) {
        super(context);
        mapSurface = createMapSurface(context);
        applyXmlAttributes(context, null);
    }

    /**
     * The spatial reference and initial extent are applied only when the surface exists and both
     * arguments are non-null; otherwise the view starts without them.
     */
    public MapView(Context context, SpatialReference sr, Envelope initExtent) {
        super(context);

        mapSurface = createMapSurface(context);

        applyXmlAttributes(context, null);

        if (mapSurface != null && sr != null && initExtent != null) {
            mapSurface.setSpatialReference(sr, initExtent);
        }
    }

    /**
     * Starts loading the web map at once with the given URL, operational-layer flag and
     * properties. No appId is set, so Bing base layers in that map cannot be built.
     */
    public MapView(Context context, String webMapUrl,
            String includeOperationalLayers, String properties) {
        super(context);
        mapSurface = createMapSurface(context);
        applyXmlAttributes(context, null);
        loadWebMap(context, webMapUrl, includeOperationalLayers, properties);
    }

    /**
     * appId is assigned before loading starts, so addLayersToMap, which runs later on the UI
     * thread, can build Bing layers.
     */
    public MapView(Context context, String webMapUrl,
            String includeOperationalLayers, String properties, String appId) {
        super(context);
        mapSurface = createMapSurface(context);
        applyXmlAttributes(context, null);
        this.appId = appId;
        loadWebMap(context, webMapUrl, includeOperationalLayers, properties);
    }

    /**
     * In the layout editor this returns before touching anything. Otherwise it installs the touch
     * listener, the hierarchy listener and a dark gray background. It then reads the known
     * attributes in XML order and finally creates the callout and applies any callout style to it.
     */
    private void applyXmlAttributes(Context context, AttributeSet attrs) {

        if (isInEditMode()) {
            return;
        }

        // Low drawing-cache quality and no animation cache keep memory use down for a view that is
        // redrawn while panning.
        setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

        setAnimationCacheEnabled(false);
        setOnTouchListener(new MapOnTouchListener(context, this));
        setOnHierarchyChangeListener(this);
        setBackgroundColor(Color.DKGRAY);

        // attributes
        if (attrs != null) {
            // Each attribute name is compared with every supported name without regard to case;
            // unknown names are ignored.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {

                // <attr name="initExtent" format="string" />
                if ("initExtent"
                        .compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
                    String ie = attrs.getAttributeValue(i);
                    if (ie != null) {
                        ie = ie.trim();
                        if (ie.length() > 0) {
                            // Expects exactly four numbers in the form "xmin ymin xmax ymax",
                            // separated by single spaces. Only a ParseException is caught and
                            // logged.
                            String[] extentX = ie.split(" ");
                            try {
                                double xmin = numberFormat.parse(extentX[0])
                                        .doubleValue();
                                double ymin = numberFormat.parse(extentX[1])
                                        .doubleValue();
                                double xmax = numberFormat.parse(extentX[2])
                                        .doubleValue();
                                double ymax = numberFormat.parse(extentX[3])
                                        .doubleValue();
                                Envelope env = new Envelope(xmin, ymin, xmax,
                                        ymax);
                                env.normalize();
                                // Zooms with no padding. Before any layer loads, this goes to the
                                // surface in the same way as any later setExtent call.
                                this.setExtent(env, 0);
                            } catch (ParseException e) {
                                Log.e(TAG,
                                        "Can not parse MapView.initExtent from xml",
                                        e);
                            }
                        }
                    }
                }

                if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
                    // -1 is returned when the attribute is not a resource reference, and in that
                    // case the GPS symbol is left unset.
                    int drawableId = attrs.getAttributeResourceValue(i, -1);
                    if (drawableId != -1) {
                        gpsSymbol = getContext().getResources().getDrawable(
                                drawableId);
                    }
                }

                if ("calloutStyle".equalsIgnoreCase(attrs
                        .getAttributeName(i))) {
                    // Only stored here, because the callout does not exist until getCallout runs
                    // after this loop.
                    calloutStyle = attrs.getAttributeResourceValue(i, -1);
                }

                // <attr name="url" format="string" />
                if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
                    // <arcgis:url> may take a WebMap
                    loadWebMap(context, attrs.getAttributeValue(i), null, null);
                }

                // <attr name="appId" format="string" />
                if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))) {
                    // <arcgis:appId> may take a applicationId
                    appId = attrs.getAttributeValue(i);
                }
            }
        }

        // init callout
        getCallout();

        // apply the styleable attributes after callout is instantiated
        // since the styleable attributes might change the callout drawables
        if (calloutStyle != -1) {
            // callout is non-null here because getCallout ran just before.
            callout.setStyle(calloutStyle);
        }
    }

    /**
     * Parses the same attributes as the loop in applyXmlAttributes. It does not check for edit
     * mode, install listeners or create the callout, so calloutStyle is only stored, not applied.
     */
    private void applyAttributeSet(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        for (int i = 0; i < attrs.getAttributeCount(); i++) {

            // <attr name="initExtent" format="string" />
            if ("initExtent"
                    .compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
                String ie = attrs.getAttributeValue(i);
                if (ie != null) {
                    ie = ie.trim();
                    if (ie.length() > 0) {
                        String[] extentX = ie.split(" ");
                        try {
                            double xmin = numberFormat.parse(extentX[0])
                                    .doubleValue();
                            double ymin = numberFormat.parse(extentX[1])
                                    .doubleValue();
                            double xmax = numberFormat.parse(extentX[2])
                                    .doubleValue();
                            double ymax = numberFormat.parse(extentX[3])
                                    .doubleValue();
                            Envelope env = new Envelope(xmin, ymin, xmax, ymax);
                            env.normalize();

                            this.setExtent(env, 0);
                        } catch (ParseException e) {
                            Log.e(TAG,
                                    "Can not parse MapView.initExtent from xml",
                                    e);
                        }
                    }
                }
            }

            if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
                int drawableId = attrs.getAttributeResourceValue(i, -1);
                if (drawableId != -1) {
                    gpsSymbol = getContext().getResources().getDrawable(
                            drawableId);
                }
            }

            if ("calloutStyle".equalsIgnoreCase(attrs.getAttributeName(i))) {
                calloutStyle = attrs.getAttributeResourceValue(i, -1);
            }

            // <attr name="url" format="string" />
            if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
                loadWebMap(context, attrs.getAttributeValue(i), null, null);
            }

            // <attr name="appId" format="string" />
            if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))) {
                /*
                 * <arcgis:appId> may take a applicationId
                 */
                appId = attrs.getAttributeValue(i);
            }
        }
    }

    /**
     * Builds the path of the local tile cache database for a tiled layer.
     */
    private static final String getTileCachePath(Context context,
            TiledServiceLayer layer, int layerIndex) {
        // The file name joins the layer's URL hash and its index, for example
        // "esritiles12345.2.db" in the cache directory. Without a Context the path is null. The
        // index is the layer count when the layer is added, so the same URL added at another
        // position uses a different file.
        String path = null;
        if (context != null) {
            File dir = EsriUtils.getCacheDirectory(context);
            path = new File(dir, new StringBuilder("esritiles")
                    .append(layer.getUrlHashCode()).append(".")
                    .append(layerIndex).append(".db").toString())
                    .getAbsolutePath();
        }
        return path;
    }

    /**
     * Pans by the vector from the new pointer position to the old one; panBy negates it, so the
     * map follows the finger. For example, a finger moving from x = 100 to x = 130 gives diffX =
     * -30 and a surface pan of +30. The listener callbacks run only when the map is loaded.
     */
    final void panByPointerMove(float e1x, float e1y, float e2x, float e2y) {

        float diffX = e1x - e2x;
        float diffY = e1y - e2y;

        if (!this.isLoaded()) {
            return;
        }

        if (panListener == null) {
            // panning
            panBy(diffX, diffY);
        } else {
            panListener.prePointerMove(e1x, e1y, e2x, e2y);
            // panning
            panBy(diffX, diffY);
            panListener.postPointerMove(e1x, e1y, e2x, e2y);
        }
    }

    /**
     * Uses mapSurface without a null check, so callers first check isLoaded. A zero move skips the
     * surface and the callout but still requests a redraw.
     */
    final void panBy(float dx, float dy) {
        if (dx != 0 || dy != 0) {
            mapSurface.pan(-dx, -dy);

            // callout follow the map when panning
            if (callout != null) {
                callout.inner.pan();
                callout.inner.update();
            }
        }

        // tells the UI to redraw
        postInvalidate();
    }

    /**
     * Lets every feature layer reload for the new view. Callers run it once when a gesture or
     * animation ends, not on every frame.
     */
    final void refreshFeatureLayers() {

        if (!this.isLoaded() || mapSurface == null) {
            return;
        }

        for (Layer layer : mapSurface.layers) {
            if (layer instanceof ArcGISFeatureLayer) {
                ((ArcGISFeatureLayer) layer).refresh();
            }
        }
    }

    /**
     * A factor of 2 zooms in one step about the given screen point.
     */
    final void zoomInAt(float x, float y) {
        if (!isLoaded()) {
            return;
        }

        zoomByFactor(x, y, 2.0);
    }

    /**
     * Zooms about the view center, which comes from the sizes stored by onSizeChanged.
     */
    public void zoomin() {
        if (!isLoaded()) {
            return;
        }

        zoomInAt(this.halfWidth, this.halfHeight);
    }

    /**
     * A factor of 0.5 zooms out one step about the given screen point.
     */
    private void zoomOutAt(float x, float y) {
        if (!isLoaded()) {
            return;
        }

        zoomByFactor(x, y, 0.5);
    }

    public void zoomout() {
        if (!isLoaded()) {
            return;
        }

        this.zoomOutAt(halfWidth, halfHeight);
    }

    /**
     * Hides a visible callout for the length of the zoom animation; CalloutAnimationListener shows
     * it again and refreshes feature layers when the animation ends. With a zoom listener,
     * preAction runs now and postAction runs at the end of the animation. The GPS layer refresh
     * below runs right after the animation starts, not when it ends.
     */
    private void zoomByFactor(float x, float y, double zoomFactor) {

        // hide callout if currently shown
        if (callout != null && callout.isShowing()) {
            callout.hide();
            calloutWasShowing = true;
        }

        if (zoomListener == null) {
            mapSurface.animateScale(zoomFactor, x, y, new CalloutAnimationListener());
        } else {
            zoomListener.preAction(x, y, zoomFactor);

            // notify postAction once the zoom animation has finished
            mapSurface.animateScale(zoomFactor, x, y, new CalloutAnimationListener() {
                // Calls super first so the callout and feature layers are restored before the
                // listener sees the finished zoom.
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    zoomListener.postAction(x, y, zoomFactor);
                }
            });
        }

        // refresh the GPS display after zooming
        if (this.locationService != null && this.locationService.isStarted()) {
            this.locationService.gpsLayer.refresh();
        }
    }

    /**
     * Ignores any XML layout parameters, so every child added through inflation fills the whole
     * map.
     */
    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(
            AttributeSet attrs) {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }

    /**
     * Stops GPS updates before the view leaves the window, then clears the graphics held by each
     * feature layer. These actions also run when the view is detached only for a while.
     */
    @Override
    protected void onDetachedFromWindow() {

        // stop location service
        if (locationService != null && locationService.isStarted()) {
            locationService.stop();
        }

        super.onDetachedFromWindow();

        if (mapSurface != null) {
            for (Layer layer : mapSurface.layers) {
                if (layer instanceof ArcGISFeatureLayer) {
                    ((ArcGISFeatureLayer) layer).clear();
                }
            }
        }
    }

    /**
     * The three strings are passed to doInBackground as params[0], [1] and [2] in this order. The
     * surface keeps only a weak reference to the loader, so that reference does not keep the task
     * reachable.
     */
    private void loadWebMap(Context context, String webMapUrl,
            String includeOperationalLayers, String properties) {
        WebMapLoader loader = new WebMapLoader(context);
        loader.execute(new String[] { webMapUrl, includeOperationalLayers,
                properties });
        // keep a reference to the loader on the surface
        if (this.mapSurface != null) {
            this.mapSurface.taskRef = new WeakReference<WebMapLoader>(loader);
        }
    }

    /**
     * Carries one classified web map layer from the worker thread to the UI thread. Type codes: 0
     * tiled MapServer, 1 dynamic MapServer, 2 feature layer (FeatureServer or a numbered MapServer
     * sublayer), 3 ImageServer, 4 Bing, 5 feature collection without a URL.
     */
    static final class LayerInfo {

        /**
         * Null for type 5, because feature collections carry their data in the web map itself.
         */
        String url;

        int type;

        WebMapLayer layer;

        /**
         * For base layers this is the base map title; otherwise it is null, and addLayersToMap
         * falls back to the web map layer's own title.
         */
        String title;

        boolean baseLayer = false;


        public LayerInfo(String url, int type, WebMapLayer layer, String title, boolean baseLayer) {
            this.url = url;
            this.type = type;
            this.layer = layer;
            this.title = title;
            this.baseLayer = baseLayer;
        }
    }

    /**
     * Reads a web map and classifies its layers on a worker thread, then turns them into map
     * layers on the UI thread in onPostExecute.
     */
    final class WebMapLoader extends AsyncTask<String, Integer, ArrayList<LayerInfo>> {

        Context context;

        public WebMapLoader(Context context) {
            this.context = context;
        }

        /**
         * Collects base map layers, then operational layers, then the reference layer, and checks
         * every root MapServer URL in parallel to find out whether it is tiled. It returns null,
         * and so adds nothing, when there are no layers, when the task is interrupted, or when any
         * step fails; failures also post a status first.
         */
        @Override
        protected ArrayList<LayerInfo> doInBackground(String... params) {

            ArrayList<LayerInfo> infoList = null;

            // non-UI thread
            try {

                WebMap webMap = new WebMap(new URL(params[0]), params[1],
                        params[2]);

                Item info = webMap.getInfo();
                // Assigned before any layer is built, so every layer constructor in addLayersToMap
                // gets the same initial extent.
                initialExtent = info.getExtent();

                ArrayList<WebMapLayer> layers = new ArrayList<WebMapLayer>();
                WebMapLayer referenceLayer = null;

                BaseMap baseMap = webMap.getBaseMap();
                // The base map's reference layer is kept apart and added after the operational
                // layers, so it comes last in the order passed to addLayer.
                referenceLayer = collectLayers(layers, baseMap == null ? null
                        : baseMap.getBaseMapLayers());

                // Mark base map wmlayers
                for (WebMapLayer layer : layers) {
                    layer._isBaseLayer = true;
                }

                // Collect operational layers
                collectLayers(layers, webMap.getOperationalLayers());

                if (referenceLayer != null) {
                    layers.add(referenceLayer);
                }

                // No status is posted for an empty web map; the map just gets no layers.
                if (layers.isEmpty()) {
                    // Nothing to add.
                    return null;
                }

                // check in parallel whether the MapServer layers are tiled
                ExecutorCompletionService<MapServiceInfo> ecs = new ExecutorCompletionService<MapServiceInfo>(
                        ThreadPoolManager.secondaryExecutor);
                int submitCount = 0;
                for (WebMapLayer layer : layers) {
                    String url;
                    if (layer == null || layer.getUrl() == null) {
                        continue;
                    }
                    url = layer.getUrl();
                    // Only service-root MapServer URLs are queried. For example, ".../MapServer"
                    // is checked, while ".../MapServer/3" matches the sublayer pattern and becomes
                    // a feature layer without a query.
                    if (url.contains("/MapServer")
                            && !url.matches(".+/MapServer/\\d+.*")) {
                        MapServiceTask task = new MapServiceTask(url);
                        ecs.submit(task);
                        // Counts submissions so the loop below takes exactly that many results.
                        submitCount++;
                    }
                }

                HashMap<String, Boolean> urlToTiled = new HashMap<String, Boolean>();
                while (submitCount-- > 0) {
                    // take() blocks until the next query finishes. get() rethrows a failed query
                    // as an ExecutionException, which the Throwable branch below turns into
                    // INIT_FAILED_WEBMAP for the whole web map.
                    MapServiceInfo serviceInfo = ecs.take().get();
                    if (serviceInfo != null) {
                        // Keyed by the URL the service info reports. The lookup below uses the web
                        // map's URL string, so the two must match exactly for a MapServer layer to
                        // be recognized. A layer counts as tiled when tile info is present.
                        urlToTiled.put(serviceInfo.getUrl(),
                                serviceInfo.getTileInfo() != null ? true
                                        : false);
                    }
                }

                // A second pass over the layers, in their original order, fixes the order in which
                // layers are later added.
                infoList = new ArrayList<LayerInfo>();

                for (WebMapLayer layer : layers) {
                    String url;
                    if (layer == null) {
                        continue;
                    }
                    if (layer.getUrl() != null) {
                        url = layer.getUrl();

                        Boolean isTiledLayer = urlToTiled.get(url);
                        // Being in the map means the URL is a MapServer root: 0 if tiled, 1 if
                        // dynamic.
                        if (isTiledLayer != null) { // MapServer
                            infoList.add(new LayerInfo(url,
                                    isTiledLayer ? 0 : 1,
                                    layer, getBaseMapTitle(layer, baseMap), layer._isBaseLayer));
                        } else if (url.contains("/FeatureServer")
                                || url.matches(".+/MapServer/\\d+.*")) {
                            // FeatureServer or specified MapServer layer
                            infoList.add(new LayerInfo(url, 2,
                                    layer, getBaseMapTitle(layer, baseMap), layer._isBaseLayer));
                        } else if (url.contains("/ImageServer")) {
                            infoList.add(new LayerInfo(url, 3,
                                    layer, getBaseMapTitle(layer, baseMap), layer._isBaseLayer));
                        } else if (url.startsWith("BingMaps")) {
                            infoList.add(new LayerInfo(url, 4,
                                    layer, getBaseMapTitle(layer, baseMap), layer._isBaseLayer));

                        } else {
                            // Do not throw exception if the layer is not a
                            // baselayer.
                            if (layer._isBaseLayer) {
                                throw new UnsupportedOperationException(
                                        "WebMap.Layer: " + url);
                            } else {
                                // Post the STATUS when the layer is not a baseLayer
                                postStatus(STATUS.fromInt(EsriStatusException.INIT_FAILED_UNSUPPORTED_LAYER));
                            }
                        }
                    } else if (layer != null && layer.isFeatureCollection()) {
                        infoList.add(new LayerInfo(null, 5, layer, getBaseMapTitle(layer, baseMap), layer._isBaseLayer));
                    }
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "webmap initialization is cancelled.");
                return null;
            } catch (UnsupportedOperationException e) {
                // stop here
                postStatus(STATUS.fromInt(EsriStatusException.INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER));
                Log.e(TAG, "Unsupported layer type:" + params[0], e);
                return null;
            } catch (Throwable t) {
                // After the view is released, failures are neither reported nor logged, because
                // the handler would drop them anyway.
                if (MapView.this.isRecycled()) {
                    return null;
                }
                postStatus(STATUS.fromInt(EsriStatusException.INIT_FAILED_WEBMAP));
                Log.e(TAG, "Can not init the MapView from:" + params[0], t);
                return null;
            }
            return infoList;
        }

        /**
         * Returns the base map title only for layers marked as base layers, and null when the web
         * map has no base map.
         */
        private static String getBaseMapTitle(WebMapLayer layer, BaseMap baseMap) {
            String baseMapTitle = null;
            if (layer._isBaseLayer && baseMap != null) {
                baseMapTitle = baseMap.getTitle();
            }
            return baseMapTitle;
        }

        /**
         * Appends every non-reference layer in input order and returns the reference layer. If
         * several are marked as reference, the last one wins and the others are dropped. A null
         * list adds nothing and returns null. The first OpenStreetMap layer throws, and layers
         * already appended stay in the list.
         */
        private static WebMapLayer collectLayers(ArrayList<WebMapLayer> layers, List<WebMapLayer> inWebMapLayers) {
            WebMapLayer referenceLayer = null;
            WebMapLayer.Type type = null;
            if (inWebMapLayers != null) {
                for (WebMapLayer layer : inWebMapLayers) {
                    type = layer.getType();

                    if (type != null && type == WebMapLayer.Type.OpenStreetMap) {
                        throw new UnsupportedOperationException(
                                "The layer type in the WebMap is not supported by MapView:"
                                        + layer.getType());
                    }

                    if (layer.isReference()) {
                        referenceLayer = layer;
                    } else {
                        layers.add(layer);
                    }

                }
            }
            return referenceLayer;
        }

        // UI thread
        private void addLayersToMap(ArrayList<LayerInfo> layers) {
            try {
                if (layers == null) {
                    return;
                }

                for (LayerInfo layerInfo : layers) {
                    Layer layer = null;
                    if (isCancelled()) {
                        break;
                    }

                    switch (layerInfo.type) {
                        case 0: // tiled
                            layer = new ArcGISTiledMapServiceLayer(layerInfo.url,
                                    initialExtent);
                            break;
                        case 1: // dynamic

                            // Passes on the web map's list of visible sublayers so the dynamic
                            // service draws only those.
                            layer = new ArcGISDynamicMapServiceLayer(layerInfo.url,
                                    (layerInfo.layer == null ? null : layerInfo.layer
                                                    .getVisibleLayers()), initialExtent, (byte) 0);
                            break;
                        case 2: // FeatureServer or specified MapServer layer.

                            // Without web map data the feature layer defaults to on-demand mode.
                            // Otherwise the mode is mapped by enum constant name, and a null mode
                            // is passed on as null.
                            String layerDef = null;
                            ArcGISFeatureLayer.MODE fsmode = null;
                            if (layerInfo.layer == null) {
                                fsmode = ArcGISFeatureLayer.MODE.ONDEMAND;
                            } else {
                                layerDef = layerInfo.layer
                                        .getLayerDefinitionOverride();
                                // valueOf throws IllegalArgumentException for a name that
                                // ArcGISFeatureLayer.MODE lacks; the outer catch reports it as a
                                // web map failure.
                                fsmode = layerInfo.layer.getMode() == null ? null
                                        : ArcGISFeatureLayer.MODE
                                        .valueOf(layerInfo.layer.getMode()
                                                .toString());
                            }

                            if (layerDef != null) {
                                layer = new ArcGISFeatureLayer(layerInfo.url,
                                        layerDef, fsmode, initialExtent);
                            } else {
                                layer = new ArcGISFeatureLayer(layerInfo.url, fsmode, initialExtent);
                            }

                            break;
                        case 3: // image
                            ImageServiceParameters params = new ImageServiceParameters();
                            if (layerInfo.layer != null
                                    && layerInfo.layer.getBandIds() != null) {
                                params.setBandIds(layerInfo.layer.getBandIds());
                            }

                            layer = new ArcGISImageServiceLayer(layerInfo.url, params,
                                    initialExtent);
                            break;
                        // The style is the enum constant named by the URL with "BingMaps" removed,
                        // for example "BingMapsX" looks up constant X. Without an appId the method
                        // returns, so layers later in the list are not added either.
                        case 4:
                            // check whether a valid appID is provided.
                            if (appId != null && !appId.trim().equals("")) {
                                BingMapsLayer.MapStyle ms = BingMapsLayer.MapStyle
                                        .valueOf(layerInfo.url.replaceFirst(
                                                "BingMaps", ""));
                                layer = new BingMapsLayer(appId, ms,
                                        initialExtent);
                            } else {
                                Log.e(TAG,
                                        "Missing AppId:",
                                        new UnsupportedOperationException(
                                                "A Bing Maps layer cannot be created if no appID is provided. Please provide a valid appID."));
                                postStatus(STATUS.fromInt(EsriStatusException.INIT_FAILED_BING_LAYER));
                                return;
                            }
                            break;
                        case 5:// feature collection.
                            // Definitions and feature sets are paired by index, and each pair
                            // becomes its own feature layer. If either list is null or their sizes
                            // differ, the collection adds no layer.
                            ArrayList<String> layerDefs = layerInfo.layer.getLayerDefinitions();
                            ArrayList<FeatureSet> feature_sets = layerInfo.layer.getFeatureSets();
                            if (layerDefs != null && feature_sets != null && layerDefs.size() == feature_sets.size()) {
                                for (int index = 0; index < layerDefs.size(); index++) {
                                    FeatureSet featureSet = feature_sets.get(index);
                                    String layerDefinition = layerDefs.get(index);
                                    // Runs on the feature set before it is passed to the layer
                                    // constructor.
                                    GraphicsUtil.updateTextSymbolsText(featureSet);
                                    String layerDefinitionOverride = layerInfo.layer.getLayerDefinitionOverride();
                                    Layer collectionLayer;
                                    if (layerDefinitionOverride != null) {
                                        collectionLayer = new ArcGISFeatureLayer(layerDefinition, layerDefinitionOverride, featureSet, null, initialExtent);
                                    } else {
                                        collectionLayer = new ArcGISFeatureLayer(layerDefinition, featureSet, null, initialExtent);
                                    }

                                    if (layerInfo.layer != null) {
                                        if (!layerInfo.layer.isVisible()) {
                                            collectionLayer.setVisible(false);
                                        }

                                        Map<Integer, PopupInfo> popupInfos = layerInfo.layer.getAllPopUpInfos();
                                        PopupInfo popupInfo;
                                        // Each popup definition is flagged as belonging to a web
                                        // map feature collection before the map is given to the
                                        // layer.
                                        for (Iterator<Map.Entry<Integer,
                                                PopupInfo>> it = popupInfos.entrySet().iterator(); it.hasNext(); ) {
                                            Map.Entry<Integer, PopupInfo> pair = it.next();
                                            popupInfo = pair.getValue();
                                            if (popupInfo != null) {
                                                PopupInfoUtil.setWebMapFeatureCollection(popupInfo, true);
                                            }
                                        }

                                        collectionLayer.setPopUpInfos(popupInfos);
                                        collectionLayer.setOpacity(layerInfo.layer.getOpacity());
                                        collectionLayer.setWebMapBaselayer(layerInfo.baseLayer);
                                    }

                                    addLayer(collectionLayer);
                                }
                            }
                            // Each collection layer is configured and added inside the loop, so
                            // the shared setup below is skipped with continue.
                            continue;
                    }

                    // Title, visibility, popups, opacity and base-layer flag are all set before
                    // addLayer, so the layer is complete when the surface receives it.
                    if (layer != null) {

                        if (layerInfo.layer != null) {
                            layer.setTitle(layerInfo.title != null ? layerInfo.title
                                    : layerInfo.layer.getTitle());
                            if (!layerInfo.layer.isVisible()) {
                                layer.setVisible(false);
                            }

                            layer.setPopUpInfos(layerInfo.layer
                                    .getAllPopUpInfos());
                            layer.setOpacity(layerInfo.layer.getOpacity());
                            layer.setWebMapBaselayer(layerInfo.baseLayer);
                        }
                        addLayer(layer);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to init MapView with the given WebMap:", e);
                postStatus(STATUS.fromInt(EsriStatusException.INIT_FAILED_WEBMAP));
            }
        }

        /**
         * Runs on the UI thread. A null result from doInBackground makes addLayersToMap return at
         * once.
         */
        @Override
        protected void onPostExecute(ArrayList<LayerInfo> layers) {

            addLayersToMap(layers);

        }
    }

    /**
     * Listener fields are null until set through the public setters; null means the gesture runs
     * without callbacks.
     */
    OnZoomListener zoomListener = null;

    OnPanListener panListener = null;

    OnLongPressListener longPressListener = null;

    OnPinchListener pinchListener = null;

    OnSingleTapListener singleTapListener = null;

    OnStatusChangedListener statusListener = null;

    /**
     * Continues a pan after the finger lifts, moving a shrinking step on each frame. The velocity
     * is scaled so its larger per-frame component is at most flingScale. For example, with
     * flingScale 30, a velocity of (600, 150) gives per-frame steps of (20, 5), adj = 20, and
     * stored velocity (30, 7.5).
     */
    final class FlingAnimation extends Animation {
        float velocityX;

        float velocityY;

        public FlingAnimation(float velocityX, float velocityY) {
            float pixelPerFrameX = velocityX / flingScale;
            float pixelPerFrameY = velocityY / flingScale;
            float absX = Math.abs(pixelPerFrameX);
            float absY = Math.abs(pixelPerFrameY);
            float max = Math.max(absX, absY);
            float adj = max > 1 ? max : 1;

            this.velocityX = velocityX / adj;
            this.velocityY = velocityY / adj;
            this.setAnimationListener(new AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                // startFling replaces this listener when a pan listener is set, because an
                // Animation holds only one listener; the replacement repeats these two steps.
                @Override
                public final void onAnimationEnd(Animation animation) {
                    MapView.this.clearAnimation();

                    refreshFeatureLayers();
                }
            });
            this.setDuration(MapView.animationDuration);
            this.setFillEnabled(false);
        }

        /**
         * Each frame pans by the velocity times (1 - interpolatedTime), so the step shrinks to
         * zero as the animation finishes. The total distance therefore depends on how many frames
         * are drawn.
         */
        @Override
        protected final void applyTransformation(float interpolatedTime,
                Transformation t) {

            if (MapView.this.isLoaded()) {
                MapView.this.panBy(
                        (1.0f - interpolatedTime) * this.velocityX,
                        (1.0f - interpolatedTime) * this.velocityY);
            }

            // Moves the callout with the map again on every frame, including frames where the map
            // is not loaded or the step was zero.
            if (MapView.this.callout != null) {
                MapView.this.callout.inner.pan();
            }
        }
    }

    /**
     * Moves the map center in a straight line in map units from the current center to the target.
     * For example, going from (0, 0) to (100, 50), the center at interpolatedTime 0.5 is (50, 25).
     */
    final class CenterAnimation extends Animation {
        double startX;
        double startY;
        double deltaX;
        double deltaY;

        public CenterAnimation(Point center, Point target,
                AnimationListener listener) {

            this.deltaX = target.getX() - center.getX();
            this.deltaY = target.getY() - center.getY();
            this.startX = center.getX();
            this.startY = center.getY();

            this.setAnimationListener(listener);
            this.setDuration(MapView.animationDuration);
            this.setFillEnabled(false);
        }

        @Override
        protected final void applyTransformation(float interpolatedTime,
                Transformation t) {
            // A non-animated centerAt also refreshes feature layers, so a refresh is requested on
            // every frame of this animation.
            MapView.this.centerAt(new Point(this.startX + this.deltaX
                    * interpolatedTime, this.startY + this.deltaY
                    * interpolatedTime), false);
        }
    }

    /**
     * -1 marks "not computed yet". It is then set once to flingThreshold / density, truncated to
     * an integer. For example, density 2.0 gives 5 / 2 = 2.5, truncated to 2, and a density of 6
     * gives 0.
     */
    private float velocityScale = -1.0f;

    private int flingThreshold = 5;

    static boolean debugEnabled = false;

    /**
     * Obtained on the first fling and reused, after clear(), for every later fling.
     */
    VelocityTracker velocityTracker = null;

    /**
     * Only the gesture's first and last events are fed to the tracker, so the velocity is
     * estimated from those two samples in pixels per millisecond. The sign is flipped because
     * panBy flips it again, so the fling keeps moving the map in the finger's direction.
     */
    private void startFling(MotionEvent startEvent, MotionEvent endEvent) {
        
        if (velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        } else {
            this.velocityTracker.clear();
        }
        this.velocityTracker.addMovement(startEvent);
        this.velocityTracker.addMovement(endEvent);
        // velocity in pixels per millisecond
        this.velocityTracker.computeCurrentVelocity(1);

        if (velocityScale == -1) {
            DisplayMetrics metric = getResources().getDisplayMetrics();
            this.velocityScale = flingThreshold / metric.density;
            this.velocityScale = (int) this.velocityScale;
        }

        float xVelocity = -this.velocityTracker.getXVelocity()
                * this.velocityScale;
        float yVelocity = -this.velocityTracker.getYVelocity()
                * this.velocityScale;

        // reset the tracker so the next gesture is not affected by this one
        this.velocityTracker.clear();
        
        // set the flinging Animation...
        FlingAnimation flingAnim = new FlingAnimation(xVelocity, yVelocity);

        // Replaces the default end listener set in FlingAnimation's constructor. It repeats the
        // clear and refresh, and then reports the end of the pointer-up gesture.
        if (panListener != null) {
            flingAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    MapView.this.clearAnimation();

                    refreshFeatureLayers();
                    // postPointerUp fires only when the fling animation ends; prePointerUp was
                    // called when the finger lifted.
                    panListener.postPointerUp(startEvent.getX(),
                            startEvent.getY(), endEvent.getX(), endEvent.getY());
                }
            });
        }

        startAnimation(flingAnim);
    }

    /**
     * Every pointer-up starts a fling, even a slow one; a small velocity just produces a short
     * animation.
     */
    final void onPointerUp(MotionEvent e1, MotionEvent e2) {
        
        if (panListener == null) {
            startFling(e1, e2);
        } else {
            panListener.prePointerUp(e1.getX(), e1.getY(),
                    e2.getX(), e2.getY());
            startFling(e1, e2);
        }
    }

    /**
     * The pinch center is stored even when the map is not loaded, so later pinch steps have a
     * value. The pinch listener gets its down pair back to back with scale 1.0. The zoom listener
     * gets preAction now and its matching postAction from onPinchEnd.
     */
    final void onPinchStart(float x1, float y1, float x2, float y2) {

        // the pinch center is the midpoint of the two pointers
        pinchCenterX = (x1 + x2) / 2;
        pinchCenterY = (y1 + y2) / 2;

        if (!this.isLoaded()) {
            return;
        }

        if (pinchListener != null) {
            pinchListener.prePointersDown(x1, y1, x2, y2, 1.0);
            // no scaling at the beginning
            pinchListener.postPointersDown(x1, y1, x2, y2, 1.0);
        }

        if (zoomListener != null) {
            zoomListener.preAction(pinchCenterX, pinchCenterY, 1.0);
        }
    }

    public boolean isAllowRotationByPinch() {
        return allowRotationByPinch;
    }

    public void setAllowRotationByPinch(boolean allowRotationByPinch) {
        this.allowRotationByPinch = allowRotationByPinch;
    }

    /**
     * The float scale becomes applyPinch's scaleFactor argument and the boolean scaleFactor
     * becomes its scale flag. The center is recomputed on every move, so the zoom follows the
     * midpoint of the fingers.
     */
    final void onPinchMove(float x1, float y1, float x2, float y2, float scale,
            double angle, boolean scaleFactor) {
        if (mapSurface != null) {
            pinchCenterX = (x1 + x2) / 2;
            pinchCenterY = (y1 + y2) / 2;
        }

        if (!this.isLoaded()) {
            return;
        }

        if (pinchListener == null) {
            // pinching
            this.applyPinch(scale, angle, scaleFactor);
        } else {
            pinchListener.prePointersMove(x1, y1, x2, y2, scale);
            // pinching
            this.applyPinch(scale, angle, scaleFactor);
            pinchListener.postPointersMove(x1, y1, x2, y2, scale);
        }
    }

    /**
     * Always zooms about the stored pinch center. Rotation needs both the gesture's boolean and
     * allowRotationByPinch. The angle is added to the current orientation, so each move passes a
     * change, not an absolute angle.
     */
    private void applyPinch(float scaleFactor, double angle, boolean scale) {
        // rotate only when requested and allowed
        if (scale && allowRotationByPinch) {
            mapSurface.zoomAt(scaleFactor, pinchCenterX, pinchCenterY);
            mapSurface.setOrientationAt(angle + mapSurface.getOrientation(),
                    pinchCenterX, pinchCenterY);
        } else {
            mapSurface.zoomAt(scaleFactor, pinchCenterX, pinchCenterY);
        }
    }

    /**
     * Refreshes feature layers once the pinch ends, between the listener's pre and post calls when
     * a pinch listener is set. The zoom listener receives the pinch center before it is reset to
     * 0. The GPS layer is refreshed even if the map is not loaded.
     */
    final void onPinchEnd(float x1, float y1, float x2, float y2, float scale) {

        if (this.isLoaded()) {
            if (pinchListener == null) {
                refreshFeatureLayers();
            } else {
                pinchListener.prePointersUp(x1, y1, x2, y2, scale);
                this.refreshAll();
                pinchListener.postPointersUp(x1, y1, x2, y2, scale);
            }

            if (zoomListener != null) {
                zoomListener.postAction(pinchCenterX, pinchCenterY, scale);
            }
        }

        // reset the center
        pinchCenterX = pinchCenterY = 0;

        // refresh the GPS display after pinch zooming
        if (this.locationService != null && this.locationService.isStarted()) {
            this.locationService.gpsLayer.refresh();
        }
    }

    private void refreshAll() {

        refreshFeatureLayers();
    }

    /**
     * Null until the map is loaded, even if a center was set earlier through centerAt.
     */
    public Point getCenter() {
        if (!this.isLoaded()) {
            return null;
        }

        return mapSurface.getMapAnchor();
    }

    /**
     * NaN until the map is loaded; callers such as zoomTo and retainState test for NaN.
     */
    public double getResolution() {
        if (!this.isLoaded()) {
            return Double.NaN;
        }

        return mapSurface.getResolution();
    }
    
    /**
     * Unlike getResolution, this does not wait for loading; it ignores only NaN.
     */
    public void setResolution(final double res) {
        if (!Double.isNaN(res) && mapSurface != null) {
        	mapSurface.setResolution(res);
        }
    }

    /**
     * Gets spatial reference associated with the MapView.
     */
    public SpatialReference getSpatialReference() {
        if (!this.isLoaded()) {
            return null;
        }

        return mapSurface.getSpatialReference();
    }

    /**
     * Finds the layer in the surface's list and throws if it is not there. In the layout editor it
     * does nothing. After removal the Bing logo is hidden if no Bing layer remains.
     */
    public void removeLayer(Layer layer) {
        if (mapSurface != null) {
            int index = mapSurface.layers.indexOf(layer);
            if (index < 0) {
                throw new RuntimeException(
                        "The layer is not a sub-layer of the current map.");
            }
            mapSurface.removeLayer(index);
            updateBingLogoVisibility();
        }
    }

    /**
     * Add the layer to the end of the list
     *
     * @param layer
     */
    public void addLayer(Layer layer) {
        addLayer(layer, -1);
    }

    /**
     * A null array is ignored; each element, null included, goes through addLayer in order.
     */
    public void addLayers(Layer[] layers) {
        if (layers != null) {
            for (Layer layer : layers) {
                addLayer(layer);
            }
        }
    }

    /**
     * Tiled layers get their cache path before the surface receives them. The index in the file
     * name is the current layer count, not the requested index. The Bing logo is shown again only
     * if it already exists and is hidden; updateBingLogo creates it the first time.
     */
    public void addLayer(Layer layer, int index) {
        if (mapSurface != null) {

            if (layer != null) {
                if (layer instanceof TiledServiceLayer) {
                    TiledServiceLayer tiled = (TiledServiceLayer) layer;
                    // set the local SQLite cache for the layer if the Context
                    // can be found
                    Context context = getContext();
                    final int layerIndex = mapSurface.getLayers().length;
                    final String path = getTileCachePath(context,
                            tiled, layerIndex);
                    tiled.setCachePath(path);
                }
            }
            mapSurface.addLayer(layer, index);

            if (layer instanceof BingMapsLayer && bingLogoView != null
                    && bingLogoView.getVisibility() == View.INVISIBLE) {
                bingLogoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes by position and then hides the Bing logo if no Bing layer is left.
     */
    public void removeLayer(int index) {
        if (mapSurface != null) {
            mapSurface.removeLayer(index);
            updateBingLogoVisibility();
        }
    }

    /**
     * After every layer is removed no Bing layer can remain, so the logo is hidden without
     * scanning the list.
     */
    public void removeAll() {
        if (mapSurface != null) {
            mapSurface.removeAllLayers();
            if (bingLogoView != null) {
                bingLogoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only hides the logo; showing it again is left to addLayer and updateBingLogo.
     */
    private void updateBingLogoVisibility() {
        Layer[] layers_temp = this.getLayers();
        if (layers_temp == null) {
            return;
        }
        boolean noBingLayerExist = true;
        for (Layer layer_temp : layers_temp) {
            if (layer_temp instanceof BingMapsLayer) {
                noBingLayerExist = false;
                break;
            }
        }
        if (noBingLayerExist && bingLogoView != null) {
            this.bingLogoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Get a map layer by URL.
     *
     * @param url
     */
    public Layer getLayerByURL(String url) {
        // Returns the first layer whose URL equals the argument. Layers without a URL are skipped,
        // and a null argument never matches.
        Layer ml = null;
        if (mapSurface == null) {
            return null;
        }

        for (Layer layer : mapSurface.layers) {
            String curl = layer.getUrl();
            if (curl != null && curl.equals(url)) {
                ml = layer;
                break;
            }
        }
        return ml;
    }

    public Layer[] getLayers() {
        if (mapSurface == null) {
            return null;
        }
        return this.mapSurface.getLayers();
    }

    /**
     * The index goes straight to the surface's layer list, so it must lie between 0 and the layer
     * count minus 1.
     */
    public Layer getLayer(int index) {
        if (mapSurface == null) {
            return null;
        }
        return this.mapSurface.layers.get(index);
    }

    public void setMapBackground(int mapBKColor, int gridColor, float gridWidth,
            float offsetWIdth) {
        if (mapSurface != null) {
            mapSurface.setBackground(mapBKColor, gridColor, gridWidth,
                    offsetWIdth);
        }
    }

    /**
     * Returns false without calling the surface when any of the three values is null; otherwise it
     * returns the surface's result.
     */
    private boolean applyReferenceAndExtent(SpatialReference sr, Envelope extent) {
        if (mapSurface != null && sr != null && extent != null) {
            return mapSurface.setSpatialReference(sr, extent);
        } else {
            return false;
        }
    }

    /**
     * Works before loading as well, since only the surface's existence is checked.
     */
    public Polygon getExtent() {
        if (this.mapSurface != null) {
            return mapSurface.getExtentPolygon();
        }
        return null;
    }

    public Envelope getMapBoundaryExtent() {
        if (this.mapSurface != null) {
            return mapSurface.getMaxExtent();
        }
        return null;
    }

    /**
     * Zooms to the specified extent
     *
     * @param extent
     */
    public void setExtent(Geometry extent) {
        this.setExtent(extent, 0);
    }

    /**
     * Zooms to the specified extent along with a padding
     */
    public void setExtent(Geometry extent, int padding) {
        // In the layout editor this does nothing; otherwise the surface fits the geometry with the
        // given padding.
        if (mapSurface != null) {
            mapSurface.zoomToGeometry(extent, padding);
        }
    }

    /**
     * Before loading, the factor is ignored and the map is only centered. After loading, the new
     * resolution is the current one divided by the factor, for example 10 / 2 = 5, which zooms in.
     * A NaN or non-positive resolution leaves the map unchanged.
     */
    public void zoomTo(Point center, float factor) {

        if (!this.isLoaded()) {
            this.centerAt(center, false);
            return;
        }

        double res = this.getResolution();
        if (!Double.isNaN(res) && res > 0) {
            mapSurface.setViewpoint(center, res / factor);
            refreshFeatureLayers();
       	}
    }

    /**
     * Pans the map to the specified point.
     *
     * @param center
     */
    public void centerAt(Point center, boolean animated) {
        // Animates only when asked and loaded, and only if the current center is non-empty;
        // otherwise an animated request on a loaded map does nothing. When the map is not loaded,
        // even an animated request sets the anchor at once.
        if (mapSurface != null) {
            if (animated && this.isLoaded()) {
                Point startCenter = this.getCenter();

                if (startCenter != null && !startCenter.isEmpty()) {
                    startAnimation(new CenterAnimation(startCenter, center,
                            new CalloutAnimationListener()));
                }
            } else {
                mapSurface.setMapAnchor(center);

                refreshFeatureLayers();
            }
        }
    }

    /**
     * Converts from a point in map units to a point in screen coordinates.
     *
     * @param mapPoint
     */
    public Point toScreenPoint(Point mapPoint) {
        if (mapSurface == null) {
            return null;
        }

        return mapSurface.toScreenPoint(mapPoint);
    }

    /**
     * Converts from a point in screen coordinates to a point in map units.
     *
     * @param screenPoint
     */
    public Point toMapPoint(Point screenPoint) {
        if (mapSurface == null) {
            return null;
        }

        return mapSurface.screenToMap(screenPoint);
    }

    public Point toMapPoint(float screenx, float screeny) {
        if (mapSurface == null) {
            return null;
        }

        return mapSurface.screenToMap(screenx, screeny);
    }

    /**
     * Gets current scale.
     */
    public double getScale() {
        // Returns 0 rather than NaN when there is no surface.
        if (mapSurface == null) {
            return 0;
        }

        return mapSurface.getScale();
    }

    /**
     * Sets the scale to an approximate level
     *
     * @param scale The target scale.
     */
    public void setScale(double scale) {
        // NaN is ignored; the scale is not checked against loading.
        if (!Double.isNaN(scale) && mapSurface != null) {
            mapSurface.setScale(scale);
        }
    }

    /**
     * Gets onZoom listener.
     */
    public OnZoomListener getOnZoomListener() {
        return zoomListener;
    }

    /**
     * Sets OnZoomListener.
     *
     * @param onZoomListener
     */
    public void setOnZoomListener(OnZoomListener onZoomListener) {
        // Read again at each zoom and pinch step, so a new listener takes effect from the next
        // step of a gesture already in progress.
        this.zoomListener = onZoomListener;
    }

    /**
     * Get OnPanListener.
     */
    public OnPanListener getOnPanListener() {
        return panListener;
    }

    /**
     * Sets OnPanListener.
     *
     * @param onPanListener
     */
    public void setOnPanListener(OnPanListener onPanListener) {
        this.panListener = onPanListener;

    }

    /**
     * Gets OnLongPressListener.
     */
    public OnLongPressListener getOnLongPressListener() {
        return longPressListener;
    }

    /**
     * Sets OnLongPressListener.
     *
     * @param longPressListener
     */
    public void setOnLongPressListener(OnLongPressListener longPressListener) {
        this.longPressListener = longPressListener;

    }

    /**
     * Gets OnPinchListener.
     */
    public OnPinchListener getOnPinchListener() {
        return pinchListener;
    }

    /**
     * Sets OnPinchListener.
     *
     * @param onPinchListener
     */
    public void setOnPinchListener(OnPinchListener onPinchListener) {
        this.pinchListener = onPinchListener;

    }

    /**
     * Gets OnSingleTapListener.
     */
    public OnSingleTapListener getOnSingleTapListener() {
        return singleTapListener;
    }

    /**
     * Sets OnSingleTapListener.
     *
     * @param singleTapListener
     */
    public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;

    }

    /**
     * Gets OnStatusChangedListener.
     */
    public OnStatusChangedListener getOnStatusChangedListener() {
        return statusListener;
    }

    /**
     * Sets OnStatusChangedListener.
     *
     * @param onStatusChangedListener
     */
    public void setOnStatusChangedListener(
            OnStatusChangedListener onStatusChangedListener) {
        statusListener = onStatusChangedListener;
    }

    /**
     * Packs the status code under the "status" key with this view as the source and queues it on
     * the handler. The handler runs on the looper of the thread that built the view, so
     * WebMapLoader's worker thread can report status through it.
     */
    final void postStatus(STATUS status) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("status", status.getValue());
        msg.setData(data);
        msg.obj = this;
        handler.sendMessage(msg);
    }

    /*
     * Init state of the map surface: 0 uninitialized, 1 initialized, -1 initialization failed.
     */
    final transient Handler handler = new Handler(new Handler.Callback() {

        // Reports a layer failure as a map status only when the failing layer is the first one and
        // the state changes from uninitialized to failed. A failure of the first layer is
        // therefore reported at map level once.
        private void notifyFailure(Object source, STATUS status) {
            // if the error is reported during initialization of the first layer,
            // the map itself failed to initialize.
            if (updateInitState((Layer) source, -1)) {
                if (statusListener != null) {
                    if (mapSurface.initState.get() == -1) {
                        statusListener.onStatusChanged(MapView.this, status);
                    }
                }
            }
        }

        // Translates each status code into map-state changes and listener calls. It returns true
        // only when a status listener was called.
        @Override
        public final boolean handleMessage(Message msg) {
            // do not perform probably error prone operations after the view
            // has been released.
            if (isRecycled()) {
                return false;
            }

            boolean handled = false;
            int st = msg.getData().getInt("status");
            final STATUS status = STATUS.fromInt(st);
            final Object source;
            switch (status) {
                // Applies the stored rotation and initial extent before the listener hears of it,
                // and calls show again on a callout that is already showing.
                case INITIALIZED:
                    applyInitialExtent();

                    if (callout != null && callout.isShowing()) {
                        callout.show();
                    }
                    source = MapView.this;
                    handled = notifyStatus(st, source);
                    break;
                // The Bing logo is handled first. If this is the first layer and the map was not
                // initialized, the map becomes initialized: the initial extent is applied and
                // INITIALIZED is reported with the view as source. After that comes LAYER_LOADED
                // with the layer as source, so the listener sees INITIALIZED first.
                case LAYER_LOADED:
                    source = msg.obj;
                    updateBingLogo((Layer) source);

                    if (updateInitState((Layer) source, 1)) {
                        applyInitialExtent();

                        if (statusListener != null) {
                            statusListener.onStatusChanged(MapView.this,
                                    STATUS.INITIALIZED);
                        }
                    }
                    handled = notifyStatus(st, source);
                    break;
                case INITIALIZATION_FAILED:
                    final Object src = msg.obj;
                    // A failure reported by the view itself only changes the state from
                    // uninitialized to failed. A failure from a layer follows the same path as
                    // LAYER_LOADING_FAILED.
                    if (src == MapView.this) {
                        mapSurface.initState.compareAndSet(0, -1);
                        handled = notifyStatus(st, src);
                    } else {
                        source = src;
                        notifyFailure(source, status);
                        handled = notifyLoadingFailed(st, source);
                    }
                    break;
                case LAYER_LOADING_FAILED:
                    source = msg.obj;
                    // The first layer's failure becomes a map-level status built from the same
                    // code, then a layer-level status is sent with the layer as source.
                    notifyFailure(source, STATUS.fromInt(st,
                            STATUS.INITIALIZATION_FAILED));
                    handled = notifyLoadingFailed(st, source);
                    break;
                default:
                    break;
            }
            return handled;
        }

        private boolean notifyLoadingFailed(int st, final Object source) {
            if (statusListener != null) {
                statusListener
                        .onStatusChanged(source, STATUS.fromInt(st,
                                STATUS.LAYER_LOADING_FAILED));
                return true;
            }
            return false;
        }

        private boolean notifyStatus(int st, final Object source) {
            if (statusListener != null) {
                statusListener.onStatusChanged(source, STATUS.fromInt(st));
                return true;
            }
            return false;
        }

        /**
         * Updates the init state when the first layer loads (type 1) or fails.
         *
         * @param type 1 if the layer loaded, otherwise a failure
         */
        private boolean updateInitState(Layer layer, int type) {
            try {
                synchronized (mapSurface.initState) {
                    // only the first layer decides the init state, and only
                    // until the map is initialized
                    if (mapSurface.layers.get(0).getNativeHandle() != layer
                            .getNativeHandle()
                            || mapSurface.initState.get() == 1) {
                        return false;
                    }

                    if (type != 1) {
                        // from uninitialized to initialization failed
                        return mapSurface.initState.compareAndSet(0, -1);
                    }
                    mapSurface.initState.set(1);
                }
                return true;
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }
    });



    /**
     * True only after the surface reports initialization; all gesture hooks return early while
     * this is false.
     */
    public boolean isLoaded() {

        if (mapSurface == null) {
            return false;
        }

        return mapSurface.isInitialized();
    }

    /**
     * Created once and then reused. The XML GPS symbol is applied only when the service is
     * created.
     */
    public LocationService getLocationService() {
        if (locationService == null) {
            locationService = new LocationService(this);
            if (gpsSymbol != null) {
                locationService.setSymbol(new PictureMarkerSymbol(gpsSymbol));
            }
        }

        return locationService;
    }

    /**
     * The callout's view is added as a full-size child of this group the first time, so later
     * calls return the same callout without adding another view.
     */
    public Callout getCallout() {
        if (callout == null) {
            callout = new Callout(this);

            addView(callout.inner, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return callout;
    }

    /**
     * Measures each visible child with this view's own specs, then sizes itself from its padding
     * alone. With wrap_content (AT_MOST), resolveSize returns only the padding, for example 0, so
     * the view needs match_parent or a fixed size to be visible.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                childWidthMeasureSpec = widthMeasureSpec;
                childHeightMeasureSpec = heightMeasureSpec;
                measureChild(child, childWidthMeasureSpec,
                        childHeightMeasureSpec);
            }
        }

        int maxWidth = 0;
        int maxHeight = 0;
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        final int widthSize = resolveSize(maxWidth, widthMeasureSpec);
        final int heightSize = resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Every visible child is placed at the top-left padding corner at its measured size,
        // except the Bing logo.
        final int count = super.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childLeft = getPaddingLeft();
                int childTop = getPaddingTop();

                if (child instanceof BingLogoView) {
                    // place the bing logo in the lower left corner of the map
                    childLeft = 5;
                    // The logo sits 5 px from the left and 5 px above the bottom of the map
                    // surface. mapSurface is non-null here because the logo view is created only
                    // after a layer has loaded.
                    childTop = mapSurface.getHeight() - child.getMeasuredHeight()
                            - 5;
                }

                child.layout(childLeft, childTop, childLeft
                        + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }

    }

    /**
     * @return 4 space separated fields: center x, center y, resolution, GPS started
     */
    public String retainState() {
        if (!this.isLoaded()) {
            return "";
        }

        this.refreshFeatureLayers();

        StringBuilder state = new StringBuilder();
        Point center = this.getCenter();
        // write the center map anchor point
        if (center != null && !center.isEmpty()) {
            state.append(center.getX()).append(" ").append(center.getY())
                    .append(" ");
        } else {
            state.append(Double.NaN).append(" ").append(Double.NaN)
                    .append(" ");
        }

        // write the resolution
        double res = this.getResolution();
        if (Double.isNaN(res) || res <= 0) {
            state.append(Double.NaN).append(" ");
        } else {
            state.append(res).append(" ");
        }

        // 1/0 is for the gps
        state.append(this.locationService != null
                && this.locationService.isStarted() ? "1" : "0");

        return state.toString();
    }

    /**
     * Needs exactly four space-separated tokens; anything else is ignored. The "NaN" that
     * retainState writes parses back to NaN and skips centering or resolution, while any other
     * malformed number throws NumberFormatException to the caller. GPS start is scheduled first,
     * then the center and resolution are applied at once. The catch returns before they are
     * applied.
     */
    public void restoreState(String state) {

        // restore here
        if (state != null && state.trim().length() > 0) {
            String[] tokens = state.split(" ");

            // state: 4 fields
            if (tokens != null && tokens.length == 4) {
                // initialize the center
                double centerX = Double.parseDouble(tokens[0]);
                double centerY = Double.parseDouble(tokens[1]);
                double res = Double.parseDouble(tokens[2]);

                // start the GPS in best-effort manner
                int gpsStarted = Integer.parseInt(tokens[3]);
                if (gpsStarted == 1) {
                    // Replaces any existing service, so getLocationService in the posted Runnable
                    // starts this new instance.
                    locationService = new LocationService(this);

                    // set the PMS that we used for the GPS
                    if (gpsSymbol != null) {
                        locationService.setSymbol(new PictureMarkerSymbol(
                                gpsSymbol));
                    }
                    // The GPS start is posted to the UI thread: location updates are requested
                    // on a thread with a looper.
                    try {
                        post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getLocationService().start();
                                    }
                                });
                    } catch (RejectedExecutionException rex) {
                        // the executor rejected the task
                        return;
                    }
                }

                if (!Double.isNaN(centerX) && !Double.isNaN(centerY)) {
                    this.centerAt(new Point(centerX, centerY), false);
                }

                if (mapSurface != null && !Double.isNaN(res)) {
                    mapSurface.setResolution(res);
                }
            }
        }
    }

    /**
     * Integer halves, so an odd width such as 1081 gives a zoom center of 540.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.halfWidth = w / 2;
        this.halfHeight = h / 2;
        this.width = w;
        this.height = h;
    }

    /**
     * End listener for zoom and center animations. It ends the view animation, shows the callout
     * again if zoomByFactor hid it, and refreshes feature layers once.
     */
    class CalloutAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            MapView.this.clearAnimation();
            if (callout != null && calloutWasShowing) {
                callout.show();
                calloutWasShowing = false;
            }

            refreshFeatureLayers();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    /**
     * Does nothing until the map is initialized, so a pause before loading is not passed to the
     * surface.
     */
    public void pause() {

        if (this.mapSurface == null || !mapSurface.isInitialized()) {
            return;
        }

        this.mapSurface.pause();
    }

    public void unpause() {
        if (mapSurface == null || !mapSurface.isInitialized()) {
            return;
        }

        this.mapSurface.resume();
    }

    /**
     * Releases GPS resources and the surface. A GPS failure is only logged, so the surface is
     * still released. finalize calls this as well, so it may run more than once.
     */
    public void recycle() {

        // recycle location service
        if (this.locationService != null && this.locationService.gpsLayer != null) {
            try {
                this.locationService.gpsLayer.recycle();
            } catch (Exception e) {
                Log.e(TAG, "Can not shutdown GPS", e);
            }
        }

        // mapsurface recycle itself
        if (this.mapSurface != null) {
            this.mapSurface.release();
        }
    }

    /**
     * Stored so applyInitialExtent can apply it again, and applied to the surface at once when one
     * exists.
     */
    public void setRotationAngle(double angle) {
        this.rotationAngle = angle;
        if (mapSurface != null) {
            mapSurface.setOrientation(angle);
        }
    }

    /**
     * Rotate the map with your desired angle and an Anchor point
     *
     * @param angle
     * @param anchorX
     * @param anchorY
     */
    public void setRotationAngle(double angle, float anchorX, float anchorY) {
        // Rotates about the given screen point instead of the default anchor; the angle is stored
        // as in the one-argument form.
        this.rotationAngle = angle;
        if (mapSurface != null) {
            mapSurface.setOrientationAt(angle, anchorX, anchorY);
        }
    }

    /**
     * Reads the surface's live orientation, so after a pinch rotation this can differ from the
     * stored rotationAngle.
     */
    public double getRotationAngle() {
        if (mapSurface == null) {
            return 0;
        }

        return mapSurface.getOrientation();
    }

    /**
     *
     * Centers at the target and sets the scale
     **/
    public void zoomToScale(Point target, double scale) {
        centerAt(target, false);
        setScale(scale);
    }

    /**
     * Centers at the target and sets the resolution
     *
     * @param centerPt
     * @param res
     */
    public void zoomToResolution(Point centerPt, double res) {
        // Centers without animation, then sets the resolution; a NaN resolution leaves only the
        // centering.
        centerAt(centerPt, false);
        setResolution(res);
    }

    /**
     * Set the map to the initial Extent of MapView layer.
     */
    final void applyInitialExtent() {
        if (mapSurface == null) {
            return;
        }

        if ((int) rotationAngle != 0) {
            mapSurface.setOrientation(rotationAngle);
        }

        if (initialExtent != null && !initialExtent.isEmpty()) {
            /*
             * The initial extent is in WGS 84 (4326); project it to the map's spatial reference if needed
             */
            Envelope gEnvWmExtent = initialExtent;

            SpatialReference baseMapSR = mapSurface.getSpatialReference();
            if (baseMapSR != null && baseMapSR.getID() != 4326) {
                gEnvWmExtent = (Envelope) GeometryEngine.project(gEnvWmExtent,
                        SpatialReference.create(4326), baseMapSR);
            }

            // If projection yields null or an empty envelope, the view is left as the surface set
            // it.
            if (gEnvWmExtent != null && !gEnvWmExtent.isEmpty()) {
                Point targetCenter = gEnvWmExtent.getCenter();
                double resolution = gEnvWmExtent.getWidth() / width;

                mapSurface.setViewpoint(targetCenter, resolution);
            }
        }
    }

    /**
     * Handle applying any field settings to the mapSurface once mapSurface becomes ready.
     */
    private void applyInitialExtentFields() {
        if (mapSurface == null) {
            return;
        }

        if ((int) rotationAngle != 0) {
            mapSurface.setOrientation(rotationAngle);
        }

        if (initialExtent != null && !initialExtent.isEmpty()) {
            /*
             * The initial extent is in WGS 84 (4326); project it to the map's spatial reference if needed
             */
            Envelope gEnvWmExtent = initialExtent;

            SpatialReference baseMapSR = mapSurface.getSpatialReference();
            if (baseMapSR != null && baseMapSR.getID() != 4326) {
                gEnvWmExtent = (Envelope) GeometryEngine.project(gEnvWmExtent,
                        SpatialReference.create(4326), baseMapSR);
            }

            if (gEnvWmExtent != null && !gEnvWmExtent.isEmpty()) {
                Point targetCenter = gEnvWmExtent.getCenter();
                double resolution = gEnvWmExtent.getWidth() / width;

                mapSurface.setViewpoint(targetCenter, resolution);
            }
        }
    }

    public double getMinResolution() {
        // Unlike most accessors here, these resolution bounds call the surface without a null or
        // loaded check.
        return this.mapSurface.getMinResolution();
    }

    /**
     * Sets the minimum resolution of the map.
     *
     * @param minResolution
     */
    public void setMinResolution(double minResolution) {
        this.mapSurface.setMinResolution(minResolution);
    }

    public double getMaxResolution() {
        return this.mapSurface.getMaxResolution();
    }

    /**
     * Sets the maximum resolution of the map.
     *
     * @param maxResolution
     */
    public void setMaxResolution(double maxResolution) {
        this.mapSurface.setMaxResolution(maxResolution);
    }

    /**
     * Only Bing layers are handled. The first one with a logo bitmap creates the logo view at
     * child index 1, directly after the surface at index 0, and sizes the logo. Later Bing layers
     * only make an existing hidden logo visible again.
     */
    final void updateBingLogo(Layer layer) {
        if (layer == null) {
            return;
        }
        if (!(layer instanceof BingMapsLayer)) {
            return;
        }
        Bitmap bitmap = ((BingMapsLayer) layer).getBingLogo();
        if (this.bingLogoView == null && bitmap != null) {
            this.bingLogoView = new BingLogoView(getContext());
            // bing logo never behind the GPS
            addView(this.bingLogoView, 1);
            this.bingLogoView.setLogo(bitmap);
            this.bingLogoView.fitLogo();
            postInvalidate();
        } else if (this.bingLogoView != null
                && this.bingLogoView.getVisibility() == View.INVISIBLE) {
            this.bingLogoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get a bitmap of the current map content.
     *
     * @param x    left location of bitmap
     * @param y    top location of bitmap
     * @param w    width of the desired bitmap
     * @param h    height of the desired bitmap
     * @return The bitmap of the current appearance of the map
     */
    public Bitmap getDrawingMapCache(float x, float y, int w, int h) {
        // Renders the given pixel rectangle of the map through the surface; there is no null
        // check, unlike most methods here.
        return mapSurface.renderToBitmap(x, y, w, h);
    }

    /**
     * @return true if the map surface is missing or has been released
     */
    public boolean isRecycled() {
        // Any exception while checking the released flag also counts as recycled, so the handler
        // and the loader stop processing instead of failing.
        try {
            return this.mapSurface == null || this.mapSurface.released.get();
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the surface and GPS resources when the view is garbage-collected, if recycle
        // was not called earlier.
        super.finalize();
        this.recycle();
    }
}
