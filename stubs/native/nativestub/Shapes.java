/*
 * Stand-in for the native geometry library: shape bytes decoded and encoded with the project's own
 * shape operators (through GeometryEngine), geometry handed to JTS and projections to proj4j.
 */
package nativestub;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/** Shapes as lists of paths, and their JTS and shape-byte forms. */
final class Shapes {
  static final int POINT = 1, MULTIPOINT = 2, POLYLINE = 3, POLYGON = 4;
  static final GeometryFactory JTS = new GeometryFactory(new PrecisionModel(), 0);

  private Shapes() {
  }

  /** A geometry as its kind and its paths, each path x0, y0, x1, y1, ... */
  static final class Shape {
    final int type;
    final List<double[]> paths = new ArrayList<>();

    Shape(int type) {
      this.type = type;
    }

    int pointCount() {
      int n = 0;
      for (double[] p : paths) {
        n += p.length / 2;
      }
      return n;
    }
  }

  /** Decodes shape bytes with the project's shape import; null for null or unreadable bytes. */
  static Shape decode(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    com.esri.core.geometry.Geometry g;
    try {
      g = GeometryEngine.geometryFromEsriShape(bytes, com.esri.core.geometry.Geometry.Type.Unknown);
    } catch (RuntimeException e) {
      return null;
    }
    return g == null ? null : fromEsri(g);
  }

  static Shape fromEsri(com.esri.core.geometry.Geometry g) {
    if (g instanceof Point) {
      Shape s = new Shape(POINT);
      if (!g.isEmpty()) {
        s.paths.add(new double[] {((Point) g).getX(), ((Point) g).getY()});
      }
      return s;
    }
    if (g instanceof Envelope) {
      Envelope e = (Envelope) g;
      Shape s = new Shape(POLYGON);
      if (!e.isEmpty()) {
        s.paths.add(new double[] {e.getXMin(), e.getYMin(), e.getXMin(), e.getYMax(), e.getXMax(), e.getYMax(),
            e.getXMax(), e.getYMin()});
      }
      return s;
    }
    if (g instanceof MultiPoint) {
      MultiPoint m = (MultiPoint) g;
      Shape s = new Shape(MULTIPOINT);
      double[] p = new double[m.getPointCount() * 2];
      for (int i = 0; i < m.getPointCount(); i++) {
        Point pt = m.getPoint(i);
        p[2 * i] = pt.getX();
        p[2 * i + 1] = pt.getY();
      }
      if (p.length > 0) {
        s.paths.add(p);
      }
      return s;
    }
    if (g instanceof MultiPath) {
      MultiPath m = (MultiPath) g;
      Shape s = new Shape(g instanceof Polygon ? POLYGON : POLYLINE);
      for (int i = 0; i < m.getPathCount(); i++) {
        int start = m.getPathStart(i), n = m.getPathSize(i);
        double[] p = new double[n * 2];
        for (int k = 0; k < n; k++) {
          Point pt = m.getPoint(start + k);
          p[2 * k] = pt.getX();
          p[2 * k + 1] = pt.getY();
        }
        s.paths.add(p);
      }
      return s;
    }
    return null;
  }

  static com.esri.core.geometry.Geometry toEsri(Shape s) {
    switch (s.type) {
    case POINT:
      return s.paths.isEmpty() ? new Point() : new Point(s.paths.get(0)[0], s.paths.get(0)[1]);
    case MULTIPOINT:
      MultiPoint mp = new MultiPoint();
      for (double[] p : s.paths) {
        for (int i = 0; i < p.length; i += 2) {
          mp.add(p[i], p[i + 1]);
        }
      }
      return mp;
    default:
      MultiPath m = s.type == POLYGON ? new Polygon() : new Polyline();
      for (double[] p : s.paths) {
        for (int i = 0; i < p.length; i += 2) {
          if (i == 0) {
            m.startPath(p[0], p[1]);
          } else {
            m.lineTo(p[i], p[i + 1]);
          }
        }
      }
      if (s.type == POLYGON) {
        m.closeAllPaths();
      }
      return m;
    }
  }

  /** Encodes with the project's shape export. */
  static byte[] encode(Shape s) {
    return s == null ? null : GeometryEngine.geometryToEsriShape(toEsri(s));
  }

  static Coordinate[] coords(double[] p, boolean close) {
    int n = p.length / 2;
    boolean closed = n > 0 && p[0] == p[2 * n - 2] && p[1] == p[2 * n - 1];
    int m = close && !closed ? n + 1 : n;
    Coordinate[] c = new Coordinate[m];
    for (int i = 0; i < n; i++) {
      c[i] = new Coordinate(p[2 * i], p[2 * i + 1]);
    }
    if (m > n) {
      c[n] = new Coordinate(c[0]);
    }
    return c;
  }

  /** The JTS form; polygon rings nest by containment (even depth is a shell, odd a hole). */
  static Geometry toJts(Shape s) {
    switch (s.type) {
    case POINT:
      return s.paths.isEmpty() ? JTS.createPoint() : JTS.createPoint(new Coordinate(s.paths.get(0)[0],
          s.paths.get(0)[1]));
    case MULTIPOINT:
      return JTS.createMultiPointFromCoords(s.paths.isEmpty() ? new Coordinate[0] : coords(s.paths.get(0), false));
    case POLYLINE: {
      List<LineString> lines = new ArrayList<>();
      for (double[] p : s.paths) {
        if (p.length >= 4) {
          lines.add(JTS.createLineString(coords(p, false)));
        }
      }
      return lines.size() == 1 ? lines.get(0) : JTS.createMultiLineString(lines.toArray(new LineString[0]));
    }
    default: {
      List<LinearRing> rings = new ArrayList<>();
      List<org.locationtech.jts.geom.Polygon> shells = new ArrayList<>();
      for (double[] p : s.paths) {
        if (p.length >= 6) {
          LinearRing r = JTS.createLinearRing(coords(p, true));
          rings.add(r);
          shells.add(JTS.createPolygon(r));
        }
      }
      int n = rings.size();
      int[] depth = new int[n];
      int[] parent = new int[n];
      for (int i = 0; i < n; i++) {
        parent[i] = -1;
        for (int j = 0; j < n; j++) {
          if (i != j && shells.get(j).contains(rings.get(i).getInteriorPoint())
              && shells.get(j).getArea() > shells.get(i).getArea()) {
            depth[i]++;
            if (parent[i] < 0 || shells.get(j).getArea() < shells.get(parent[i]).getArea()) {
              parent[i] = j;
            }
          }
        }
      }
      List<org.locationtech.jts.geom.Polygon> polys = new ArrayList<>();
      for (int i = 0; i < n; i++) {
        if (depth[i] % 2 == 0) {
          List<LinearRing> holes = new ArrayList<>();
          for (int j = 0; j < n; j++) {
            if (parent[j] == i && depth[j] % 2 == 1) {
              holes.add(rings.get(j));
            }
          }
          polys.add(JTS.createPolygon(rings.get(i), holes.toArray(new LinearRing[0])));
        }
      }
      return polys.size() == 1 ? polys.get(0) : JTS.createMultiPolygon(polys.toArray(
          new org.locationtech.jts.geom.Polygon[0]));
    }
    }
  }

  /** The JTS result as a shape of its highest dimension (shells clockwise, holes counter-clockwise). */
  static Shape fromJts(Geometry g) {
    int dim = -1;
    for (int i = 0; i < g.getNumGeometries(); i++) {
      if (!g.getGeometryN(i).isEmpty()) {
        dim = Math.max(dim, g.getGeometryN(i).getDimension());
      }
    }
    if (dim < 0) {
      dim = g.getDimension();
    }
    Geometry n = g.copy();
    n.normalize();
    Shape s;
    if (dim == 2) {
      s = new Shape(POLYGON);
    } else if (dim == 1) {
      s = new Shape(POLYLINE);
    } else {
      s = new Shape(g instanceof org.locationtech.jts.geom.Point ? POINT : MULTIPOINT);
    }
    List<Coordinate> points = new ArrayList<>();
    for (int i = 0; i < n.getNumGeometries(); i++) {
      Geometry part = n.getGeometryN(i);
      if (part.isEmpty() || part.getDimension() != dim) {
        continue;
      }
      if (part instanceof org.locationtech.jts.geom.Polygon) {
        org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) part;
        s.paths.add(ring(p.getExteriorRing().getCoordinates()));
        for (int h = 0; h < p.getNumInteriorRing(); h++) {
          s.paths.add(ring(p.getInteriorRingN(h).getCoordinates()));
        }
      } else if (part instanceof LineString) {
        s.paths.add(flat(part.getCoordinates(), part.getCoordinates().length));
      } else if (part instanceof MultiPolygon || part.getNumGeometries() > 1) {
        Shape inner = fromJts(part);
        s.paths.addAll(inner.paths);
      } else {
        points.add(part.getCoordinate());
      }
    }
    if (!points.isEmpty()) {
      s.paths.add(flat(points.toArray(new Coordinate[0]), points.size()));
    }
    return s;
  }

  private static double[] ring(Coordinate[] c) {
    return flat(c, c.length - 1);
  }

  private static double[] flat(Coordinate[] c, int n) {
    double[] p = new double[n * 2];
    for (int i = 0; i < n; i++) {
      p[2 * i] = c[i].x;
      p[2 * i + 1] = c[i].y;
    }
    return p;
  }

  static Geometry jts(byte[] bytes) {
    Shape s = decode(bytes);
    return s == null ? null : toJts(s);
  }

  static byte[] encode(Geometry g) {
    return g == null ? null : encode(fromJts(g));
  }

  // ---- spatial references

  static boolean isGeographic(int wkid, String wkt) {
    if (wkid > 0) {
      return (wkid >= 4000 && wkid < 5000) || (wkid >= 37000 && wkid < 38000) || (wkid >= 104000 && wkid < 105000);
    }
    return wkt != null && wkt.trim().startsWith("GEOGCS");
  }

  private static final CRSFactory CRS = new CRSFactory();
  private static final Map<String, CoordinateReferenceSystem> CACHE = new ConcurrentHashMap<>();

  /** The reference for a wkid (102100, 102113 and 3857 are Web Mercator) or WKT, or null. */
  static CoordinateReferenceSystem crs(int wkid, String wkt) {
    String name;
    if (wkid == 102100 || wkid == 102113 || wkid == 3857 || wkid == 900913) {
      name = "EPSG:3857";
    } else if (wkid > 0) {
      name = (wkid >= 100000 ? "ESRI:" : "EPSG:") + wkid;
    } else if (wkt != null && (wkt.contains("Web_Mercator") || wkt.contains("Mercator_Auxiliary_Sphere"))) {
      name = "EPSG:3857";
    } else if (wkt != null && wkt.trim().startsWith("GEOGCS")) {
      name = "EPSG:4326";
    } else {
      return null;
    }
    CoordinateReferenceSystem c = CACHE.get(name);
    if (c == null) {
      try {
        c = CRS.createFromName(name);
      } catch (RuntimeException e) {
        return null;
      }
      CACHE.put(name, c);
    }
    return c;
  }

  /** A transform between two references, or null when either is unknown. */
  static CoordinateTransform transform(int inWkid, String inWkt, int outWkid, String outWkt) {
    CoordinateReferenceSystem a = crs(inWkid, inWkt), b = crs(outWkid, outWkt);
    return a == null || b == null ? null : new CoordinateTransformFactory().createTransform(a, b);
  }

  static double[] project(CoordinateTransform t, double x, double y) {
    if (t.getSourceCRS().getProjection() instanceof org.locationtech.proj4j.proj.MercatorProjection) {
      x = Math.max(-2.0037508342789244E7, Math.min(2.0037508342789244E7, x));
    } else if (t.getSourceCRS().getName().equals("EPSG:4326") || t.getSourceCRS().getProjection().isGeographic()) {
      y = Math.max(-89.99, Math.min(89.99, y));
    }
    ProjCoordinate out = t.transform(new ProjCoordinate(x, y), new ProjCoordinate());
    return new double[] {out.x, out.y};
  }

  /** The shape with each vertex projected. */
  static Shape project(Shape s, CoordinateTransform t) {
    Shape o = new Shape(s.type);
    for (double[] p : s.paths) {
      double[] q = new double[p.length];
      for (int i = 0; i < p.length; i += 2) {
        double[] r = project(t, p[i], p[i + 1]);
        q[i] = r[0];
        q[i + 1] = r[1];
      }
      o.paths.add(q);
    }
    return o;
  }
}
