/*
 * Exercises an ArcGISFeatureLayer on sub-layer 0 of the SampleWorld feature service in snapshot,
 * selection and on-demand modes. Most tests build the layer through loaded, which puts it in a map
 * above the tiled base map and polls until both are ready. Each asynchronous call then hands its
 * answer to a Result, which the test reads with get(). names turns returned graphics into a sorted
 * array of NAME values, so assertions don't depend on the order the server answers in, and shown
 * does the same for what the layer currently holds. The edit and attachment tests change server
 * data and delete what they added before ending.
 */
package com.esri.android.map.ags;

import static com.esri.android.map.ags.LayersTestSupport.map;
import static com.esri.android.map.ags.LayersTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer.MODE;
import com.esri.android.map.ags.ArcGISFeatureLayer.SELECTION_METHOD;
import com.esri.android.map.ags.LayersTestSupport.Result;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feature layer of the server stand-in in each mode: queries, selection, edits, attachments. */
@RunWith(RobolectricTestRunner.class)
public class LayersFeatureTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static String url() {
    return LayersTestSupport.services() + "/SampleWorld/FeatureServer/0";
  }

  /** A feature layer over the tiled base map, run until both have loaded. */
  static ArcGISFeatureLayer loaded(ArcGISFeatureLayer layer) {
    MapView map = map(new ArcGISTiledMapServiceLayer(LayersTestSupport.services() + "/SampleWorld/MapServer"), layer);
    // Both flags are polled because callers read layer metadata such as name, types and attachment
    // support as soon as this returns.
    waitUntil(() -> map.isLoaded() && layer.isInitialized());
    return layer;
  }

  static Query where(String where) {
    Query query = new Query();
    query.setWhere(where);
    return query;
  }

  /**
   * Sorting makes the comparison independent of feature order. A graphic without a NAME yields
   * null, which Arrays.sort rejects with a NullPointerException.
   */
  static String[] names(Graphic[] graphics) {
    String[] names = new String[graphics.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = (String) graphics[i].getAttributeValue("NAME");
    }
    Arrays.sort(names);
    return names;
  }

  /** The names of the features the layer holds. */
  static String[] shown(ArcGISFeatureLayer layer) {
    List<Graphic> graphics = new ArrayList<Graphic>();
    // getGraphic may return null for an ID in the list, so such entries are skipped rather than
    // passed on to names.
    for (int id : layer.getGraphicIDs()) {
      if (layer.getGraphic(id) != null) {
        graphics.add(layer.getGraphic(id));
      }
    }
    return names(graphics.toArray(new Graphic[0]));
  }

  @Test
  public void snapshotLayerLoadsQueriesAndFiltersItsFeatures() {
    ArcGISFeatureLayer layer = loaded(new ArcGISFeatureLayer(url(), MODE.SNAPSHOT));
    // Snapshot features arrive after the layer initializes, so the test waits for at least the six
    // it relies on before querying.
    waitUntil(() -> layer.getNumberOfGraphics() >= 6);
    assertEquals("Cities", layer.getName());
    assertTrue(layer.isEditable());

    Result<FeatureSet> ports = new Result<FeatureSet>();
    layer.queryFeatures(where("CATEGORY = 2"), ports);
    assertArrayEquals(new String[] {"Hamburg", "Marseille", "Rotterdam"}, names(ports.get().getGraphics()));

    Query box = new Query();
    // The envelope spans x from -500000 to 0 and y from 4.5e6 to 5.5e6 in map units, and object ID
    // 5 is the only feature inside it.
    box.setGeometry(new Envelope(-5e5, 4.5e6, 0, 5.5e6));
    Result<int[]> ids = new Result<int[]>();
    layer.queryIds(box, ids);
    assertArrayEquals(new int[] {5}, ids.get());

    // The layer re-fetches under the new expression, so the count drops to the three category-1
    // features. The query below is also combined with it, as
    // definitionExpressionHoldsForAWhereClauseWithOr checks, so its answer is limited to category
    // 1.
    layer.setDefinitionExpression("CATEGORY = 1");
    waitUntil(() -> layer.getNumberOfGraphics() == 3);
    Result<FeatureSet> capitals = new Result<FeatureSet>();
    layer.queryFeatures(where("POPULATION > 3"), capitals);
    assertArrayEquals(new String[] {"London", "Madrid"}, names(capitals.get().getGraphics()));
  }

  @Test
  public void selectionLayerHoldsOnlyTheSelectedFeatures() {
    ArcGISFeatureLayer layer = loaded(new ArcGISFeatureLayer(url(), MODE.SELECTION));
    assertEquals(0, layer.getNumberOfGraphics());

    Result<FeatureSet> first = new Result<FeatureSet>();
    layer.selectFeatures(where("NAME = 'Paris'"), SELECTION_METHOD.NEW, first);
    // Each get() lets one selection finish before the next is combined with it. For example, NEW
    // with Paris followed by ADD with the three category-2 ports gives four names, and SUBTRACT
    // with Hamburg leaves three.
    first.get();
    Result<FeatureSet> added = new Result<FeatureSet>();
    layer.selectFeatures(where("CATEGORY = 2"), SELECTION_METHOD.ADD, added);
    added.get();
    assertArrayEquals(new String[] {"Hamburg", "Marseille", "Paris", "Rotterdam"}, names(layer.getSelectedFeatures()));

    Result<FeatureSet> removed = new Result<FeatureSet>();
    layer.selectFeatures(where("NAME = 'Hamburg'"), SELECTION_METHOD.SUBTRACT, removed);
    removed.get();
    assertArrayEquals(new String[] {"Marseille", "Paris", "Rotterdam"}, names(layer.getSelectedFeatures()));

    layer.clearSelection();
    assertEquals(0, layer.getSelectedFeatures().length);
  }

  @Test
  public void onDemandLayerLoadsTheFeaturesOfTheView() {
    ArcGISFeatureLayer layer = new ArcGISFeatureLayer(url(), MODE.ONDEMAND);
    // A buffer factor of 0 keeps the request to the visible extent, so a city outside the view is
    // not fetched and the assertFalse checks can hold.
    layer.setBufferFactor(0);
    // The first extent, x -700000 to -100000 and y 4.6e6 to 5.2e6, contains Madrid. The later one,
    // x 8e5 to 1.4e6 and y 6.8e6 to 7.4e6, contains Hamburg.
    MapView map = LayersTestSupport.show(new MapView(LayersTestSupport.activity(), SpatialReference.create(102100),
        new Envelope(-7e5, 4.6e6, -1e5, 5.2e6)), layer);
    waitUntil(() -> map.isLoaded() && Arrays.asList(shown(layer)).contains("Madrid"));
    assertFalse(Arrays.asList(shown(layer)).contains("Hamburg"));
    map.setExtent(new Envelope(8e5, 6.8e6, 1.4e6, 7.4e6));
    // Refreshing after the extent change makes the layer query the new view. Madrid must then be
    // gone, so the layer replaces its features rather than adding to them.
    layer.refresh();
    waitUntil(() -> Arrays.asList(shown(layer)).contains("Hamburg"));
    assertFalse(Arrays.asList(shown(layer)).contains("Madrid"));
  }

  @Test
  public void editsAddUpdateAndDeleteAFeatureMadeFromATemplate() {
    ArcGISFeatureLayer layer = loaded(new ArcGISFeatureLayer(url(), MODE.SNAPSHOT));
    waitUntil(() -> layer.getNumberOfGraphics() >= 6);
    int before = layer.getNumberOfGraphics();
    // Type index 1 is the Port template. createFeatureWithType fills in its default attributes,
    // hence the NAME "New port", and places the feature at x 9e5, y 7e6.
    assertEquals("Port", layer.getTypes()[1].getName());
    Graphic feature = layer.createFeatureWithType(layer.getTypes()[1], new Point(9e5, 7e6));
    assertEquals("New port", feature.getAttributeValue("NAME"));

    Result<FeatureEditResult[][]> added = new Result<FeatureEditResult[][]>();
    layer.applyEdits(new Graphic[] {feature}, null, null, added);
    // applyEdits answers with three arrays in the order of its arguments: adds, deletes, updates.
    // So [0][0] is the single add, [1][0] a delete and [2][0] an update.
    FeatureEditResult add = added.get()[0][0];
    assertTrue(add.isSuccess());
    waitUntil(() -> layer.getNumberOfGraphics() == before + 1);

    // The update copies the template attributes and sets OBJECTID to the ID the server assigned,
    // so it targets the feature just added.
    Map<String, Object> attributes = new HashMap<String, Object>(feature.getAttributes());
    attributes.put("OBJECTID", add.getObjectId());
    attributes.put("NAME", "Bremen");
    Graphic bremen = new Graphic(feature.getGeometry(), null, attributes, null);
    Result<FeatureEditResult[][]> updated = new Result<FeatureEditResult[][]>();
    layer.applyEdits(null, null, new Graphic[] {bremen}, updated);
    assertTrue(updated.get()[2][0].isSuccess());
    Result<FeatureSet> found = new Result<FeatureSet>();
    layer.queryFeatures(where("CATEGORY = 2"), found);
    assertTrue(Arrays.asList(names(found.get().getGraphics())).contains("Bremen"));

    Result<FeatureEditResult[][]> deleted = new Result<FeatureEditResult[][]>();
    // Deleting that graphic must report the same object ID, and the count then returns to its
    // value before the add.
    layer.applyEdits(null, new Graphic[] {bremen}, null, deleted);
    assertEquals(add.getObjectId(), deleted.get()[1][0].getObjectId());
    waitUntil(() -> layer.getNumberOfGraphics() == before);
  }

  @Test
  public void definitionExpressionHoldsForAWhereClauseWithOr() {
    ArcGISFeatureLayer layer = loaded(new ArcGISFeatureLayer(url(), MODE.SNAPSHOT));
    layer.setDefinitionExpression("CATEGORY = 1");
    // The definition expression and the query's where clause are each put in brackets and joined
    // with AND, so the OR stays inside the filter. Without brackets, CATEGORY = 1 AND POPULATION >
    // 3 OR NAME = 'Hamburg' would also let Hamburg through.
    assertEquals("(CATEGORY = 1) AND (POPULATION > 3 OR NAME = 'Hamburg')",
        layer.applyDefaultFilters(where("POPULATION > 3 OR NAME = 'Hamburg'")).getWhere());
  }

  /**
   * Closes the given stream even when reading fails, and decodes all its bytes as UTF-8.
   */
  static String text(InputStream in) throws Exception {
    try (InputStream stream = in) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void attachmentsAreListedAddedFetchedAndDeleted() throws Exception {
    ArcGISFeatureLayer layer = loaded(new ArcGISFeatureLayer(url(), MODE.SELECTION));
    assertTrue(layer.hasAttachments());
    Result<AttachmentInfo[]> london = new Result<AttachmentInfo[]>();
    // Feature 1 already has london.txt attached. Feature 3 receives the new attachment below.
    layer.queryAttachmentInfos(1, london);
    assertEquals("london.txt", london.get()[0].getName());

    File file = tmp.newFile("harbour.txt");
    Files.write(file.toPath(), "Rotterdam has a port.".getBytes(StandardCharsets.UTF_8));
    Result<FeatureEditResult> added = new Result<FeatureEditResult>();
    layer.addAttachment(3, file, "text/plain", added);
    assertTrue(added.get().isSuccess());
    // The add result's object ID is the new attachment's ID, which is used to fetch and then
    // delete it.
    int id = added.get().getObjectId();
    assertEquals("Rotterdam has a port.", text(layer.retrieveAttachment(3, id)));
    Result<AttachmentInfo[]> listed = new Result<AttachmentInfo[]>();
    layer.queryAttachmentInfos(3, listed);
    assertEquals("harbour.txt", listed.get()[0].getName());
    // 21 is the byte length of the UTF-8 text written above: "Rotterdam " is 10 bytes, "has a "
    // brings it to 16, and "port." to 21.
    assertEquals(21, listed.get()[0].getSize());

    Result<FeatureEditResult[]> deleted = new Result<FeatureEditResult[]>();
    layer.deleteAttachments(3, new int[] {id}, deleted);
    assertTrue(deleted.get()[0].isSuccess());
    Result<AttachmentInfo[]> none = new Result<AttachmentInfo[]>();
    layer.queryAttachmentInfos(3, none);
    // After deletion the answer may be null or an empty array, and either counts as no
    // attachments.
    assertTrue(none.get() == null || none.get().length == 0);
  }
}
