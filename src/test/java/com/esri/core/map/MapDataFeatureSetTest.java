/*
 * Reads feature-set and feature-type JSON through the map package's fromJson readers and checks
 * the fields, domains, templates and graphics they build. It then writes each graphic back to JSON
 * and reads it again. The parser helper moves a fresh parser onto its first token before any
 * reader gets it. The two JSON constants are shared by the tests.
 */
package com.esri.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Point;
import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feature sets: fields, domains, types, templates and features read from JSON and written back. */
@RunWith(RobolectricTestRunner.class)
public class MapDataFeatureSetTest {

  /**
   * Four fields in the order OBJECTID, NAME, KIND and DEPTH, so the tests index KIND as 2 and
   * DEPTH as 3. KIND carries a coded-value domain, DEPTH a range domain and NAME none. The first
   * feature's DEPTH of 12 has no fraction, which the first test uses to check that it is read as a
   * double.
   */
  static final String FEATURES = "{\"displayFieldName\":\"NAME\",\"geometryType\":\"esriGeometryPoint\","
      + "\"spatialReference\":{\"wkid\":4326},\"fields\":["
      + "{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"alias\":\"Object ID\"},"
      + "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\",\"alias\":\"Name\",\"length\":50,\"editable\":true},"
      + "{\"name\":\"KIND\",\"type\":\"esriFieldTypeSmallInteger\",\"alias\":\"Kind\",\"domain\":{\"type\":\"codedValue\","
      + "\"name\":\"Kinds\",\"codedValues\":[{\"name\":\"Well\",\"code\":1},{\"name\":\"Spring\",\"code\":2}]}},"
      + "{\"name\":\"DEPTH\",\"type\":\"esriFieldTypeDouble\",\"alias\":\"Depth\",\"domain\":{\"type\":\"range\","
      + "\"name\":\"Depths\",\"range\":[0,250.5]}}],"
      + "\"features\":[{\"geometry\":{\"x\":10.5,\"y\":-20},\"attributes\":{\"OBJECTID\":1,\"NAME\":\"North\",\"KIND\":1,\"DEPTH\":12}},"
      + "{\"geometry\":{\"x\":-3,\"y\":4.25},\"attributes\":{\"OBJECTID\":2,\"NAME\":\"South\",\"KIND\":2,\"DEPTH\":7.5}}]}";

  /**
   * A feature type with a numeric id, an inherited domain for KIND and its own narrower DEPTH
   * range of 0 to 50. It has one template whose prototype sets KIND to 1 and NAME to empty text.
   */
  static final String TYPE = "{\"id\":1,\"name\":\"Well\",\"domains\":{\"KIND\":{\"type\":\"inherited\"},"
      + "\"DEPTH\":{\"type\":\"range\",\"name\":\"Shallow\",\"range\":[0,50]}},\"templates\":[{\"name\":\"New well\","
      + "\"description\":\"A well\",\"prototype\":{\"attributes\":{\"KIND\":1,\"NAME\":\"\"}},"
      + "\"drawingTool\":\"esriFeatureEditToolPoint\"}]}";

  /**
   * The readers called with this parser get it already positioned on the opening brace token, not
   * before it.
   */
  static JsonParser parser(String json) throws Exception {
    JsonParser jp = EsriJsonUtils.createJsonParserFromString(json);
    jp.nextToken();
    return jp;
  }

  @Test
  public void readsFieldsDomainsAndFeaturesAndWritesGraphicsBack() throws Exception {
    FeatureSet fs = FeatureSet.fromJson(parser(FEATURES));
    assertEquals(4326, fs.getSpatialReference().getID());
    // OBJECTID is the only field typed esriFieldTypeOID.
    assertEquals("OBJECTID", fs.getObjectIdFieldName());
    assertEquals(4, fs.getFields().size());
    assertEquals("Name", fs.getFieldAliases().get("NAME"));
    Field kind = fs.getFields().get(2);
    assertEquals(Field.esriFieldTypeSmallInteger, kind.getFieldType());
    CodedValueDomain coded = (CodedValueDomain) kind.getDomain();
    assertEquals("Kinds", coded.getDomainName());
    // The JSON gives code 2 as a number, yet the coded values are looked up by the text "2".
    assertEquals("Spring", coded.getCodedValues().get("2"));
    RangeDomain range = (RangeDomain) fs.getFields().get(3).getDomain();
    assertEquals(0, range.getMinValue(), 0);
    assertEquals(250.5, range.getMaxValue(), 0);
    assertNull(fs.getFields().get(1).getDomain());

    Graphic[] graphics = fs.getGraphics();
    assertEquals(2, graphics.length);
    // With a double expected and an Object actual, assertEquals(Object, Object) is chosen, so the
    // stored value must be a Double: the whole number 12 in the JSON has to come back as 12.0, not
    // as an Integer.
    assertEquals(12.0, graphics[0].getAttributeValue("DEPTH"));
    assertEquals(-3, ((Point) graphics[1].getGeometry()).getX(), 0);
    // Object ids follow feature order: the second feature's OBJECTID is 2.
    assertEquals(2, fs.getObjectIds()[1].intValue());

    // Each graphic goes to JSON with the set's spatial reference and is read back through the
    // positioned parser. The attribute maps must be equal and the coordinates must match with zero
    // delta.
    for (Graphic g : graphics) {
      Graphic back = EsriJsonUtils.readGraphic(parser(EsriJsonUtils.graphicToJson(g, fs.getSpatialReference())));
      assertEquals(g.getAttributes(), back.getAttributes());
      assertEquals(((Point) g.getGeometry()).getX(), ((Point) back.getGeometry()).getX(), 0);
      assertEquals(((Point) g.getGeometry()).getY(), ((Point) back.getGeometry()).getY(), 0);
    }
  }

  /** An object inside a field that is not read, and the features past the limit, are passed over whole. */
  @Test
  public void skipsUnknownFieldMembersAndFeaturesPastTheLimit() throws Exception {
    String line = "{\"geometry\":{\"paths\":[[[0,0],[1,1]]]},\"attributes\":{\"OBJECTID\":%d}}";
    FeatureSet fs = FeatureSet.fromJson(parser("{\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\","
        + "\"extra\":{\"k\":1},\"alias\":\"Object ID\"},{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\"}],"
        + "\"geometryType\":\"esriGeometryPolyline\",\"features\":[" + String.format(line, 1) + ","
        + String.format(line, 2) + "],\"displayFieldName\":\"NAME\"}"), 1);
    // Two fields are read despite the unread extra object inside the first one, and that field's
    // alias, listed after the object, is still read.
    assertEquals(2, fs.getFields().size());
    assertEquals("Object ID", fs.getFields().get(0).getAlias());
    // A limit of 1 keeps only the first of the two polylines. Because displayFieldName comes after
    // the features array, reading it shows the skipped feature was consumed to its end.
    assertEquals(1, fs.getGraphics().length);
    assertEquals("NAME", fs.getDisplayFieldName());
  }

  @Test
  public void readsTypesWithInheritedAndRangeDomainsAndTemplates() throws Exception {
    FeatureType type = FeatureType.fromJson(parser(TYPE));
    // The numeric id 1 is returned as the text "1".
    assertEquals("1", type.getId());
    assertTrue(type.getDomains().get("KIND") instanceof InheritedDomain);
    assertEquals(50, ((RangeDomain) type.getDomains().get("DEPTH")).getMaxValue(), 0);
    FeatureTemplate template = type.getTemplates()[0];
    assertEquals("New well", template.getName());
    assertEquals(FeatureTemplate.DRAWING_TOOL.esriFeatureEditToolPoint, template.getDrawingTool());
    // With an int expected and an Object actual, assertEquals boxes 1 to Integer, so the
    // prototype's KIND must be stored as an Integer.
    assertEquals(1, template.getPrototype().get("KIND"));
  }
}
