/*
 * Robolectric tests of what a MapView draws above its layers: graphics added, updated, moved,
 * removed and hit-tested in a GraphicsLayer; a styled callout that tracks its map point through
 * pans and zooms; identify results shown in a result view, a spinner and dialogs; and the location
 * service's symbol, accuracy circle, auto-pan, stop and restart. Maps come from MapViewTestSupport
 * helpers, and recycleMaps runs after every test.
 */
package com.esri.android.map;

import static com.esri.android.map.MapViewTestSupport.H;
import static com.esri.android.map.MapViewTestSupport.W;
import static com.esri.android.map.MapViewTestSupport.activity;
import static com.esri.android.map.MapViewTestSupport.frames;
import static com.esri.android.map.MapViewTestSupport.load;
import static com.esri.android.map.MapViewTestSupport.withCalloutStyle;
import static com.esri.android.map.MapViewTestSupport.loadedMap;
import static com.esri.android.map.MapViewTestSupport.show;
import static com.esri.android.map.MapViewTestSupport.tiledUrl;
import static com.esri.android.map.MapViewTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.android.action.IdentifyResultSpinner;
import com.esri.android.action.IdentifyResultView;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.ags.identify.IdentifyParameters;
import com.esri.core.tasks.ags.identify.IdentifyResult;
import com.esri.core.tasks.ags.identify.IdentifyTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What is drawn over the map: graphics, callout, identify results and the device location. */
@RunWith(RobolectricTestRunner.class)
public class MapViewOverlayTest {

  /**
   * Runs after every test, so the maps one test created are handed to
   * MapViewTestSupport.recycleMaps before the next test starts.
   */
  @After
  public void recycleMaps() {
    MapViewTestSupport.recycleMaps();
  }

  @Test
  public void graphicsLayerAddsUpdatesMovesRemovesAndHitTests() {
    MapView map = loadedMap();
    GraphicsLayer layer = new GraphicsLayer();
    map.addLayer(layer);
    Point center = map.getCenter();
    double res = map.getResolution();
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("name", "first");
    // A key with a null value is added on purpose; the asserts below check that it survives as a
    // present key whose value is null.
    attributes.put("note", null);
    int id = layer.addGraphic(new Graphic(center,
        new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE), attributes, null));

    // With tolerance 5 the hit test finds the one graphic where it was added, while a point 50 px
    // to the right returns an empty array.
    assertArrayEquals(new int[] { id }, layer.getGraphicIDs(W / 2, H / 2, 5));
    assertEquals(0, layer.getGraphicIDs(W / 2 + 50, H / 2, 5).length);
    Graphic read = layer.getGraphic(id);
    assertEquals("first", read.getAttributeValue("name"));
    assertTrue(read.getAttributes().containsKey("note"));
    assertNull(read.getAttributeValue("note"));

    // moved 50 px right on the screen
    layer.updateGraphic(id, (Geometry) new Point(center.getX() + 50 * res, center.getY()));
    // Resolution is map units per pixel, so adding 50 × res to the map x shifts the drawn point by
    // 50 px; with res 2.0, for example, x grows by 100 map units.
    assertArrayEquals(new int[] { id }, layer.getGraphicIDs(W / 2 + 50, H / 2, 5));
    // Screen y grows downward, so raising the map y by 100 × res puts the graphic 100 px higher,
    // at H / 2 - 100.
    layer.moveGraphic(id, new Point(center.getX(), center.getY() + 100 * res));
    assertArrayEquals(new int[] { id }, layer.getGraphicIDs(W / 2, H / 2 - 100, 5));
    // updateGraphic is called with a geometry, then a symbol, then an attribute map; each
    // read-back checks the part just passed.
    layer.updateGraphic(id, new SimpleMarkerSymbol(Color.BLUE, 20, SimpleMarkerSymbol.STYLE.SQUARE));
    assertEquals(Color.BLUE, ((SimpleMarkerSymbol) layer.getGraphic(id).getSymbol()).getColor());
    Map<String, Object> changed = new HashMap<String, Object>();
    changed.put("name", "second");
    layer.updateGraphic(id, changed);
    assertEquals("second", layer.getGraphic(id).getAttributeValue("name"));

    // Symbol swatches: one 30×30 bitmap for a single symbol, and one bitmap per symbol when
    // symbols and geometries are given as parallel arrays.
    Bitmap swatch = layer.createSymbolImage(layer.getGraphic(id).getSymbol(), center, 30, 30,
        Color.WHITE);
    assertEquals(30, swatch.getWidth());
    assertEquals(2, layer.createSymbolImages(
        new SimpleMarkerSymbol[] { new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.X),
            new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.DIAMOND) },
        new Geometry[] { center, center }, 20, 20, Color.WHITE).length);

    // After removal, both the count and a hit test at the graphic's last position come back empty.
    layer.removeGraphic(id);
    assertEquals(0, layer.getNumberOfGraphics());
    assertEquals(0, layer.getGraphicIDs(W / 2, H / 2 - 100, 5).length);

    // graphics added together keep their info templates
    int[] ids = layer.addGraphics(new Graphic[] { new Graphic(center,
        new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE), null, new InfoTemplate("T", "C")) });
    assertEquals("T", layer.getGraphic(ids[0]).getInfoTemplate().getTitleTemplate());
  }

  @Test
  public void calloutShowsStyledMovesAndHides() {
    // The map is built on an activity prepared by withCalloutStyle, and the asserts below pin what
    // setStyle(1) resolves to there.
    MapView map = load(new MapView(withCalloutStyle(activity())));

    Callout callout = map.getCallout();
    callout.setStyle(1);
    CalloutStyle style = callout.getStyle();
    assertEquals(200, style.getMaxWidth());
    assertEquals(Color.YELLOW, style.getBackgroundColor());
    assertEquals(Callout.ANCHOR_POSITION_LEFT_MIDDLE, style.getAnchor());

    TextView content = new TextView(map.getContext());
    content.setText("content");
    Point at = map.toMapPoint(100, 300);
    // The map point comes from screen (100, 300), so once shown its screen x must read back as
    // 100.
    callout.inner.show(at, content, "Title");
    frames(map, 50);
    assertTrue(callout.isShowing());
    assertEquals("Title", callout.inner.titleView.getText().toString());
    assertEquals(Color.BLUE, callout.inner.titleView.getCurrentTextColor());
    // the title row sits above the content in the same table
    TableLayout table = (TableLayout) content.getParent();
    assertTrue(table.getChildAt(0) instanceof TableRow);
    assertSame(content, table.getChildAt(1));
    // the frame holds the title and the content
    assertTrue(callout.inner.frameBounds.height() > table.getMeasuredHeight());
    assertEquals(100, callout.inner.screenPoint.getX(), 1e-3);

    // the callout follows the map when it pans, and moves to a new point
    map.panBy(-20, 0);
    // Panning by -20 in x moves the drawn point 20 px right, 100 + 20 = 120, which shows the
    // callout is re-anchored to its map point on a pan.
    assertEquals(120, callout.inner.screenPoint.getX(), 1e-3);
    // move takes a map point, here the one under screen (200, 100), so both screen coordinates
    // read back exactly.
    callout.move(map.toMapPoint(200, 100));
    assertEquals(200, callout.inner.screenPoint.getX(), 1e-3);
    assertEquals(100, callout.inner.screenPoint.getY(), 1e-3);

    callout.hide();
    assertFalse(callout.isShowing());
    callout.show(at, new TextView(map.getContext()));
    frames(map, 50);
    assertTrue(callout.isShowing());
    // Shown through show without a title, the callout has no title view at all.
    assertNull(callout.inner.titleView);

    // shown again after a zoom that a zoom listener hears; once hidden, a later zoom leaves it hidden
    map.setOnZoomListener(new OnZoomListener() {
      public void preAction(float pivotX, float pivotY, double factor) {
      }

      public void postAction(float pivotX, float pivotY, double factor) {
      }
    });
    map.zoomin();
    frames(map, 1000);
    assertTrue(callout.isShowing());
    callout.hide();
    map.zoomout();
    frames(map, 1000);
    assertFalse(callout.isShowing());
  }

  @Test
  public void identifyResultsAreShownInTheViews() throws Exception {
    MapView map = loadedMap();
    Envelope extent = new Envelope();
    map.getExtent().queryEnvelope(extent);
    // Identifies at the map centre against the tiledUrl service, with the current extent, the
    // map's spatial reference and a tolerance of 10; the test needs at least one result.
    IdentifyParameters params = new IdentifyParameters(tiledUrl(), map.getCenter(), extent,
        map.getSpatialReference(), null, W, H, 96, true);
    params.setTolerance(10);
    IdentifyResult[] results = new IdentifyTask(params).execute();
    assertTrue(results.length > 0);

    IdentifyResultView view = new IdentifyResultView(map.getContext(), results[0]);
    // layer id, name, value, display field, geometry and one row per attribute
    assertEquals(5 + results[0].getAttributes().size(), view.getChildCount());
    // Row 1 is the name row, and its cell at index 2 holds the layer name.
    TableRow name = (TableRow) view.getChildAt(1);
    assertEquals(results[0].getLayerName(), ((TextView) name.getChildAt(2)).getText().toString());

    IdentifyResultSpinner spinner = new IdentifyResultSpinner(map.getContext(),
        Arrays.asList(results));
    assertEquals(results.length, spinner.getAdapter().getCount());
    // the spinner's list, as a dialog or a drop-down, hands the chosen row to setSelection
    int chosen = results.length - 1;
    // The last index is chosen, so the details checked below come from a result other than
    // results[0] whenever there are two or more.
    spinner.setSelection(chosen);
    // a loading dialog, then the details of the chosen result in their own dialog
    waitUntil(map, () -> ShadowDialog.getShownDialogs().size() == 2
        && !ShadowDialog.getShownDialogs().get(0).isShowing());
    // The latest dialog is the details one, since the loading dialog was shown first.
    Dialog details = ShadowDialog.getLatestDialog();
    assertTrue(details.isShowing());
    // find walks the dialog's view tree to reach the result view inside it.
    IdentifyResultView shown = find(details.getWindow().getDecorView());
    assertEquals(5 + results[chosen].getAttributes().size(), shown.getChildCount());
    assertEquals(results[chosen].getLayerName(),
        ((TextView) ((TableRow) shown.getChildAt(1)).getChildAt(2)).getText().toString());
  }

  /**
   * Depth-first, pre-order search: a view that is itself an IdentifyResultView wins; otherwise
   * each child is searched in order and the first match is returned, and a non-group view runs no
   * iterations and yields null.
   */
  private static IdentifyResultView find(View view) {
    if (view instanceof IdentifyResultView) {
      return (IdentifyResultView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      IdentifyResultView found = find(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  public void locationServiceShowsAndFollowsTheDevice() {
    MapView map = loadedMap();
    LocationManager manager = (LocationManager) map.getContext().getSystemService(
        Context.LOCATION_SERVICE);
    // GPS is marked enabled on the shadowed LocationManager before start, and the simulated fixes
    // below come from that provider.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    LocationService service = map.getLocationService();
    service.setAllowNetworkLocation(false);
    SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(Color.GREEN, 12,
        SimpleMarkerSymbol.STYLE.CIRCLE);
    service.setSymbol(symbol);
    service.start();
    assertTrue(service.isStarted());

    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(10);
    location.setLongitude(20);
    // An accuracy of 50000 m sets the radius of the circle checked below.
    location.setAccuracy(50000);
    location.setTime(System.currentTimeMillis());
    shadowOf(manager).simulateLocation(location);
    frames(map, 700);

    // project takes x then y, so longitude 20 comes before latitude 10.
    Point expected = GeometryEngine.project(20, 10, map.getSpatialReference());
    Point shown = service.getPoint();
    assertEquals(expected.getX(), shown.getX(), 1e-6);
    assertEquals(expected.getY(), shown.getY(), 1e-6);
    // auto-pan centres the map on the first fix
    assertEquals(expected.getX(), map.getCenter().getX(), 1e-3);
    assertEquals(expected.getY(), map.getCenter().getY(), 1e-3);
    assertSame(symbol, service.getSymbol());
    assertTrue(service.isSymbolFound(W / 2, H / 2, 5));

    // the symbol and the accuracy circle, 50 km around the location
    LocationService.GpsLocationLayer gps = service.gpsLayer;
    assertEquals(2, gps.getNumberOfGraphics());
    Envelope circle = new Envelope();
    for (int id : gps.getGraphicIDs()) {
      Geometry g = gps.getGraphic(id).getGeometry();
      if (g.getType() == Geometry.Type.Polygon) {
        g.queryEnvelope(circle);
      }
    }
    assertEquals(expected.getX(), circle.getCenter().getX(), 1);
    // A 50000 m radius gives a circle 2 × 50000 = 100000 units wide, with 1000 units of slack.
    assertEquals(100000, circle.getWidth(), 1000);

    // zooming redraws the location display; stopping hides it
    map.zoomin();
    frames(map, 700);
    assertEquals(2, gps.getNumberOfGraphics());
    service.stop();
    assertFalse(service.isStarted());
    assertFalse(gps.isVisible());
    // getLocation still returns non-null after stop, so the last fix is kept.
    assertNotNull(service.getLocation());

    // restarted, the symbol waits in grey until the next fix, even one from the same place
    service.start();
    assertFalse(gps.getGraphic(gps.locationGraphicId).getSymbol() instanceof SimpleMarkerSymbol);
    // The very same Location object is sent again, so the update must not be held back for lack of
    // movement.
    shadowOf(manager).simulateLocation(location);
    frames(map, 100);
    assertTrue(gps.getGraphic(gps.locationGraphicId).getSymbol() instanceof SimpleMarkerSymbol);

    // on a longitude/latitude map the 50 km accuracy is a circle of about 0.9 degrees across
    MapView geographic = show(new MapView(activity()));
    geographic.addLayer(new GraphicsLayer(SpatialReference.create(4326), new Envelope(-180, -90, 180, 90)));
    waitUntil(geographic, geographic::isLoaded);
    geographic.getLocationService().setAllowNetworkLocation(false);
    geographic.getLocationService().start();
    shadowOf(manager).simulateLocation(location);
    frames(geographic, 100);
    gps = geographic.getLocationService().gpsLayer;
    gps.getGraphic(gps.getGraphicIDs()[0]).getGeometry().queryEnvelope(circle);
    // One degree of longitude at the equator is about 111319.49 m, so 100000 / 111319.49 ≈ 0.898
    // degrees, checked within 0.01.
    assertEquals(100000 / 111319.49, circle.getWidth(), 0.01);
  }
}
