/*
 * Exposes static geometry operations (projection, overlay, relational tests, buffering, proximity
 * and length) by turning each geometry into a shape byte array, passing it with spatial-reference
 * ID and WKT text to a native method, and decoding the returned bytes into a geometry. The static
 * initializers first load the native libraries and then obtain the operator factory; the shape
 * encoder and decoder depend on that factory. Most wrappers repeat one pattern: check arguments,
 * derive an ID and WKT from an optional spatial reference, encode, call native code, and decode a
 * non-null result. A null result from native code is passed back to the caller as null.
 */
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonParser;

public class GeometryEngine {

  /**
   * Assigned as the first step of the static initializer, before any library is loaded. Being
   * volatile, the write is visible to other threads once class initialization completes.
   */
  static volatile boolean initialized = false;

  static {
    initialized = true;

    // Each of these five libraries is loaded on its own. A failure is reported and the rest are
    // still loaded, and class loading goes on.
    loadOptionalLibrary("Geometry");
    loadOptionalLibrary("SQLite");
    loadOptionalLibrary("Skia");
    loadOptionalLibrary("Tess");
    loadOptionalLibrary("Xml");
    // This load is not caught, so an UnsatisfiedLinkError here aborts class initialization
    // and later uses of the class fail.
    System.loadLibrary("GLMapCore");
  }

  /**
   * Catches only UnsatisfiedLinkError and prints its stack trace. Any other error thrown while
   * loading still propagates and fails class initialization.
   */
  private static void loadOptionalLibrary(String name) {
    try {
      System.loadLibrary(name);
    } catch (java.lang.UnsatisfiedLinkError err) {
      err.printStackTrace();
    }
  }

  /**
   * The native methods below are bound on first call, so a library that failed to load above
   * shows up again as an error when its method is used.
   */
  static native double[] nativeProjectPoint(double px, double py,
      int inputWkid, String inputSpatialReferenceWkt, int outputWkid,
      String nativeSpatialReferenceWkt);

  static native double[] nativeProjectEnvelope(double xmin, double ymin,
      double xmax, double ymax, int inputWkid, String inputSpatialReferenceWkt,
      int outputWkid, String nativeSpatialReferenceWkt);

  static native byte[] nativeProject(byte[] geometry, int inputWkid,
      String inputSpatialReferenceWkt, int outputWkid,
      String outputSpatialReferenceWkt);

  static native byte[] nativeBuffer(byte[] geometry, int wkid,
      String wkt, double unitFactor);

  static native byte[][] nativeBuffer(byte[][] geometries, int wkid,
      String wkt,
      double[] unitFactors, boolean bUnionResults);

  static native byte[] nativeClip(byte[] inputGeometry, double envXMin,
      double envYMin, double envXMax, double envYMax, int wkid, String wkt);

  static native boolean nativeContains(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  static native boolean nativeCrosses(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  static native byte[] nativeDifference(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  static native double nativeDistance(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  static native boolean nativeEquals(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  static native double nativeGeodeticLength(byte[] inputGeometry, int wkid,
      String spatialReferenceText, int nUnitUOMId);

  static native double[] nativeGetNearestCoordinate(byte[] inputGeometry,
      double x, double y, boolean bPolygonInterior);

  static native double[] nativeGetNearestVertex(byte[] inputGeometry, double x,
      double y);

  static native double[][] nativeGetNearestVertices(byte[] inputGeometry,
      double x, double y, double searchRadius, int maxCount);

  static native byte[] nativeIntersection(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  static native byte[][] nativeIntersection(byte[][] geometries,
      byte[] intersectionGeometry, int wkid, String wkt);

  static native boolean nativeIsSimpleAsFeature(byte[] inputGeometry, int wkid,
      String wkt);

  static native byte[] nativeSimplify(byte[] inputGeometry, int wkid,
      String wkt);

  static native boolean nativeTouches(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  static native byte[] nativeUnion(byte[][] geometries, int wkid, String wkt);

  static native boolean nativeWithin(byte[] geometry1, byte[] geometry2,
      int wkid, String wkt);

  /**
   * Set in a second static block, which runs after the library block in textual order. If that
   * earlier block throws, this field is never assigned, and every shape conversion that depends on
   * it becomes unreachable.
   */
  private static OperatorFactoryLocal operatorFactory;

  static {
    operatorFactory = OperatorFactoryLocal.getInstance();
  }
  
  /**
   * Returns the input object itself when either spatial reference is null. Points and envelopes
   * are sent to native code as plain coordinates; every other type is encoded as shape bytes. The
   * result is null when native code returns null or an array of unexpected length. A null
   * inputGeometry with non-null references throws a NullPointerException at getType.
   */
  public static Geometry project(Geometry inputGeometry,
      SpatialReference inputSR, SpatialReference outputSR) {

    Geometry outputGeometry = null;

    if (inputSR == null || outputSR == null)
      return inputGeometry;

    if (inputGeometry.getType().equals(Geometry.Type.Point)) {
      Point p = (Point) inputGeometry;
      
      double[] pointCoord = nativeProjectPoint(p.getX(), p.getY(),
          inputSR.getID(), inputSR.getText(), outputSR.getID(),
          outputSR.getText());

      // Only a two-element result, in x, y order, is accepted. Any other length leaves the output
      // null rather than building a partial point.
      if (pointCoord != null && pointCoord.length == 2) {
        outputGeometry = new Point(pointCoord[0], pointCoord[1]);
      }
    } else if (inputGeometry.getType().equals(Geometry.Type.Envelope)) {
      Envelope c = (Envelope) inputGeometry;
      
      Date d = new Date();
      
      double[] envCoord = nativeProjectEnvelope(c.getXMin(), c.getYMin(),
          c.getXMax(), c.getYMax(), inputSR.getID(), inputSR.getText(),
          outputSR.getID(), outputSR.getText());

      Date d1 = new Date();
      
      long timediff = d1.getTime() - d.getTime();
      String text = "Time=" + timediff;

      // The four values are read in the same order they were sent: xmin, ymin, xmax, ymax.
      if (envCoord != null && envCoord.length == 4) {

        outputGeometry = new Envelope(envCoord[0], envCoord[1], envCoord[2],
            envCoord[3]);
      }

    } else {      
      // Passing the input type to the decoder makes the projected geometry come back as the same
      // kind, for example a polyline in gives a polyline out.
      byte[] shp = geometryToEsriShape(inputGeometry);
      byte[] output_shp = nativeProject(shp, inputSR.getID(),
          inputSR.getText(), outputSR.getID(), outputSR.getText());

      if (output_shp != null) {
        outputGeometry = geometryFromEsriShape(output_shp,
            inputGeometry.getType());
      }

    }

    return outputGeometry;
  }

  /**
   * Skips projection and wraps the raw values in a new Point when outputSR is null. Otherwise the
   * input reference is fixed to ID 4326 with null WKT text, and the result is null if native code
   * does not return exactly two values.
   */
  public static Point project(double longitude, double latitude,
      SpatialReference outputSR) {

    Point outputPoint;

    if (outputSR == null)
      outputPoint = new Point(longitude, latitude);
    else {
      int inputWkid = 4326;
      String inputSpatialReferenceWkt = null;

      double[] pointCoord = nativeProjectPoint(longitude, latitude, inputWkid,
          inputSpatialReferenceWkt, outputSR.getID(), outputSR.getText());

      if (pointCoord != null && pointCoord.length == 2) {
        outputPoint = new Point(pointCoord[0], pointCoord[1]);
      } else
        outputPoint = null;
    }

    return outputPoint;
  }

  /**
   * Passes Unknown as the expected type, so the geometry kind is taken from the JSON content. The
   * parser is consumed by the operator.
   */
  public static MapGeometry jsonToGeometry(JsonParser jsonParser) {

    Operator op;
    op = operatorFactory.getOperator(Operator.Type.ImportMapGeometryFromJson);
    OperatorImportFromJson op2 = (OperatorImportFromJson) op;
    return op2.execute(Geometry.Type.Unknown, jsonParser);
  }

  /**
   * The int is used as a spatial-reference ID, not as WKT text. Any value of zero or below gives a
   * null reference, so geometryToJson(0, g) behaves like geometryToJson(null, g).
   */
  @Deprecated
  public static String geometryToJson(int wkt, Geometry inputGeometry) {
    SpatialReference sr = null;

    if (wkt > 0)
      sr = SpatialReference.create(wkt);

    return geometryToJson(sr, inputGeometry);
  }

  public static String geometryToJson(SpatialReference spatialReference,
      Geometry inputGeometry) {
    Operator op;
    op = operatorFactory.getOperator(Operator.Type.ExportToJson);
    OperatorExportToJson op2 = (OperatorExportToJson) op;
    return op2.execute(spatialReference, inputGeometry);
  }

  /**
   * ByteBuffer.wrap shares the caller's array without copying it, and the buffer is read
   * little-endian. The constant 2 is passed to the operator unchanged.
   */
  public static Geometry geometryFromEsriShape(byte[] buffer, Geometry.Type inputType) {
    Operator op;

    op = operatorFactory.getOperator(Operator.Type.ImportFromESRIShape);

    OperatorImportFromESRIShape op2;
    op2 = (OperatorImportFromESRIShape) op;

    return op2.execute(2, inputType, ByteBuffer
        .wrap(buffer).order(ByteOrder.LITTLE_ENDIAN));
  }

  /**
   * Throws IllegalArgumentException on null, so every public wrapper below that skips its own null
   * check still fails fast through this method. The returned array is the backing array of the
   * operator's buffer.
   */
  public static byte[] geometryToEsriShape(Geometry geometry) {
    Operator op;

    if (geometry == null)
      throw new IllegalArgumentException();

    op = operatorFactory.getOperator(Operator.Type.ExportToESRIShape);

    OperatorExportToESRIShape op2;
    op2 = (OperatorExportToESRIShape) op;

    ByteBuffer result = op2.execute(112, geometry);

    return result.array();
  }

  /**
   * A null array throws, but null elements are allowed: they stay as null entries in the blob
   * array handed to native code. A null spatial reference is sent as ID -1 with null WKT, a
   * convention repeated by every wrapper below.
   */
  public static Geometry union(Geometry[] geometries,
      SpatialReference spatialReference) {

    if (geometries == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[][] geometriesBlobs = new byte[geometries.length][];

    for (int i = 0; i < geometries.length; i++) {
      if (geometries[i] != null) {
        geometriesBlobs[i] = geometryToEsriShape(geometries[i]);
      }
    }

    // Returns a single blob, so the union of all inputs comes back as one geometry whose type is
    // taken from the bytes.
    byte[] results = nativeUnion(geometriesBlobs, wkid, wkt);

    Geometry geometry = null;

    if (results != null) {
      geometry = geometryFromEsriShape(results, Geometry.Type.Unknown);
    }

    return geometry;
  }

  /**
   * Removes substractor from inputGeometry, so argument order matters. Both geometries must be
   * non-null, and a null native result gives null.
   */
  public static Geometry difference(Geometry inputGeometry,
      Geometry substractor, SpatialReference spatialReference) {

    if (inputGeometry == null || substractor == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[] results = nativeDifference(geometryToEsriShape(inputGeometry),
        geometryToEsriShape(substractor), wkid, wkt);

    Geometry geometry = null;

    if (results != null) {
      geometry = geometryFromEsriShape(results, Geometry.Type.Unknown);
    }

    return geometry;
  }

  /**
   * Has no explicit null check; a null geometry throws IllegalArgumentException from
   * geometryToEsriShape before native code runs.
   */
  public static boolean equals(Geometry inputGeometry1,
      Geometry inputGeometry2, SpatialReference spatialReference) {

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    return nativeEquals(geometryToEsriShape(inputGeometry1),
        geometryToEsriShape(inputGeometry2), wkid, wkt);
  }

  /**
   * Intersects every element of inputGeometries with the single intersectionGeometry in one native
   * call. Null inputs become null blobs. The output array takes its length from the native result,
   * and a null entry there stays null at the same index.
   */
  private static Geometry[] intersectAll(Geometry[] inputGeometries,
      Geometry intersectionGeometry, SpatialReference spatialReference) {

    if (inputGeometries == null || intersectionGeometry == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[][] inputGeometriesBlobs = new byte[inputGeometries.length][];

    for (int i = 0; i < inputGeometries.length; i++) {
      if (inputGeometries[i] != null) {
        inputGeometriesBlobs[i] = geometryToEsriShape(inputGeometries[i]);
      }
    }

    byte[] intersectionGeometryBlob = geometryToEsriShape(intersectionGeometry);

    byte[][] results = nativeIntersection(inputGeometriesBlobs,
        intersectionGeometryBlob, wkid, wkt);

    Geometry[] geometries = null;

    if (results != null) {
      geometries = new Geometry[results.length];
      for (int i = 0; i < results.length; i++) {
        if (results[i] != null) {
          geometries[i] = geometryFromEsriShape(results[i], Geometry.Type.Unknown);
        }
      }
    }

    return geometries;
  }

  /**
   * Both operands are encoded before native code runs. A null native result, which may signal no
   * overlap or a native failure, is returned as null.
   */
  public static Geometry intersect(Geometry geometry1, Geometry geometry2,
      SpatialReference spatialReference) {
    if (geometry1 == null || geometry2 == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[] intersections_blob = nativeIntersection(
        geometryToEsriShape(geometry1), geometryToEsriShape(geometry2), wkid,
        wkt);

    Geometry result = null;

    if (intersections_blob != null) {
      result = geometryFromEsriShape(intersections_blob, Geometry.Type.Unknown);
    }

    return result;
  }

  /**
   * Argument order is tested geometry first and container second, the reverse of contains below.
   * Swapping them asks a different question.
   */
  public static boolean within(Geometry testedGeometry,
      Geometry containerGeometry, SpatialReference spatialReference) {
    if (testedGeometry == null || containerGeometry == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }


    byte[] testedBlob = geometryToEsriShape(testedGeometry);
    byte[] containerBlob = geometryToEsriShape(containerGeometry);
    boolean isWithin = nativeWithin(testedBlob, containerBlob, wkid, wkt);


    return isWithin;
  }

  /**
   * Container comes first here; the blobs are passed to native code in that same order.
   */
  public static boolean contains(Geometry containerGeometry,
      Geometry testedGeometry, SpatialReference spatialReference) {
    if (containerGeometry == null || testedGeometry == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[] containerBlob = geometryToEsriShape(containerGeometry);
    byte[] testedGeometryBlob = geometryToEsriShape(testedGeometry);
    boolean isContained = nativeContains(containerBlob, testedGeometryBlob,
        wkid, wkt);

    return isContained;
  }

  /**
   * The native answer is returned unchanged; the local variable name does not affect the crossing
   * test.
   */
  public static boolean crosses(Geometry crosser, Geometry target,
      SpatialReference spatialReference) {
    if (crosser == null || target == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[] crosserBlob = geometryToEsriShape(crosser);
    byte[] targetGeometryBlob = geometryToEsriShape(target);
    boolean isContained = nativeCrosses(crosserBlob, targetGeometryBlob, wkid, wkt);

    return isContained;
  }

  /**
   * Both geometries are required, and the test runs in the given spatial reference, or with ID -1
   * when none is supplied.
   */
  public static boolean touches(Geometry testedGeometry, Geometry targetGeometry,
      SpatialReference spatialReference) {
    if (testedGeometry == null || targetGeometry == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[] testedBlob = geometryToEsriShape(testedGeometry);
    byte[] targetBlob = geometryToEsriShape(targetGeometry);
    boolean isTouches = nativeTouches(testedBlob, targetBlob, wkid, wkt);

    return isTouches;
  }

  /**
   * Returns the native double directly, in the units of the spatial reference passed in, with no
   * conversion on the Java side.
   */
  public static double distance(Geometry geometry1, Geometry geometry2,
      SpatialReference spatialReference) {
    if (geometry1 == null || geometry2 == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    return nativeDistance(geometryToEsriShape(geometry1),
        geometryToEsriShape(geometry2), wkid, wkt);
  }

  /**
   * When the input or envelope is null, or the envelope is empty, the input object is returned as
   * is without calling native code. Otherwise the envelope travels as four coordinates, and a null
   * native result gives null.
   */
  public static Geometry clip(Geometry input, Envelope envelope,
      SpatialReference spatialReference) {

	if(input == null || envelope == null || envelope.isEmpty()) {
		return input;
	}
	
    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }
    byte[] geomBlob = geometryToEsriShape(input);
   
    byte[] result = nativeClip(geomBlob, envelope.getXMin(), envelope.getYMin(),
        envelope.getXMax(), envelope.getYMax(), wkid, wkt);

    Geometry nnowcalled = null;
    if (result != null)
      nnowcalled = geometryFromEsriShape(result, Geometry.Type.Unknown);

    return nnowcalled;
  }

  /**
   * Converts the distances into the spatial reference's unit when the given unit differs but has
   * the same unit type, writing into a new array so the caller's array is left untouched. A
   * differing unit type throws, and so does a non-null unit with no spatial reference. A null unit
   * means the distances are already in the reference's unit.
   */
  public static Polygon[] buffer(Geometry[] geometries,
      SpatialReference spatialReference, double[] distances, Unit distanceUnit,
      boolean bUnionResults) {

    double[] correctDistances = distances;

    if (spatialReference != null) {
      Unit defaultUnit = spatialReference.getUnit();

      if ((distanceUnit == null)
          || (defaultUnit.getID() == distanceUnit.getID())) {
        // do nothing
      } else {
        if (defaultUnit.getUnitType() == distanceUnit.getUnitType()) {
          correctDistances = new double[distances.length];
          Unit.convertUnits(distances, distances.length, distanceUnit,
              defaultUnit, correctDistances);
        } else {
          throw new IllegalArgumentException();
        }
      }
    } else {
      if (distanceUnit != null)
        throw new IllegalArgumentException();
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    // A null geometries array throws a NullPointerException here, since it has no null check. Null
    // elements are passed on as null blobs.
    byte[][] geometriesBlobs = new byte[geometries.length][];

    for (int i = 0; i < geometries.length; i++) {
      if (geometries[i] != null) {
        geometriesBlobs[i] = geometryToEsriShape(geometries[i]);
      }
    }

    byte[][] results = nativeBuffer(geometriesBlobs, wkid, wkt,
        correctDistances, bUnionResults);

    ArrayList<Polygon> bufferGeometries = null;

    if (results != null) {
      bufferGeometries = new ArrayList<Polygon>();

      // Null results are skipped rather than kept, so the returned array can be shorter than the
      // native result, and its positions may not line up with the inputs. Each non-null blob is
      // decoded as a Polygon.
      for (int i = 0; i < results.length; i++) {
        if (results[i] != null) {
          bufferGeometries.add((Polygon) geometryFromEsriShape(results[i],
              Geometry.Type.Polygon));
        }
      }
    }

	if(bufferGeometries != null)
      return bufferGeometries.toArray(new Polygon[0]);
    
    return null;
  }

  /**
   * Uses the same unit rules as the array version, except that a unit-type mismatch throws
   * GeometryException with a message instead of IllegalArgumentException. A null geometry throws
   * IllegalArgumentException during encoding.
   */
  public static Polygon buffer(Geometry geometry,
      SpatialReference spatialReference, double distance, Unit distanceUnit) {

    double correctDistance = distance;

    if (spatialReference != null) {
      Unit defaultUnit = spatialReference.getUnit();

      if ((distanceUnit == null)
          || (defaultUnit.getID() == distanceUnit.getID())) {
        // do nothing
      } else {
        if (defaultUnit.getUnitType() == distanceUnit.getUnitType()) {
          correctDistance = Unit.convertUnits(distance, distanceUnit,
              defaultUnit);
        } else {
          throw new GeometryException(
              "The input unit and the spatial reference unit are not of the same unit type. ie Linear vs. Angular");
        }
      }
    } else {
      if (distanceUnit != null)
        throw new IllegalArgumentException();
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    byte[] buffer = nativeBuffer(geometryToEsriShape(geometry), wkid, wkt,
        correctDistance);

    Geometry result = null;

    if (buffer != null)
      result = geometryFromEsriShape(buffer, Geometry.Type.Polygon);
    
    // The cast is safe even on failure, because a null result casts to a null Polygon.
    return (Polygon)result;
  }

  /**
   * Native code must return exactly four values, which are copied in order into a.a, a.b, b and c.
   * The third value is truncated to int, so 3.9 becomes 3. Any other length gives a null result.
   */
  public static Proximity2DResult getNearestCoordinate(Geometry inputGeometry,
      Point inputCoord, boolean bTestPolygonInterior) {

    if (inputGeometry == null || inputCoord == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    double[] distAndIndex = nativeGetNearestCoordinate(
        geometryToEsriShape(inputGeometry), inputCoord.getX(),
        inputCoord.getY(), bTestPolygonInterior);

    Proximity2DResult proxResult = null;

    if (distAndIndex != null && distAndIndex.length == 4) {

      proxResult = new Proximity2DResult();

      proxResult.a.a = distAndIndex[0];
      proxResult.a.b = distAndIndex[1];
      proxResult.b = (int)distAndIndex[2];
      proxResult.c = distAndIndex[3];
    }

    return proxResult;
  }

  /**
   * Decodes the four returned values exactly as getNearestCoordinate does, with no
   * polygon-interior flag passed.
   */
  public static Proximity2DResult getNearestVertex(Geometry inputGeometry,
      Point inputCoord) {
    if (inputGeometry == null || inputCoord == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    double[] distAndIndex = nativeGetNearestVertex(
        geometryToEsriShape(inputGeometry), inputCoord.getX(),
        inputCoord.getY());

    Proximity2DResult proxResult = null;

    if (distAndIndex != null && distAndIndex.length == 4) {

      proxResult = new Proximity2DResult();

      proxResult.a.a = distAndIndex[0];
      proxResult.a.b = distAndIndex[1];
      proxResult.b = (int)distAndIndex[2];
      proxResult.c = distAndIndex[3];
    }

    return proxResult;
  }

  /**
   * The search radius and maximum count are passed straight to native code. Each returned row is
   * checked on its own: rows that are not four values long become null entries at the same
   * position, so unlike the buffer array the output length always equals the native row count.
   */
  public static Proximity2DResult[] getNearestVertices(Geometry inputGeometry,
      Point inputCoord, double searchRadius, int maxVertexCountToReturn) {
    if (inputGeometry == null || inputCoord == null) {
      throw new IllegalArgumentException("Input geometries can't be null.");
    }

    double[][] distAndIndex = nativeGetNearestVertices(
        geometryToEsriShape(inputGeometry), inputCoord.getX(),
        inputCoord.getY(), searchRadius, maxVertexCountToReturn);

    Proximity2DResult proxResults[] = null;

    if (distAndIndex != null) {
      proxResults = new Proximity2DResult[distAndIndex.length];

      int p = 0;
      for (double[] element : distAndIndex) {
        Proximity2DResult res = null;

        if (element != null && element.length == 4) {
          res = new Proximity2DResult();
          res.a.a = element[0];
          res.a.b = element[1];
          res.b = (int)element[2];
          res.c = element[3];
        }

        proxResults[p++] = res;
      }
    }

    return proxResults;
  }

  /**
   * Has no null check of its own; a null geometry fails in geometryToEsriShape. The simplified
   * result is decoded with its type taken from the bytes.
   */
  public static Geometry simplify(Geometry geometry,
      SpatialReference spatialReference) {
    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

      byte[] buffer = nativeSimplify(geometryToEsriShape(geometry), wkid, wkt);

    Geometry result = null;

    if (buffer != null)
      result = geometryFromEsriShape(buffer, Geometry.Type.Unknown);

    return result;
  }

  /**
   * Private and uses the same ID and WKT convention; returns the native boolean directly.
   */
  private static boolean isSimpleAsFeature(Geometry geometry,
      SpatialReference spatialReference) {
    if (geometry == null) {
      throw new IllegalArgumentException("Input geometry can't be null.");
    }

    int wkid = -1;
    String wkt = null;

    if (spatialReference != null) {
      wkid = spatialReference.getID();
      wkt = spatialReference.getText();
    }

    return nativeIsSimpleAsFeature(geometryToEsriShape(geometry), wkid, wkt);

  }

  /**
   * Passes 0 as the unit ID to native code and treats the returned length as meters. With
   * inputUnit it converts from meters, for example 1500 meters to 1.5 in a kilometer unit. With a
   * null unit the meter value is returned unchanged.
   */
  public static double geodesicLength(Geometry inputGeometry,
      SpatialReference sr, LinearUnit inputUnit) {
    int wkid = -1;
    String wkt = null;

    if (sr != null) {
      wkid = sr.getID();
      wkt = sr.getText();
    }

    double result = nativeGeodeticLength(geometryToEsriShape(inputGeometry),
        wkid, wkt, 0);

    if (inputUnit != null) {
      result = inputUnit.convertFromMeters(result);
    }

    return result;

  }
}
