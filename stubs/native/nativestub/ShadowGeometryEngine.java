/*
 * Stand-in for the native geometry library: the natives of com.esri.core.geometry.GeometryEngine,
 * run by Robolectric in place of the library. Geometry work goes to JTS, projections to proj4j and
 * geodesic lengths to GeographicLib.
 */
package nativestub;

import java.util.ArrayList;
import java.util.List;

import net.sf.geographiclib.Geodesic;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.CoordinateTransform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Each native decodes its shapes, computes and encodes the answer; a failure gives null. */
@Implements(className = "com.esri.core.geometry.GeometryEngine", isInAndroidSdk = false)
public class ShadowGeometryEngine {

  @Implementation
  protected static double[] nativeProjectPoint(double px, double py, int inWkid, String inWkt, int outWkid,
      String outWkt) {
    CoordinateTransform t = Shapes.transform(inWkid, inWkt, outWkid, outWkt);
    return t == null ? null : Shapes.project(t, px, py);
  }

  @Implementation
  protected static double[] nativeProjectEnvelope(double xmin, double ymin, double xmax, double ymax, int inWkid,
      String inWkt, int outWkid, String outWkt) {
    CoordinateTransform t = Shapes.transform(inWkid, inWkt, outWkid, outWkt);
    if (t == null) {
      return null;
    }
    double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    int n = 8;
    for (int i = 0; i <= n; i++) {
      double fx = xmin + (xmax - xmin) * i / n, fy = ymin + (ymax - ymin) * i / n;
      for (double[] p : new double[][] {{fx, ymin}, {fx, ymax}, {xmin, fy}, {xmax, fy}}) {
        double[] q = Shapes.project(t, p[0], p[1]);
        e[0] = Math.min(e[0], q[0]);
        e[1] = Math.min(e[1], q[1]);
        e[2] = Math.max(e[2], q[0]);
        e[3] = Math.max(e[3], q[1]);
      }
    }
    return e;
  }

  @Implementation
  protected static byte[] nativeProject(byte[] geometry, int inWkid, String inWkt, int outWkid, String outWkt) {
    CoordinateTransform t = Shapes.transform(inWkid, inWkt, outWkid, outWkt);
    Shapes.Shape s = Shapes.decode(geometry);
    return t == null || s == null ? null : Shapes.encode(Shapes.project(s, t));
  }

  static Geometry buffer(Geometry g, double d) {
    return BufferOp.bufferOp(g, d, new BufferParameters(32));
  }

  @Implementation
  protected static byte[] nativeBuffer(byte[] geometry, int wkid, String wkt, double distance) {
    Geometry g = Shapes.jts(geometry);
    return g == null ? null : Shapes.encode(buffer(g, distance));
  }

  @Implementation
  protected static byte[][] nativeBuffer(byte[][] geometries, int wkid, String wkt, double[] distances,
      boolean union) {
    if (geometries == null || distances == null || distances.length == 0) {
      return null;
    }
    List<Geometry> out = new ArrayList<>();
    for (int i = 0; i < geometries.length; i++) {
      Geometry g = Shapes.jts(geometries[i]);
      out.add(g == null ? null : buffer(g, distances[Math.min(i, distances.length - 1)]));
    }
    if (union) {
      out.removeIf(g -> g == null);
      return new byte[][] {Shapes.encode(UnaryUnionOp.union(out, Shapes.JTS))};
    }
    byte[][] r = new byte[out.size()][];
    for (int i = 0; i < r.length; i++) {
      r[i] = Shapes.encode(out.get(i));
    }
    return r;
  }

  @Implementation
  protected static byte[] nativeClip(byte[] input, double xmin, double ymin, double xmax, double ymax, int wkid,
      String wkt) {
    Geometry g = Shapes.jts(input);
    if (g == null || !(xmax >= xmin) || !(ymax >= ymin)) {
      return null;
    }
    Geometry box = Shapes.JTS.toGeometry(new org.locationtech.jts.geom.Envelope(xmin, xmax, ymin, ymax));
    return Shapes.encode(g.intersection(box));
  }

  @Implementation
  protected static boolean nativeContains(byte[] g1, byte[] g2, int wkid, String wkt) {
    // The wkid and wkt arguments here and in the other relational natives below are ignored, so
    // JTS tests the shapes exactly. The Esri geometry engine instead compares them within the
    // tolerance of the given spatial reference, so points that differ by less than that tolerance
    // can answer differently here.
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a != null && b != null && a.contains(b);
  }

  @Implementation
  protected static boolean nativeCrosses(byte[] g1, byte[] g2, int wkid, String wkt) {
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a != null && b != null && a.crosses(b);
  }

  @Implementation
  protected static byte[] nativeDifference(byte[] g1, byte[] g2, int wkid, String wkt) {
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a == null || b == null ? null : Shapes.encode(a.difference(b));
  }

  @Implementation
  protected static double nativeDistance(byte[] g1, byte[] g2, int wkid, String wkt) {
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a == null || b == null ? Double.NaN : a.distance(b);
  }

  @Implementation
  protected static boolean nativeEquals(byte[] g1, byte[] g2, int wkid, String wkt) {
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a != null && b != null && (a.isEmpty() && b.isEmpty() || a.equalsTopo(b));
  }

  /** Sum of the geodesic lengths of each path's segments (rings closed), in metres. */
  @Implementation
  protected static double nativeGeodeticLength(byte[] input, int wkid, String wkt, int unit) {
    Shapes.Shape s = Shapes.decode(input);
    if (s == null) {
      return Double.NaN;
    }
    if (!Shapes.isGeographic(wkid, wkt)) {
      CoordinateTransform t = Shapes.transform(wkid, wkt, 4326, null);
      if (t == null) {
        return Double.NaN;
      }
      s = Shapes.project(s, t);
    }
    // The unit argument is ignored, so this sum is always in metres on the WGS84 ellipsoid,
    // whatever unit is asked for. The public GeometryEngine.geodesicLength returns the length in
    // the unit passed to it.
    double len = 0;
    if (s.type == Shapes.POLYLINE || s.type == Shapes.POLYGON) {
      for (double[] p : s.paths) {
        int n = p.length / 2;
        int segs = s.type == Shapes.POLYGON ? n : n - 1;
        for (int i = 0; i < segs; i++) {
          int j = (i + 1) % n;
          len += Geodesic.WGS84.Inverse(p[2 * i + 1], p[2 * i], p[2 * j + 1], p[2 * j]).s12;
        }
      }
    }
    return len;
  }

  /** x, y, index of the segment's first vertex, distance; the point itself inside a polygon. */
  @Implementation
  protected static double[] nativeGetNearestCoordinate(byte[] input, double x, double y, boolean interior) {
    Shapes.Shape s = Shapes.decode(input);
    if (s == null || s.pointCount() == 0) {
      return null;
    }
    Coordinate q = new Coordinate(x, y);
    if (interior && s.type == Shapes.POLYGON && Shapes.toJts(s).contains(Shapes.JTS.createPoint(q))) {
      return new double[] {x, y, -1, 0};
    }
    if (s.type == Shapes.POINT || s.type == Shapes.MULTIPOINT) {
      return nativeGetNearestVertex(input, x, y);
    }
    double[] best = null;
    int base = 0;
    for (double[] p : s.paths) {
      int n = p.length / 2;
      int segs = s.type == Shapes.POLYGON ? n : n - 1;
      for (int i = 0; i < Math.max(segs, 1); i++) {
        int j = n == 1 ? 0 : (i + 1) % n;
        Coordinate c = new LineSegment(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1]).closestPoint(q);
        double d = c.distance(q);
        if (best == null || d < best[3]) {
          best = new double[] {c.x, c.y, base + i, d};
        }
      }
      base += n;
    }
    return best;
  }

  @Implementation
  protected static double[] nativeGetNearestVertex(byte[] input, double x, double y) {
    double[][] all = vertices(input, x, y, Double.MAX_VALUE, 1);
    return all == null || all.length == 0 ? null : all[0];
  }

  @Implementation
  protected static double[][] nativeGetNearestVertices(byte[] input, double x, double y, double radius, int max) {
    return vertices(input, x, y, radius, max);
  }

  /** The vertices within radius of (x, y), nearest first: x, y, index, distance. */
  private static double[][] vertices(byte[] input, double x, double y, double radius, int max) {
    Shapes.Shape s = Shapes.decode(input);
    if (s == null) {
      return null;
    }
    List<double[]> out = new ArrayList<>();
    int index = 0;
    for (double[] p : s.paths) {
      for (int i = 0; i < p.length; i += 2) {
        double d = Math.hypot(p[i] - x, p[i + 1] - y);
        if (d <= radius) {
          out.add(new double[] {p[i], p[i + 1], index, d});
        }
        index++;
      }
    }
    out.sort((a, b) -> Double.compare(a[3], b[3]));
    if (max >= 0 && out.size() > max) {
      out = out.subList(0, max);
    }
    return out.toArray(new double[0][]);
  }

  @Implementation
  protected static byte[] nativeIntersection(byte[] g1, byte[] g2, int wkid, String wkt) {
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a == null || b == null ? null : Shapes.encode(a.intersection(b));
  }

  @Implementation
  protected static byte[][] nativeIntersection(byte[][] geometries, byte[] with, int wkid, String wkt) {
    Geometry b = Shapes.jts(with);
    if (geometries == null || b == null) {
      return null;
    }
    byte[][] r = new byte[geometries.length][];
    for (int i = 0; i < r.length; i++) {
      Geometry a = Shapes.jts(geometries[i]);
      r[i] = a == null ? null : Shapes.encode(a.intersection(b));
    }
    return r;
  }

  @Implementation
  protected static boolean nativeIsSimpleAsFeature(byte[] input, int wkid, String wkt) {
    Geometry g = Shapes.jts(input);
    return g != null && (g.getDimension() == 2 ? g.isValid() : g.isSimple());
  }

  @Implementation
  protected static byte[] nativeSimplify(byte[] input, int wkid, String wkt) {
    Geometry g = Shapes.jts(input);
    if (g == null) {
      return null;
    }
    if (g.getDimension() == 2) {
      g = GeometryFixer.fix(g);
    } else if (g.getDimension() == 0) {
      g = g.union();
    }
    return Shapes.encode(g);
  }

  @Implementation
  protected static boolean nativeTouches(byte[] g1, byte[] g2, int wkid, String wkt) {
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a != null && b != null && a.touches(b);
  }

  @Implementation
  protected static byte[] nativeUnion(byte[][] geometries, int wkid, String wkt) {
    if (geometries == null) {
      return null;
    }
    List<Geometry> all = new ArrayList<>();
    for (byte[] b : geometries) {
      Geometry g = Shapes.jts(b);
      if (g != null) {
        all.add(g);
      }
    }
    return all.isEmpty() ? null : Shapes.encode(UnaryUnionOp.union(all, Shapes.JTS));
  }

  @Implementation
  protected static boolean nativeWithin(byte[] g1, byte[] g2, int wkid, String wkt) {
    Geometry a = Shapes.jts(g1), b = Shapes.jts(g2);
    return a != null && b != null && a.within(b);
  }
}
