/*
 * Wraps another geometry cursor and yields each input geometry densified so that no straight
 * segment is longer than maxSegmentLength. next pulls one geometry, records its ID and dispatches
 * on type: polygons and polylines go straight to densifyPath, while a lone segment or an envelope
 * is first turned into a polyline or polygon and passed to densifyGeometry, which repeats the same
 * dispatch and ends in densifyPath. densifyPath rebuilds every path, splitting each long line into
 * equal pieces. Empty and zero-dimensional geometries pass through unchanged.
 */
package com.esri.core.geometry;

final class DensifyCursor extends GeometryCursor {
  /**
   * Source cursor; each call to next consumes exactly one input geometry, so outputs match inputs
   * one for one.
   */
  GeometryCursor inputCursor;
  /**
   * Upper bound on 2D segment length; both entry points in DensifyOperatorLocal reject values of
   * zero or less before constructing this cursor.
   */
  double maxSegmentLength;
  /**
   * Stays -1 until the first geometry is read; once the input runs out it keeps the last ID seen.
   */
  int lastGeometryId;

  public DensifyCursor(GeometryCursor geometryCursor, double sl) {
    lastGeometryId = -1;
    inputCursor = geometryCursor;
    maxSegmentLength = sl;
  }

  @Override
  public final int getGeometryID() {
    return lastGeometryId;
  }

  @Override
  public final Geometry next() {
    // A null from the input ends iteration and is passed on as null without touching
    // lastGeometryId.
    Geometry inputGeometry = inputCursor.next();
    if (inputGeometry != null) {
      lastGeometryId = inputCursor.getGeometryID();

      Geometry inputGeometryRef = inputGeometry;

      // Empty geometries and geometries of dimension 0 have nothing to split and are returned as
      // the same object.
      if (inputGeometryRef.isEmpty() || inputGeometryRef.getDimension() <= 0)
        return inputGeometryRef;

      int type = inputGeometryRef.getType().value();
      if (type == 1736) // polygon
        return densifyPath((MultiPath) inputGeometryRef);
      else if (type == 1607) // polyline
        return densifyPath((MultiPath) inputGeometryRef);
      else if (Geometry.isSegment(type)) {
        Segment segmentRef = (Segment) inputGeometryRef;
        double l = segmentRef.calculateLength2D();
        // A short segment is returned as is; a long one is wrapped in a single-path polyline so
        // densifyPath can split it, so the result is then a Polyline, not a Segment.
        if (l <= maxSegmentLength) // done with the segment, no need to
                                   // densify
          return segmentRef;
        else {
          Polyline polyline = new Polyline((segmentRef.getDescription()));
          polyline.addSegment(segmentRef, true);
          return densifyGeometry(polyline);

        }
      } else if (type == 197) { // envelope
        Envelope envelopeRef = (Envelope) inputGeometryRef;
        Polygon polygon = new Polygon((envelopeRef.getDescription()));
        // The envelope is always converted first, so even an envelope whose sides are both short
        // enough comes back as a Polygon rather than an Envelope.
        polygon.addEnvelope(envelopeRef, false);
        Envelope2D env2D = new Envelope2D();
        envelopeRef.queryEnvelope2D(env2D);

        double w = env2D.getWidth();
        double h = env2D.getHeight();
        if (w <= maxSegmentLength && h <= maxSegmentLength) // envelope side is
                                                            // short enough, no
                                                            // need to densify
          return polygon;
        else
          return densifyGeometry(polygon);
      } else
        throw new GeometryException("internal error");
    } else {
      return null;
    }
  }

  /**
   * Repeats next's type dispatch for geometries built inside this class; a segment or envelope is
   * converted and recursed on once, landing in the polygon or polyline branch.
   */
  private Geometry densifyGeometry(Geometry geometry) {
    if (geometry.isEmpty() || geometry.getDimension() <= 0) {
      return geometry;
    } else {
      int type = geometry.getType().value();
      if (type == 1736) { // polygon
        return densifyPath((MultiPath) geometry);
      } else if (type == 1607) // polyline
        return densifyPath((MultiPath) geometry);
      else if (Geometry.isSegment(type)) {
        Segment s = (Segment) geometry;
        double l = s.calculateLength2D();
        if (l <= maxSegmentLength) // done with the segment, no need to
                                   // densify
        {
          return s;
        } else {
          Polyline polyline = new Polyline((s.getDescription()));
          polyline.addSegment(s, true);
          return densifyGeometry(polyline);
        }
      } else if (type == 197) { // envelope
        Envelope envelope = (Envelope) geometry;
        Polygon polygon = new Polygon((envelope.getDescription()));
        polygon.addEnvelope(envelope, false);
        Envelope2D env2D = new Envelope2D();
        envelope.queryEnvelope2D(env2D);

        double w = env2D.getWidth();
        double h = env2D.getHeight();
        if (w <= maxSegmentLength && h <= maxSegmentLength) {
          return polygon;
        } else {
          return densifyGeometry(polygon);
        }
      } else {
        throw new GeometryException("internal error");
      }
    }
  }

  @SuppressWarnings("unused")
  private Geometry densifySegment(Segment segment) {
    double l = segment.calculateLength2D();
    if (l <= maxSegmentLength) {
      return segment;
    } else {
      Polyline polyline = new Polyline((segment.getDescription()));
      polyline.addSegment(segment, true);
      return densifyGeometry(polyline);

    }
  }

  @SuppressWarnings("unused")
  private Geometry densifyEnvelope(Envelope env) {
    Polygon polygon = new Polygon((env.getDescription()));
    polygon.addEnvelope(env, false);
    Envelope2D env2D = new Envelope2D();
    env.queryEnvelope2D(env2D);
    double w = env2D.getWidth();
    double h = env2D.getHeight();
    if (w <= maxSegmentLength && h <= maxSegmentLength) {
      return polygon;
    } else {
      return densifyGeometry(polygon);
    }
  }

  /**
   * Builds a new, empty multipath of the same kind and walks the input path by path; only straight
   * lines are handled, and any other segment type throws.
   */
  private Geometry densifyPath(MultiPath multiPath) {
    MultiPath output = (MultiPath) multiPath.createInstance();

    SegmentIterator edgeIter = multiPath.querySegmentIterator();
    while (edgeIter.nextPath()) {
      // Tells whether this path already has a start point in output, so the first emitted segment
      // opens a new path and later ones append to it.
      boolean bPathStarted = false;
      while (edgeIter.hasNextSegment()) {
        Segment segment = edgeIter.nextSegment();
        int type = segment.getType().value();

        if (type == 322) { // line
          boolean bClosingSegment = edgeIter.isClosingSegment();
          double l = segment.calculateLength2D();
          if (l > maxSegmentLength) {
            // split into smaller ones
            double numberOfSubSegments = Math.ceil(l / maxSegmentLength);
            Point pt = new Point(multiPath.getDescription());

            if (!bPathStarted) {
              segment.queryStart(pt);
              output.startPath(pt);
            }

            // Interior points sit at parameters 1/n, 2/n, up to (n-1)/n, so the loop adds n-1
            // points; the end point is queried directly instead of at the accumulated t.
            double t = 1.0 / numberOfSubSegments;
            double dt = t;

            int nsub = (int) numberOfSubSegments;
            for (int i = 0; i < nsub - 1; i++) {
              segment.queryCoord(t, pt);
              t += dt;

              output.lineTo(pt);
            }

            // A closing segment ends at the path's start, so closePathWithLine closes back to it
            // instead of adding that point again.
            if (!bClosingSegment) {
              segment.queryEnd(pt);
              output.lineTo(pt);
            } else {
              output.closePathWithLine();
            }

            bPathStarted = true;
          } else {
            // don't split this edge
            if (!bClosingSegment) {
              // Short segments are copied whole; passing true starts a new path when this is the
              // first segment of the path.
              output.addSegment(segment, !bPathStarted);
            } else {
              output.closePathWithLine();
            }

            bPathStarted = true;
          }
        } else
          throw new GeometryException("not implemented");
      }
    }

    return output;
  }

}
