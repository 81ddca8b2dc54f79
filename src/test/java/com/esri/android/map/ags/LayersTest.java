/*
 * Checks several kinds of layer inside a MapView, mostly by waiting for the map to load and then
 * sampling pixel colours. tileCache writes a one-level Web Mercator cache to a temporary folder.
 * That cache backs the local tiled test and serves as the base of the feature collection test.
 * POINTS and point build feature-set JSON by joining strings. at converts a map coordinate to a
 * screen position before reading the pixel, so the dynamic and image tests can compare colours at
 * fixed map places while their rendering options change and refresh redraws them.
 */
package com.esri.android.map.ags;

import static com.esri.android.map.ags.LayersTestSupport.W;
import static com.esri.android.map.ags.LayersTestSupport.map;
import static com.esri.android.map.ags.LayersTestSupport.pixel;
import static com.esri.android.map.ags.LayersTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local tile cache, feature collection, dynamic and image service layers in a map. */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {
  /**
   * Half the width of the Web Mercator world in metres, used as the x and y bound for the cache
   * origin and full extent.
   */
  static final double R = 20037508.342789244;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A tile cache folder of one level whose only tile is red. */
  File tileCache() throws Exception {
    File dir = tmp.newFolder("cache");
    // The single resolution is 2R / 256, about 156543.034 metres per pixel. So one 256-pixel tile
    // at level 0 covers the whole world from the origin (-R, R).
    Files.write(new File(dir, "conf.json").toPath(), ("{\"wkid\":102100,\"origin\":[" + -R + "," + R
        + "],\"resolutions\":[156543.03392800014],\"tileWidth\":256,\"fullExtent\":[" + -R + "," + -R
        + "," + R + "," + R + "]}").getBytes("UTF-8"));
    // Level, row and column 0 name the only tile the configuration allows.
    File tile = new File(dir, "L0/R0/C0.png");
    tile.getParentFile().mkdirs();
    Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(tile)) {
      red.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return dir;
  }

  @Test
  public void localTiledLayerDrawsTheTilesOfItsCacheFolder() throws Exception {
    ArcGISLocalTiledLayer layer = new ArcGISLocalTiledLayer(tileCache().toURI().toString());
    // Initialization is checked straight after construction, with no wait, since the cache is on
    // local disk.
    assertTrue(layer.isInitialized());
    MapView map = map(layer);
    waitUntil(map::isLoaded);
    assertEquals(102100, map.getSpatialReference().getID());
    // Polls because tiles are drawn after the map loads. Any pixel covered by the single tile is
    // red.
    waitUntil(() -> pixel(map, W / 2, W / 2) == Color.RED);
    assertEquals(0, layer.getCurrentLevel());
  }

  @Test
  public void localTiledLayerWithoutCacheIsNotInitialized() throws Exception {
    // An empty folder has no conf.json, so the layer has nothing to initialize from.
    assertFalse(new ArcGISLocalTiledLayer(tmp.newFolder("empty").toURI().toString()).isInitialized());
  }

  /**
   * Opens a point feature set in wkid 102100 with an OBJECTID and a NAME field. Callers append
   * comma-joined point entries and close it with "]}".
   */
  static final String POINTS = "{\"geometryType\":\"esriGeometryPoint\",\"spatialReference\":{\"wkid\":102100},"
      + "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},{\"name\":\"NAME\",\"type\":"
      + "\"esriFieldTypeString\",\"length\":20}],\"features\":[";

  /**
   * name is inserted without escaping, so it must not contain a double quote or backslash.
   */
  static String point(int id, String name, double x, double y) {
    return "{\"geometry\":{\"x\":" + x + ",\"y\":" + y + "},\"attributes\":{\"OBJECTID\":" + id
        + ",\"NAME\":\"" + name + "\"}}";
  }

  @Test
  public void featureCollectionLayerShowsAndQueriesItsFeatures() throws Exception {
    String layerJson = "{\"name\":\"Places\",\"type\":\"Feature Layer\",\"geometryType\":\"esriGeometryPoint\","
        + "\"objectIdField\":\"OBJECTID\",\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},"
        + "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\"}],\"capabilities\":\"Query,Editing\"}";
    // Points a at (1000, 1000) and b at (5e6, 5e6) fall inside the envelope from 0 to 6e6 queried
    // below, giving the count of 2. Point c at (-5e6, 0) is the only one inside the thin box (x
    // -6e6 to -4e6, y -1 to 1) used for selection.
    FeatureSet features = FeatureSet.fromJson(EsriJsonUtils.createJsonParserFromString(POINTS
        + point(1, "a", 1000, 1000) + "," + point(2, "b", 5e6, 5e6) + "," + point(3, "c", -5e6, 0) + "]}"));
    // Built from layer JSON and a FeatureSet, the layer has no service URL, as the getUrl check at
    // the end confirms.
    ArcGISFeatureLayer layer = new ArcGISFeatureLayer(layerJson, features, null);
    MapView map = map(new ArcGISLocalTiledLayer(tileCache().toURI().toString()), layer);
    waitUntil(() -> map.isLoaded() && layer.getNumberOfGraphics() == 3);
    assertEquals("Places", layer.getName());
    assertEquals("OBJECTID", layer.getObjectIdField());
    assertFalse("a feature collection is never editable", layer.isEditable());

    Query query = new Query();
    query.setGeometry(new Envelope(0, 0, 6e6, 6e6));
    LayersTestSupport.Result<FeatureSet> found = new LayersTestSupport.Result<FeatureSet>();
    layer.queryFeatures(query, found);
    Graphic[] graphics = found.get().getGraphics();
    assertEquals(2, graphics.length);

    query = new Query();
    query.setGeometry(new Envelope(-6e6, -1, -4e6, 1));
    LayersTestSupport.Result<FeatureSet> selected = new LayersTestSupport.Result<FeatureSet>();
    layer.selectFeatures(query, ArcGISFeatureLayer.SELECTION_METHOD.NEW, selected);
    assertEquals("c", selected.get().getGraphics()[0].getAttributeValue("NAME"));
    assertEquals(1, layer.getSelectedFeatures().length);
    layer.clearSelection();
    assertEquals(0, layer.getSelectedFeatures().length);
    assertNull(layer.getUrl());
  }

  /** The colour of the map at a map point. */
  static int at(MapView map, double x, double y) {
    // toScreenPoint gives fractional screen coordinates, which are truncated here to index a
    // pixel.
    Point p = map.toScreenPoint(new Point(x, y));
    return pixel(map, (int) p.getX(), (int) p.getY());
  }

  @Test
  public void dynamicLayerImageFollowsLayerVisibilityAndDefinitions() {
    ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(LayersTestSupport.services()
        + "/SampleWorld/MapServer");
    MapView map = map(layer);
    waitUntil(map::isLoaded);
    assertEquals(2, layer.getLayers().length);
    assertEquals("Regions", layer.getLayers()[1].getName());
    // South West and North East are regions of sub-layer 1; the north west has no region.
    waitUntil(() -> at(map, -5e5, 5e6) != 0 && at(map, -5e5, 5e6) != at(map, -1e6, 8e6));
    // The colours are captured rather than hard-coded. empty is the background where no region is
    // drawn, and region is the fill of sub-layer 1.
    int empty = at(map, -1e6, 8e6), region = at(map, -5e5, 5e6);

    // Hiding sub-layer 1 takes effect only at the next refresh, after which the sampled point
    // shows the background colour.
    layer.getLayers()[1].setVisible(false);
    layer.refresh();
    waitUntil(() -> at(map, -5e5, 5e6) == empty);

    layer.getLayers()[1].setVisible(true);
    // The definition keeps only North East. Its point at (1e6, 7e6) takes the region colour, while
    // South West at (-5e5, 5e6) returns to the background.
    layer.setLayerDefinitions(Collections.singletonMap(1, "NAME = 'North East'"));
    layer.refresh();
    waitUntil(() -> at(map, 1e6, 7e6) == region);
    assertEquals(empty, at(map, -5e5, 5e6));
  }

  @Test
  public void imageServiceLayerImageFollowsBandIdsAndRules() throws Exception {
    ImageServiceParameters options = new ImageServiceParameters();
    // PNG output is lossless, so the channel-swapped colour can be compared exactly below.
    options.setFormat(ImageServiceParameters.IMAGE_FORMAT.png);
    ArcGISImageServiceLayer layer = new ArcGISImageServiceLayer(LayersTestSupport.services()
        + "/SampleImage/ImageServer", options);
    MapView map = map(layer);
    waitUntil(map::isLoaded);
    assertEquals(3, layer.getBandCount());
    assertEquals(ImageServiceParameters.PIXEL_TYPE.U8, layer.getPixelType());
    // Waits for a colour that is neither unset (0) nor white, then keeps it as the reference for
    // the original band order.
    waitUntil(() -> at(map, -1e6, 8e6) != 0 && at(map, -1e6, 8e6) != Color.WHITE);
    int rgb = at(map, -1e6, 8e6);

    MosaicRule mosaic = new MosaicRule();
    mosaic.setMethod(MosaicRule.METHOD.Center);
    layer.setMosaicRule(mosaic);
    RasterFunction rule = new RasterFunction();
    rule.setFunctionName("Stretch");
    layer.setRenderingRule(rule);
    // Reversing the band order swaps red and blue, so (200, 100, 50) would become (50, 100, 200).
    // The mosaic and stretch rules sent in the same request must leave that swapped colour as it
    // is.
    layer.setBandIds(new int[] {2, 1, 0});
    layer.refresh();
    waitUntil(() -> at(map, -1e6, 8e6) == Color.rgb(Color.blue(rgb), Color.green(rgb), Color.red(rgb)));
  }

  @Test
  public void webMapLayersLoadIntoTheMapView() {
    MapView map = LayersTestSupport.show(new MapView(LayersTestSupport.activity(), mapserver.MapServer.start()
        + "/sharing/content/items/wm-field", null, null));
    // The count of two layers and a non-empty feature layer are polled too, since the feature
    // layer fills in after the map itself reports loaded.
    waitUntil(() -> map.isLoaded() && map.getLayers().length == 2
        && ((ArcGISFeatureLayer) map.getLayers()[1]).getNumberOfGraphics() > 0);
    ArcGISTiledMapServiceLayer base = (ArcGISTiledMapServiceLayer) map.getLayers()[0];
    assertEquals("Regions", base.getLayers()[1].getName());
    ArcGISFeatureLayer cities = (ArcGISFeatureLayer) map.getLayers()[1];
    // The web map sets the feature layer to on-demand mode and gives it a pop-up whose title
    // template is "{NAME}".
    assertEquals(ArcGISFeatureLayer.MODE.ONDEMAND, cities.getMode());
    assertEquals("{NAME}", cities.getPopUpInfo().getTitle());
    // The centre pixel must be drawn and not white, which shows the base layer rendered.
    waitUntil(() -> pixel(map, W / 2, W / 2) != 0 && pixel(map, W / 2, W / 2) != Color.WHITE);
  }
}
