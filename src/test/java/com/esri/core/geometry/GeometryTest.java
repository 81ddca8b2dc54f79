/*
 * Checks reading and writing geometries as JSON and as shape bytes, along with spatial-reference
 * identity and unit conversion. read wraps the JSON as the first element of an array followed by
 * 7, so jsonToGeometry must stop exactly at the end of the geometry and leave 7 as the next token.
 * roundTrip builds on read: it compares the written JSON text with the input and a shape-bytes
 * copy with the original geometry. The written JSON must match character for character, so inputs
 * are given in the writer's form, such as 1.0 rather than 1.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Geometry JSON and shape bytes, spatial references and units, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

  private static final JsonFactory FACTORY = new JsonFactory();

  /** Reads the geometry that is the first element of [json, 7], checking the parser ends on it. */
  private static MapGeometry read(String json) throws Exception {
    JsonParser parser = FACTORY.createJsonParser("[" + json + ",7]");
    // The first call moves onto the array start and the second onto the geometry's first token,
    // where jsonToGeometry begins reading.
    parser.nextToken();
    parser.nextToken();
    MapGeometry mg = GeometryEngine.jsonToGeometry(parser);
    // If the reader consumed too much or too little, the next token would not be the integer 7.
    assertEquals(JsonToken.VALUE_NUMBER_INT, parser.nextToken());
    return mg;
  }

  /** Reads json, writes it back with its spatial reference and through shape bytes. */
  private static Geometry roundTrip(String json, Geometry.Type type) throws Exception {
    MapGeometry mg = read(json);
    Geometry g = mg.getGeometry();
    assertEquals(type, g.getType());
    assertEquals(json, GeometryEngine.geometryToJson(mg.getSpatialReference(), g));
    Geometry back = GeometryEngine.geometryFromEsriShape(GeometryEngine.geometryToEsriShape(g),
        type == Geometry.Type.Envelope ? type : Geometry.Type.Unknown);
    assertEquals(g, back);
    return g;
  }

  @Test
  public void readsAndWritesEachGeometryKindWithItsSpatialReference() throws Exception {
    Point point = (Point) roundTrip("{\"x\":-117.5,\"y\":34.25,\"spatialReference\":{\"wkid\":4326}}",
        Geometry.Type.Point);
    assertEquals(-117.5, point.getX(), 0);
    // A point record is 20 bytes: a 4-byte shape type and two 8-byte coordinates.
    assertEquals(20, GeometryEngine.geometryToEsriShape(point).length);

    MultiPoint multiPoint = (MultiPoint) roundTrip(
        "{\"points\":[[1.0,2.0],[3.0,4.0]],\"spatialReference\":{\"wkid\":102100}}",
        Geometry.Type.MultiPoint);
    assertEquals(new Point(3, 4), multiPoint.getPoint(1));

    // Quotes are escaped twice, once for Java and once for JSON, so the parsed wkt text holds
    // plain quotes.
    String wkt = "PROJCS[\\\"p\\\",GEOGCS[\\\"g\\\",UNIT[\\\"Degree\\\",0.0174532925199433]],"
        + "UNIT[\\\"Foot_US\\\",0.3048006096012192]]";
    Polyline polyline = (Polyline) roundTrip("{\"paths\":[[[0.0,0.0],[1.0,1.0]],"
        + "[[2.0,2.0],[3.0,3.0],[4.0,5.0]]],\"spatialReference\":{\"wkt\":\"" + wkt + "\"}}",
        Geometry.Type.Polyline);
    assertEquals(2, polyline.getPathCount());
    assertEquals(5, polyline.getPointCount());
    // Segments are counted per path, 1 in the first and 2 in the second, with none joining the
    // paths.
    assertEquals(3, polyline.getSegmentCount());

    Polygon polygon = (Polygon) roundTrip("{\"rings\":[[[0.0,0.0],[0.0,10.0],[10.0,10.0],[10.0,0.0],"
        + "[0.0,0.0]],[[2.0,2.0],[4.0,2.0],[4.0,4.0],[2.0,4.0],[2.0,2.0]]],"
        + "\"spatialReference\":{\"wkid\":3857}}", Geometry.Type.Polygon);
    // the repeated closing point is not stored; each ring has a closing segment
    assertEquals(8, polygon.getPointCount());
    // That is 4 + 4 segments, one closing segment for each ring.
    assertEquals(8, polygon.getSegmentCount());
    // shape record: 44 header bytes, 2 part starts, 10 points
    assertEquals(44 + 8 + 160, GeometryEngine.geometryToEsriShape(polygon).length);

    Envelope envelope = (Envelope) roundTrip("{\"xmin\":1.0,\"ymin\":2.0,\"xmax\":3.0,\"ymax\":4.0}",
        Geometry.Type.Envelope);
    // an envelope goes to shape bytes as a one-ring polygon
    Polygon ring = (Polygon) GeometryEngine.geometryFromEsriShape(
        GeometryEngine.geometryToEsriShape(envelope), Geometry.Type.Unknown);
    assertEquals(1, ring.getPathCount());
    assertEquals(4, ring.getPointCount());

    // A JSON null gives no MapGeometry at all, rather than one holding a null geometry.
    assertNull(read("null"));
    assertEquals("null", GeometryEngine.geometryToJson(SpatialReference.create(4326), null));
  }

  @Test
  public void importsNullAndEmptyGeometries() throws Exception {
    assertNull(read("null"));
    // A null or "NaN" coordinate yields an empty geometry of the detected kind, unlike a bare
    // null.
    assertTrue(read("{\"x\":null}").getGeometry().isEmpty());
    assertTrue(read("{\"x\":\"NaN\",\"y\":\"NaN\"}").getGeometry().isEmpty());
    Geometry polygon = read("{\"rings\":[],\"spatialReference\":{\"wkid\":4326}}").getGeometry();
    assertTrue(polygon instanceof Polygon && polygon.isEmpty());
    Geometry envelope = read("{\"xmin\":null,\"ymin\":null,\"xmax\":null,\"ymax\":null}")
        .getGeometry();
    assertTrue(envelope instanceof Envelope && envelope.isEmpty());
    // unknown members, z values and nested objects are skipped
    Point p = (Point) read("{\"x\":1,\"y\":2,\"z\":3,\"extra\":{\"a\":[1,{}]}}").getGeometry();
    assertEquals(new Point(1, 2), p);
    // z values in coordinate arrays are dropped, leaving two 2D points.
    assertEquals(2, ((MultiPoint) read("{\"points\":[[1,2,3],[4,5,6]]}").getGeometry())
        .getPointCount());
    // an empty point writes x as null; a "none" spatial reference is left out
    assertEquals("{\"x\":null}",
        GeometryEngine.geometryToJson(SpatialReference.create(-1), new Point()));
    // a null shape record has no geometry
    assertNull(GeometryEngine.geometryFromEsriShape(new byte[4], Geometry.Type.Unknown));
  }

  @Test
  public void spatialReferenceEqualityAndUnitConversionErrors() throws Exception {
    assertEquals(SpatialReference.create(4326), SpatialReference.create(4326));
    assertEquals(SpatialReference.create(4326).hashCode(),
        SpatialReference.create(4326).hashCode());
    assertNotEquals(SpatialReference.create(4326), SpatialReference.create(3857));
    SpatialReference wkt = SpatialReference.create("GEOGCS[\"g\",UNIT[\"Degree\",0.0174532925199433]]");
    // A reference given only by wkt gets a negative id, and it differs from 4326 even though both
    // measure in degrees.
    assertTrue(wkt.getID() < 0);
    assertNotEquals(wkt, SpatialReference.create(4326));
    SpatialReference none = SpatialReference.create(-1);
    assertEquals(-1, none.getID());
    assertNull(none.getText());

    JsonParser parser = FACTORY.createJsonParser("{\"wkid\":102100,\"latestWkid\":3857}");
    parser.nextToken();
    // With both wkid and latestWkid present, the reference that is read equals the one built from
    // wkid 102100.
    assertEquals(SpatialReference.create(102100), SpatialReference.fromJson(parser));

    Unit metre = SpatialReference.create(102100).getUnit();
    assertEquals(UnitType.Linear, metre.getUnitType());
    assertEquals(LinearUnit.Code.METER, metre.getID());
    assertEquals(UnitType.Angular, SpatialReference.create(4326).getUnit().getUnitType());
    // The unit is taken from the PROJCS's own UNIT, not from the one inside its GEOGCS.
    assertEquals(LinearUnit.Code.FOOT_US, SpatialReference
        .create("PROJCS[\"p\",GEOGCS[\"g\",UNIT[\"Degree\",0.0174532925199433]],"
            + "UNIT[\"Foot_US\",0.3048006096012192]]").getUnit().getID());

    LinearUnit km = (LinearUnit) Unit.create(LinearUnit.Code.KILOMETER);
    // A statute mile is 1609.344 m, which is 1.609344 km.
    assertEquals(1.609344, Unit.convertUnits(1, Unit.create(LinearUnit.Code.MILE_STATUTE), km),
        1e-12);
    assertEquals(2.5, km.convertFromMeters(2500), 1e-12);
    // One square kilometre is 100 hectares of 10,000 m² each.
    assertEquals(100, Unit.convertUnits(1, Unit.create(AreaUnit.Code.SQUARE_KILOMETER),
        Unit.create(AreaUnit.Code.HECTARE)), 1e-9);
    assertEquals(Math.PI, Unit.convertUnits(180, Unit.create(AngularUnit.Code.DEGREE),
        Unit.create(AngularUnit.Code.RADIAN)), 1e-12);

    try {
      Unit.convertUnits(1, km, Unit.create(AngularUnit.Code.DEGREE));
      fail("linear to angular must fail");
    } catch (GeometryException expected) {
    }
    try {
      // The array form also rejects a mismatch of unit types, here area to linear.
      Unit.convertUnits(new double[] { 1 }, 1, Unit.create(AreaUnit.Code.ACRE), km,
          new double[1]);
      fail("area to linear must fail");
    } catch (GeometryException expected) {
    }
    try {
      // a degree distance against a metre-based reference
      GeometryEngine.buffer(new Point(0, 0), SpatialReference.create(3857), 1,
          Unit.create(AngularUnit.Code.DEGREE));
      fail("buffer with a unit of another type must fail");
    } catch (GeometryException expected) {
    }
  }
}
