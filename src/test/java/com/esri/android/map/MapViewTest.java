/*
 * Robolectric tests that drive MapView end to end through the helpers in MapViewTestSupport. Each
 * test builds a map and lets the support code show it at W x H pixels. It then loads a tiled
 * layer, or a web map from the URL that mapserver.MapServer.start() returns. Before asserting, it
 * advances the paused main looper with frames or waitUntil so that loading threads, animations and
 * gestures move on. A status listener must be set before loading starts to see the first events,
 * and maps that went through show are recycled after every test.
 */
package com.esri.android.map;

import static com.esri.android.map.MapViewTestSupport.H;
import static com.esri.android.map.MapViewTestSupport.W;
import static com.esri.android.map.MapViewTestSupport.activity;
import static com.esri.android.map.MapViewTestSupport.compiledXml;
import static com.esri.android.map.MapViewTestSupport.frames;
import static com.esri.android.map.MapViewTestSupport.load;
import static com.esri.android.map.MapViewTestSupport.loadedMap;
import static com.esri.android.map.MapViewTestSupport.show;
import static com.esri.android.map.MapViewTestSupport.waitUntil;
import static com.esri.android.map.MapViewTestSupport.withCalloutStyle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MapView: load, navigate, touch events, state and the map's bitmap. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

  @After
  public void recycleMaps() {
    MapViewTestSupport.recycleMaps();
  }

  /** Records every listener call as one line of text. */
  static final class Recorder implements OnSingleTapListener, OnLongPressListener, OnPanListener,
      OnPinchListener, OnZoomListener {
    /**
     * One entry per listener call in arrival order, so a test compares the whole sequence across
     * all five listener types with one toString, such as "[tap 100.0 100.0]"; float coordinates
     * print with one decimal.
     */
    final List<String> calls = new ArrayList<String>();

    public void onSingleTap(float x, float y) {
      calls.add("tap " + x + " " + y);
    }

    public void onLongPress(float x, float y) {
      calls.add("long " + x + " " + y);
    }

    /**
     * Keeps both the start and the end point of a pan step, which the pan test checks; the other
     * pan and pinch callbacks record only their name or the factor.
     */
    public void prePointerMove(float fx, float fy, float tx, float ty) {
      calls.add("preMove " + fx + " " + fy + " " + tx + " " + ty);
    }

    public void postPointerMove(float fx, float fy, float tx, float ty) {
      calls.add("postMove");
    }

    public void prePointerUp(float fx, float fy, float tx, float ty) {
      calls.add("preUp");
    }

    public void postPointerUp(float fx, float fy, float tx, float ty) {
      calls.add("postUp");
    }

    public void prePointersDown(float x1, float y1, float x2, float y2, double f) {
      calls.add("prePinchDown");
    }

    public void postPointersDown(float x1, float y1, float x2, float y2, double f) {
      calls.add("postPinchDown");
    }

    public void prePointersMove(float x1, float y1, float x2, float y2, double f) {
      calls.add("prePinchMove " + f);
    }

    public void postPointersMove(float x1, float y1, float x2, float y2, double f) {
      calls.add("postPinchMove");
    }

    public void prePointersUp(float x1, float y1, float x2, float y2, double f) {
      calls.add("prePinchUp");
    }

    public void postPointersUp(float x1, float y1, float x2, float y2, double f) {
      calls.add("postPinchUp");
    }

    /**
     * Keeps the zoom anchor and factor, which tell a pinch (anchor at the fingers' midpoint,
     * factor 1.0 when it starts) from a double tap (factor 2.0 at the tap).
     */
    public void preAction(float x, float y, double f) {
      calls.add("preZoom " + x + " " + y + " " + f);
    }

    public void postAction(float x, float y, double f) {
      calls.add("postZoom " + f);
    }
  }

  @Test
  public void loadsFromTiledLayerWithLayoutAttributes() throws Exception {
    // The layout gives a 4,000,000 by 2,000,000 initial extent, an app id, a callout style by
    // resource reference 1, which the wrapped context answers for any id with a style of maxWidth
    // 200, and the platform star drawable as the GPS symbol.
    MapView map = new MapView(withCalloutStyle(activity()), compiledXml("MapView", "initExtent",
        "-2000000 -1000000 2000000 1000000", "appId", "key", "calloutStyle", "@1", "gpsSymbol",
        "@" + android.R.drawable.star_on));
    final List<String> statuses = new ArrayList<String>();
    // The map itself is labelled "map" and each layer by its class's simple name, so the whole
    // status list reads as one string.
    map.setOnStatusChangedListener((source, status) -> statuses.add(
        (source == map ? "map " : source.getClass().getSimpleName() + " ") + status));
    load(map);
    waitUntil(map, () -> statuses.size() >= 2);

    assertEquals("[map INITIALIZED, ArcGISTiledMapServiceLayer LAYER_LOADED]", statuses.toString());
    assertEquals("key", map.appId);
    assertEquals(200, map.getCallout().getStyle().getMaxWidth());
    assertNotNull(map.gpsSymbol);
    assertSame(map.gpsSymbol,
        ((PictureMarkerSymbol) map.getLocationService().getSymbol()).getDrawable());
    assertEquals(1, map.getLayers().length);
    assertNotNull(map.getSpatialReference());
    // the initial extent of the layout fills the view's width
    assertEquals(0, map.getCenter().getX(), 1);
    assertEquals(0, map.getCenter().getY(), 1);
    assertEquals(4000000.0 / W, map.getResolution(), 1);
  }

  @Test
  public void loadsWebMapFromLayoutUrl() throws Exception {
    // No layer is added here: the web map item named by the URL supplies both the base map layer
    // and the feature layer, so the wait is for both.
    MapView map = show(new MapView(activity(), compiledXml("MapView", "url",
        mapserver.MapServer.start() + "/sharing/content/items/wm-field")));
    waitUntil(map, () -> map.isLoaded() && map.getLayers().length == 2);

    // the base map's tiled layer under the operational feature layer, with the web map's settings
    assertTrue(map.getLayer(0) instanceof ArcGISTiledMapServiceLayer);
    assertEquals("Sample World", map.getLayer(0).getTitle());
    assertTrue(map.getLayer(1) instanceof ArcGISFeatureLayer);
    assertEquals("Cities", map.getLayer(1).getTitle());
    assertEquals(0.8f, map.getLayer(1).getOpacity(), 1e-6);
    // the item's extent, projected from WGS 84, fills the view's width
    Envelope extent = (Envelope) GeometryEngine.project(new Envelope(-20.5, -10, 30, 40.5),
        SpatialReference.create(4326), map.getSpatialReference());
    assertEquals(extent.getCenter().getX(), map.getCenter().getX(), 1);
    assertEquals(extent.getWidth() / W, map.getResolution(), 1e-6);
  }

  @Test
  public void failingWebMapReportsMapInitializationFailed() throws Exception {
    // The URL points at port 1 on the local host, where the request fails, so the map never
    // initializes and reports a failure instead.
    MapView map = new MapView(activity(), "http://127.0.0.1:1/sharing/content/items/none", null,
        null);
    final List<Object[]> statuses = new ArrayList<Object[]>();
    map.setOnStatusChangedListener((source, status) -> statuses.add(
        new Object[] { source, status, status.getValue() }));
    waitUntil(map, () -> !statuses.isEmpty());

    assertTrue(statuses.get(0)[0] == map);
    assertEquals(STATUS.INITIALIZATION_FAILED, statuses.get(0)[1]);
    assertEquals(-3000, statuses.get(0)[2]);
    assertFalse(map.isLoaded());
  }

  @Test
  public void failingFirstLayerFailsTheMap() throws Exception {
    MapView map = new MapView(activity());
    final List<String> statuses = new ArrayList<String>();
    map.setOnStatusChangedListener((source, status) -> statuses.add(
        (source == map ? "map " : "layer ") + status + " " + status.getValue()));
    // A layer that fails as the map's first layer fails the map too: the map's
    // INITIALIZATION_FAILED arrives before the layer's LAYER_LOADING_FAILED, and both carry the
    // same code.
    map.addLayer(new ArcGISTiledMapServiceLayer(
        mapserver.MapServer.start() + "/arcgis/rest/services/Missing/MapServer"));
    waitUntil(map, () -> statuses.size() >= 2);

    assertEquals("map INITIALIZATION_FAILED -1001", statuses.get(0));
    assertEquals("layer LAYER_LOADING_FAILED -1001", statuses.get(1));
    assertFalse(map.isLoaded());
    // a failure reported meanwhile on another thread leaves this thread's code as it was
    STATUS failed = STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER);
    Thread other = new Thread(() -> STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_FEATURE_LAYER));
    other.start();
    other.join();
    assertEquals(EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER, failed.getValue());
  }

  @Test
  public void navigates() {
    // Starts from the loaded default view; animated calls (zoomin, zoomout, centerAt with true)
    // need 700 ms of frames before their end state can be read, while the other calls apply at
    // once.
    MapView map = loadedMap();
    double res = map.getResolution();

    map.zoomin();
    frames(map, 700);
    assertEquals(res / 2, map.getResolution(), res * 1e-6);
    map.zoomout();
    frames(map, 700);
    assertEquals(res, map.getResolution(), res * 1e-6);

    map.centerAt(new Point(1000000, 2000000), false);
    assertEquals(1000000, map.getCenter().getX(), 1e-6);
    assertEquals(2000000, map.getCenter().getY(), 1e-6);
    map.centerAt(new Point(0, 0), true);
    frames(map, 700);
    assertEquals(0, map.getCenter().getX(), 1e-3);

    // zoomToResolution sets centre and resolution in one step; zoomTo with 4 divides the current
    // resolution by 4 rather than setting it.
    map.zoomToResolution(new Point(500000, 500000), 1000);
    assertEquals(1000, map.getResolution(), 1e-6);
    assertEquals(500000, map.getCenter().getX(), 1e-6);
    map.zoomToScale(new Point(0, 0), 500000);
    assertEquals(500000, map.getScale(), 1);
    res = map.getResolution();
    map.zoomTo(new Point(0, 0), 4);
    assertEquals(res / 4, map.getResolution(), res * 1e-6);

    // Worked numbers: 200,000 units over 480 px is about 416.7 per pixel, and 100,000 over 800 px
    // would need only 125, so the width fits exactly (xmin -100,000) while the shown height
    // reaches past ±50,000.
    map.setExtent(new Envelope(-100000, -50000, 100000, 50000));
    assertEquals(200000.0 / W, map.getResolution(), 1e-3);
    assertEquals(0, map.getCenter().getX(), 1e-3);
    Envelope shown = new Envelope();
    map.getExtent().queryEnvelope(shown);
    assertEquals(-100000, shown.getXMin(), 1e-3);
    assertTrue(shown.getYMin() <= -50000 && shown.getYMax() >= 50000);

    map.setRotationAngle(30);
    assertEquals(30, map.getRotationAngle(), 1e-9);
    Point mapPoint = map.toMapPoint(100, 200);
    Point screen = map.toScreenPoint(mapPoint);
    assertEquals(100, screen.getX(), 1e-3);
    assertEquals(200, screen.getY(), 1e-3);
    // The round trip shows toMapPoint and toScreenPoint undo each other under rotation; the last
    // check compares screen (100, 200) with (100, 100), where a change in screen y alone moves map
    // x because of the 30 degree turn.
    assertNotEquals(map.toMapPoint(100, 200).getX(), map.toMapPoint(new Point(100, 100)).getX());

    // Resolutions outside the set bounds are clamped: 5000 becomes the maximum 2000 and 1 becomes
    // the minimum 10.
    map.setMaxResolution(2000);
    map.setMinResolution(10);
    map.setResolution(5000);
    assertEquals(2000, map.getResolution(), 1e-6);
    map.setResolution(1);
    assertEquals(10, map.getResolution(), 1e-6);
  }

  /**
   * Builds a MotionEvent from x, y pairs, one pointer per pair with ids 0, 1, ... in order; an odd
   * last value is dropped by the integer division. The trailing arguments are metaState,
   * buttonState, x and y precision, deviceId, edgeFlags, source and flags, all 0 except the
   * precisions of 1.
   */
  private static MotionEvent event(long down, long time, int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void touchEventsReachTheListeners() {
    MapView map = loadedMap();
    Recorder r = new Recorder();
    map.setOnSingleTapListener(r);
    map.setOnLongPressListener(r);
    map.setOnPanListener(r);
    map.setOnPinchListener(r);
    map.setOnZoomListener(r);
    double res = map.getResolution();
    Point center = map.getCenter();

    long t = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 100, 100));
    map.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 100, 100));
    frames(map, 500);
    assertEquals("[tap 100.0 100.0]", r.calls.toString());

    r.calls.clear();
    t = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 200, 200));
    // Holding the finger for 1000 ms of frames before lifting it yields only a long press, with no
    // tap recorded alongside it.
    frames(map, 1000);
    map.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, 200));
    assertEquals("[long 200.0 200.0]", r.calls.toString());

    // pan: the map follows the finger, 50 px left and 30 px down
    r.calls.clear();
    frames(map, 500);
    t = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 300, 300));
    map.dispatchTouchEvent(event(t, t + 100, MotionEvent.ACTION_MOVE, 250, 330));
    // Worked numbers: the finger moves 50 px left and 30 px down, and the content follows it, so
    // the centre shifts 50 px east and, with screen y growing downwards, 30 px north: +50·res in x
    // and +30·res in y.
    assertEquals(center.getX() + 50 * res, map.getCenter().getX(), 1e-6);
    assertEquals(center.getY() + 30 * res, map.getCenter().getY(), 1e-6);
    map.dispatchTouchEvent(event(t, t + 5000, MotionEvent.ACTION_UP, 250, 330));
    frames(map, 700);
    assertEquals("[preMove 300.0 300.0 250.0 330.0, postMove, preUp, postUp]",
        r.calls.toString());

    // pinch: two fingers move apart from 100 px to 200 px
    r.calls.clear();
    res = map.getResolution();
    t = SystemClock.uptimeMillis();
    // Worked numbers: the fingers start at x 190 and 290 (100 px apart, midpoint 240) and end at
    // 140 and 340 (200 px apart, same midpoint), so the factor is 200 / 100 = 2.0, the anchor
    // stays (240, 400) and the resolution halves. ACTION_POINTER_2_DOWN and ACTION_POINTER_2_UP
    // act on the pointer at index 1.
    map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 190, 400));
    map.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_2_DOWN, 190, 400, 290, 400));
    map.dispatchTouchEvent(event(t, t + 200, MotionEvent.ACTION_MOVE, 140, 400, 340, 400));
    map.dispatchTouchEvent(event(t, t + 300, MotionEvent.ACTION_POINTER_2_UP, 140, 400, 340, 400));
    map.dispatchTouchEvent(event(t, t + 310, MotionEvent.ACTION_UP, 140, 400));
    // The zoom listener brackets the whole pinch: preZoom with factor 1.0 when it starts, and
    // postZoom 1.0 after the last pinch callback.
    assertEquals("[prePinchDown, postPinchDown, preZoom 240.0 400.0 1.0, prePinchMove 2.0, "
        + "postPinchMove, prePinchUp, postPinchUp, postZoom 1.0]", r.calls.toString());
    assertEquals(res / 2, map.getResolution(), res * 1e-6);

    // double tap zooms in at the tap
    r.calls.clear();
    frames(map, 500);
    t = SystemClock.uptimeMillis();
    // Two down and up pairs 100 ms apart at one spot form the double tap; the 500 ms of frames
    // before them keep the pinch from joining in.
    map.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 240, 400));
    map.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, 240, 400));
    map.dispatchTouchEvent(event(t + 100, t + 100, MotionEvent.ACTION_DOWN, 240, 400));
    map.dispatchTouchEvent(event(t + 100, t + 120, MotionEvent.ACTION_UP, 240, 400));
    frames(map, 700);
    assertEquals("[preZoom 240.0 400.0 2.0, postZoom 2.0]", r.calls.toString());
  }

  /** An app's activity that restores the map's state in onCreate. */
  public static final class RestoringActivity extends Activity {
    /**
     * Read by the test once the activity is built, since the map is only created inside onCreate.
     */
    MapView map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      map = new MapView(this);
      map.addLayer(new ArcGISTiledMapServiceLayer(MapViewTestSupport.tiledUrl()));
      // Called before the tiled layer has loaded; the test shows that the restored centre,
      // resolution and location service still take effect once it loads.
      map.restoreState(savedInstanceState.getString("map"));
      setContentView(map, new ViewGroup.LayoutParams(W, H));
    }
  }

  @Test
  public void retainsAndRestoresState() {
    MapView map = loadedMap();
    // The retained string holds the centre's x and y, the resolution and a final field; restoring
    // it also brings back the started location service, as checked below.
    map.zoomToResolution(new Point(123456, -654321), 2000);
    LocationManager manager = (LocationManager) map.getContext().getSystemService(
        Context.LOCATION_SERVICE);
    // The GPS provider is enabled on the shadow location manager so that the location service has
    // a provider to start with.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    map.getLocationService().start();
    String state = map.retainState();
    assertEquals("123456.0 -654321.0 2000.0 1", state);

    // an app restores the state in onCreate, before the map has loaded
    Bundle saved = new Bundle();
    saved.putString("map", state);
    // setup(saved) passes the bundle to onCreate, which reads the "map" key written just above.
    MapView other = Robolectric.buildActivity(RestoringActivity.class).setup(saved).get().map;
    waitUntil(other, other::isLoaded);
    frames(other, 20);
    assertEquals(123456, other.getCenter().getX(), 1e-6);
    assertEquals(-654321, other.getCenter().getY(), 1e-6);
    assertEquals(2000, other.getResolution(), 1e-6);
    assertTrue(other.getLocationService().isStarted());

    other.pause();
    other.unpause();
    other.centerAt(new Point(0, 0), false);
    assertEquals(0, other.getCenter().getX(), 1e-6);

    // The layer is taken before recycling so that its native handle can be checked afterwards; a
    // recycled map also retains an empty state and has no centre.
    Layer layer = other.getLayer(0);
    other.recycle();
    assertTrue(other.isRecycled());
    assertFalse(other.isLoaded());
    assertEquals(0, layer.getNativeHandle());
    assertEquals("", other.retainState());
    assertNull(other.getCenter());
  }

  @Test
  public void drawsTheMapBitmap() {
    final MapView map = loadedMap();
    final Bitmap[] bitmap = new Bitmap[1];
    // getDrawingMapCache is retried inside the wait because it can return null before the map has
    // drawn; the one-element array lets the lambda hand the bitmap out.
    waitUntil(map, () -> (bitmap[0] = map.getDrawingMapCache(0, 0, W, H)) != null);
    assertEquals(W, bitmap[0].getWidth());
    assertEquals(H, bitmap[0].getHeight());
    // the tiles are drawn: the bitmap is not one plain colour
    int first = bitmap[0].getPixel(0, 0);
    boolean varied = false;
    // Samples every 7th pixel in both directions and stops at the first one that differs from the
    // corner pixel.
    for (int y = 0; y < H && !varied; y += 7) {
      for (int x = 0; x < W && !varied; x += 7) {
        varied = bitmap[0].getPixel(x, y) != first;
      }
    }
    assertTrue(varied);
    // later frames go to the screen again
    frames(map, 50);
    assertEquals(1, map.mapSurface.renderRequest.mode);
  }
}
