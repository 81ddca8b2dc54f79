/*
 * Exercises GeometryEngine's projection, buffering, overlay, relation, clipping, proximity,
 * simplification and geodesic measurement on small hand-built shapes with known answers. Two
 * private helpers compute expected values independently of the engine. area sums shoelace terms
 * over every ring, and length adds the straight distances between consecutive vertices of each
 * path. square builds the axis-aligned square that most tests share. Tolerances are tight for
 * planar results and looser for projected and buffered ones, where the buffer only approximates a
 * circle.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GeometryEngine's operations as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class GeometryEngineOperationsTest {
  private static final SpatialReference WGS84 = SpatialReference.create(4326);
  private static final SpatialReference MERCATOR = SpatialReference.create(102100);

  /**
   * The first edge goes up the left side, so the ring runs clockwise; square(0, 0, 10) has corners
   * (0,0), (0,10), (10,10), (10,0).
   */
  private static Polygon square(double x, double y, double size) {
    Polygon p = new Polygon();
    p.startPath(x, y);
    p.lineTo(x, y + size);
    p.lineTo(x + size, y + size);
    p.lineTo(x + size, y);
    p.closeAllPaths();
    return p;
  }

  /** Shoelace area of all rings (clockwise shells count positive, holes negative). */
  private static double area(Geometry g) {
    // Accepts polygons and polylines; a Point would fail this cast.
    MultiPath m = (MultiPath) g;
    double a = 0;
    for (int i = 0; i < m.getPathCount(); i++) {
      int s = m.getPathStart(i), n = m.getPathSize(i);
      for (int k = 0; k < n; k++) {
        // (k + 1) % n wraps the last vertex to the first, so each ring's closing edge counts. For
        // square(0, 0, 10) the terms are 0, -100, -100 and 0.
        Point p = m.getPoint(s + k), q = m.getPoint(s + (k + 1) % n);
        a += p.getX() * q.getY() - q.getX() * p.getY();
      }
    }
    // The absolute value is taken only after summing, so rings of opposite orientation still
    // cancel; for the square, -200 / 2 gives 100.
    return Math.abs(a / 2);
  }

  private static double length(Polyline l) {
    double d = 0;
    for (int i = 0; i < l.getPathCount(); i++) {
      // Starts at each path's second vertex, so every segment is counted once and no segment joins
      // the end of one path to the start of the next.
      for (int k = l.getPathStart(i) + 1; k < l.getPathStart(i) + l.getPathSize(i); k++) {
        d += Math.hypot(l.getPoint(k).getX() - l.getPoint(k - 1).getX(), l.getPoint(k).getY() - l.getPoint(k - 1).getY());
      }
    }
    return d;
  }

  @Test
  public void projectsPointsEnvelopesAndShapes() {
    Point p = (Point) GeometryEngine.project(new Point(-117.19, 34.06), WGS84, MERCATOR);
    assertEquals(-13045531, p.getX(), 5);
    assertEquals(4036861, p.getY(), 5);
    // 3857 and 102100 both name Web Mercator, and this overload takes longitude and latitude, so
    // its x must match the projection above.
    Point same = GeometryEngine.project(-117.19, 34.06, SpatialReference.create(3857));
    assertEquals(p.getX(), same.getX(), 1e-6);

    Envelope e = (Envelope) GeometryEngine.project(new Envelope(-10, -10, 10, 10), WGS84, MERCATOR);
    // Ten degrees of longitude at the equator is about 1113194.9 m; y max is a little larger
    // because Mercator stretches north-south distance away from the equator.
    assertEquals(-1113194.9, e.getXMin(), 1);
    assertEquals(1118889.97, e.getYMax(), 1);

    Polyline line = new Polyline();
    line.startPath(0, 0);
    line.lineTo(1113194.9, 0);
    // Projecting back must keep both vertices and turn 1113194.9 m into 10 degrees, the inverse of
    // the envelope check.
    Polyline back = (Polyline) GeometryEngine.project(line, MERCATOR, WGS84);
    assertEquals(2, back.getPointCount());
    assertEquals(10, back.getPoint(1).getX(), 1e-6);
    // a reference that cannot be had gives no answer rather than a wrong one
    assertNull(GeometryEngine.project(new Point(1, 2), WGS84, SpatialReference.create(999999)));
    // A polyline follows the same rule as a point: null, not a partly projected line.
    assertNull(GeometryEngine.project(line, MERCATOR, SpatialReference.create(999999)));
  }

  @Test
  public void buffersInTheReferenceUnit() {
    Polygon b = GeometryEngine.buffer(new Point(100, 200), MERCATOR, 10, null);
    // A 10 m buffer of a point approximates a circle of area pi * 10 * 10, about 314.16, to within
    // one square metre.
    assertEquals(Math.PI * 100, area(b), 1);
    // 0.01 km is converted to 10 metres before buffering
    Polygon km = GeometryEngine.buffer(new Point(100, 200), MERCATOR, 0.01,
        Unit.create(LinearUnit.Code.KILOMETER));
    assertEquals(area(b), area(km), 1e-6);

    Polygon[] both = GeometryEngine.buffer(new Geometry[] {new Point(0, 0), new Point(15, 0)}, MERCATOR,
        new double[] {10, 10}, null, true);
    // With the union flag set, the two circles, centres 15 apart and radius 10, overlap and merge
    // into one polygon. Its area is below two full circles because the lens they share counts
    // once.
    assertEquals(1, both.length);
    assertTrue(area(both[0]) < 2 * Math.PI * 100);
  }

  @Test(expected = GeometryException.class)
  public void bufferRejectsALinearUnitForAGeographicReference() {
    // WGS84 measures in degrees, and degrees cannot be mixed with metres, so the call throws.
    GeometryEngine.buffer(new Point(0, 0), WGS84, 10, Unit.create(LinearUnit.Code.METER));
  }

  @Test
  public void overlaysTwoSquares() {
    Polygon a = square(0, 0, 10), b = square(5, 5, 10);
    // The squares overlap in the 5 by 5 square from (5,5) to (10,10). That gives a union of 100 +
    // 100 - 25 = 175, a difference of 100 - 25 = 75 and an intersection of 25.
    assertEquals(175, area(GeometryEngine.union(new Geometry[] {a, b}, null)), 1e-9);
    assertEquals(75, area(GeometryEngine.difference(a, b, null)), 1e-9);
    assertEquals(25, area(GeometryEngine.intersect(a, b, null)), 1e-9);

    Polyline cut = new Polyline();
    cut.startPath(-5, 5);
    cut.lineTo(15, 5);
    Geometry inside = GeometryEngine.intersect(cut, a, null);
    assertTrue(inside instanceof Polyline);
    // The line y = 5 runs from x = -5 to 15, and only the stretch from x = 0 to 10 lies in the
    // square, so its length is 10.
    assertEquals(10, length((Polyline) inside), 1e-9);
  }

  @Test
  public void relatesGeometries() {
    Polygon a = square(0, 0, 10);
    assertTrue(GeometryEngine.contains(a, new Point(5, 5), null));
    assertTrue(GeometryEngine.within(new Point(5, 5), a, null));
    assertFalse(GeometryEngine.within(new Point(15, 5), a, null));
    // The squares share only the edge x = 10, so they touch without overlapping.
    assertTrue(GeometryEngine.touches(a, square(10, 0, 10), null));
    Polyline cut = new Polyline();
    cut.startPath(-5, 5);
    cut.lineTo(15, 5);
    assertTrue(GeometryEngine.crosses(cut, a, null));
    assertTrue(GeometryEngine.equals(a, square(0, 0, 10), null));
    // (15,5) is 5 from the right edge x = 10.
    assertEquals(5, GeometryEngine.distance(a, new Point(15, 5), null), 1e-9);
  }

  @Test
  public void clipsToAnEnvelope() {
    Polyline line = new Polyline();
    line.startPath(-10, 1);
    line.lineTo(30, 1);
    Polyline clipped = (Polyline) GeometryEngine.clip(line, new Envelope(0, 0, 20, 5), null);
    // Only x from 0 to 20 of the line at y = 1 lies inside the envelope, so the clipped length is
    // 20.
    assertEquals(20, length(clipped), 1e-9);
  }

  @Test
  public void findsNearestCoordinateAndVertices() {
    Polygon a = square(0, 0, 10);
    Proximity2DResult r = GeometryEngine.getNearestCoordinate(a, new Point(12, 4), false);
    // (12,4) drops straight onto the edge x = 10 at (10,4), 2 away.
    assertEquals(10, r.getCoordinate().getX(), 1e-9);
    assertEquals(4, r.getCoordinate().getY(), 1e-9);
    assertEquals(2, r.getDistance(), 1e-9);
    // inside with the interior tested: the point itself at distance 0
    assertEquals(0, GeometryEngine.getNearestCoordinate(a, new Point(5, 4), true).getDistance(), 0);

    Proximity2DResult v = GeometryEngine.getNearestVertex(a, new Point(11, 11));
    // Index 2 is (10,10) in square's vertex order, which is sqrt(2) from (11,11).
    assertEquals(2, v.getVertexIndex());
    assertEquals(Math.sqrt(2), v.getDistance(), 1e-9);
    Proximity2DResult[] near = GeometryEngine.getNearestVertices(a, new Point(5, 11), 8, 10);
    // Radius 8, at most 10 results: from (5,11) the top corners are sqrt(26), about 5.1, away and
    // the bottom ones about 12.1 away, so two are found.
    assertEquals(2, near.length);
  }

  @Test
  public void simplifiesABowTie() {
    Polygon bowTie = new Polygon();
    bowTie.startPath(0, 0);
    bowTie.lineTo(10, 10);
    bowTie.lineTo(10, 0);
    bowTie.lineTo(0, 10);
    bowTie.closeAllPaths();
    Polygon simple = (Polygon) GeometryEngine.simplify(bowTie, null);
    assertNotNull(simple);
    // The ring crosses itself at (5,5) and splits into two triangles of area 25 each, 50 in total.
    assertEquals(2, simple.getPathCount());
    assertEquals(50, area(simple), 1e-9);
  }

  @Test
  public void measuresGeodesicLength() {
    Polyline meridian = new Polyline();
    meridian.startPath(0, 0);
    meridian.lineTo(0, 1);
    // One degree of latitude at the equator on the WGS84 ellipsoid is about 110574 m.
    assertEquals(110574.4, GeometryEngine.geodesicLength(meridian, WGS84, null), 0.5);
    // in Web Mercator the same line is projected first; kilometres come back converted
    Polyline projected = (Polyline) GeometryEngine.project(meridian, WGS84, MERCATOR);
    assertEquals(110.5744, GeometryEngine.geodesicLength(projected, MERCATOR,
        (LinearUnit) Unit.create(LinearUnit.Code.KILOMETER)), 1e-3);
  }
}
