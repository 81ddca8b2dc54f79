package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns detector callbacks into MapView calls; each pinch settles once on zoom only or rotation,
 * never both.
 */
public class MapOnTouchListener implements View.OnTouchListener,
    MapGestureDetector.OnGestureListener {

  final MapGestureDetector gestureDetector;
  final MapView mapView;

  private float lastPinchDistance = Float.NaN;
  /**
   * Degrees; NaN means there is no earlier angle and angleDelta returns 0.
   */
  private double lastAngle = Float.NaN;
  private boolean calloutWasShowing = false;
  private boolean pinchDecided = false;
  private boolean pinchZoomMode = false;
  // Sensitivity tolerance of angle in degree to trigger pinch zoom only
  public static int PINCH_ZOOM_TOLERANECE_INDEGREE = 60;
  // Sensitivity tolerance of pinch zoom in pixel to trigger pinch zoom only
  public static int SENSITIVITY_TOLERANCE_INPIXEL = 5;
  private float prevX1 = Float.NaN;
  private float prevY1 = Float.NaN;
  private float prevX2;
  private float prevY2;

  private double initialAngle = Float.NaN;
  double currentAngle;

  /**
   * The default constructor for this class
   *
   * @param context
   *          application context
   * @param mapView
   *          instance of {@link MapView} tied to this MapOnTouchListener.
   */
  public MapOnTouchListener(Context context, MapView mapView) {
    gestureDetector = new MapGestureDetector(context, this);
    this.mapView = mapView;
  }

  @Override
  public boolean onTouch(View view, MotionEvent e) {
    return gestureDetector.onTouchEvent(e);
  }

  @Override
  public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
    mapView.panByPointerMove(from.getX(), from.getY(), to.getX(), to.getY());
    return true;
  }

  @Override
  public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
    mapView.onPointerUp(from, to);
    return true;
  }

  @Override
  public boolean onPinchPointersDown(MotionEvent event) {
    // The callout is hidden for the pinch and shown again in onPinchPointersUp.
    if (mapView.getCallout().isShowing()) {
      mapView.getCallout().hide();
      calloutWasShowing = true;
    }
    float x1 = event.getX(0);
    float y1 = event.getY(0);
    float x2 = event.getX(1);
    float y2 = event.getY(1);
    mapView.onPinchStart(x1, y1, x2, y2);
    lastAngle = Float.NaN;
    lastPinchDistance = Float.NaN;

    prevX1 = event.getX(0);
    prevY1 = event.getY(0);
    prevX2 = event.getX(1);
    prevY2 = event.getY(1);
    // Line between the fingers: at (0,0) and (100,100) this is 45 degrees once converted.
    initialAngle = Math.atan2((prevY2 - prevY1), (prevX2 - prevX1));
    pinchDecided = false;
    currentAngle = Math.toDegrees(initialAngle);
    lastAngle = currentAngle;
    lastPinchDistance = (float) Math.sqrt(((prevY2 - prevY1)
        * (prevY2 - prevY1) + (prevX2 - prevX1) * (prevX2 - prevX1)));

    return true;
  }

  @Override
  public boolean onPinchPointersMove(MotionEvent event) {
    double angle = 0f;
    float x1 = event.getX(0);
    float y1 = event.getY(0);
    float x2 = event.getX(1);
    float y2 = event.getY(1);

    // Only one time decide to apply rotation or pinch zoom instead of both
    if (!pinchDecided) {
      // Distances moved by pointer 0 and pointer 1 since the last event, truncated, so 0 means
      // under 1 px.
      int moved1 = (int) Math.sqrt(((x1 - prevX1) * (x1 - prevX1) + (y1 - prevY1)
          * (y1 - prevY1)));
      int moved2 = (int) Math.sqrt(((x2 - prevX2) * (x2 - prevX2) + (y2 - prevY2)
          * (y2 - prevY2)));

      // Both under 5 px: undecided, and prev positions still advance below, so slow drifts never
      // add up to a decision.
      if (moved1 < SENSITIVITY_TOLERANCE_INPIXEL
          && moved2 < SENSITIVITY_TOLERANCE_INPIXEL) {
        // Do nothing
      } else {
        double currentAngle1 = Math.atan2((y1 - prevY1), (x1 - prevX1));
        currentAngle1 = Math.toDegrees(currentAngle1);
        // Folds the direction onto a line in [0, 180), so -135 becomes 45, the same line as 45.
        if (currentAngle1 < 0)
          currentAngle1 = 180 + currentAngle1;

        double currentAngle2 = Math.atan2((y2 - prevY2), (x2 - prevX2));
        currentAngle2 = Math.toDegrees(currentAngle2);
        if (currentAngle2 < 0)
          currentAngle2 = 180 + currentAngle2;

        if (currentAngle < 0)
          currentAngle = 180 + currentAngle;

        // Zoom when a moving finger travels within 60 degrees of the line between the fingers;
        // otherwise rotation. Differences are wrapped, so 175 and 5 count as 10 apart.
        if (moved1 == 0
            && (lineAngleDiff(currentAngle2, currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {
          // Only if the second pinch points is changing with respect to you're
          // your finger is stable and second pointer angle is close to the
          // angle of the current pinch points.Then only fire pinch zoom in
          pinchZoomMode = true;
          pinchDecided = true;
        } else if (moved2 == 0
            && (lineAngleDiff(currentAngle1, currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {
          // Only if the first pinch points is changing with respect to you're
          // your finger is stable and first pointer angle is close to the
          // angle of the current pinch points.Then only fire pinch zoom in
          pinchZoomMode = true;
          pinchDecided = true;
        } else if ((lineAngleDiff(currentAngle2, currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)
            && (lineAngleDiff(currentAngle1, currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {
          // both the pointers are changing with respect to previous angle
          pinchZoomMode = true;
          pinchDecided = true;
        } else {
          pinchZoomMode = false;
          pinchDecided = true;
        }

      }
    }
    prevX1 = x1;
    prevY1 = y1;
    prevX2 = x2;
    prevY2 = y2;

    if (pinchDecided) {
      // Apply either rotation or pinch zoom in no other case both at same time
      if (!pinchZoomMode) {
        // rotation has been decided compute rotation angle
        angle = angleDelta(x1, y1, x2, y2);
      }
      // Scale is passed in both modes; the last argument tells MapView whether rotation applies.
      float scale = scaleFactor(x1, y1, x2, y2);

      mapView.onPinchMove(x1, y1, x2, y2, scale, angle, !pinchZoomMode);
    } else {
      // Pinch is not decided yet record angle and distance
      currentAngle = Math.atan2((prevY2 - prevY1), (prevX2 - prevX1));
      currentAngle = Math.toDegrees(currentAngle);
      // Until decided, the baseline follows the fingers so the first decided move measures from
      // the previous event, not from pinch start.
      lastAngle = currentAngle;

      lastPinchDistance = (float) Math.sqrt(((prevY2 - prevY1)
          * (prevY2 - prevY1) + (prevX2 - prevX1) * (prevX2 - prevX1)));
    }
    return true;
  }

  @Override
  public boolean onPinchPointersUp(MotionEvent event) {
    float x1 = event.getX(0);
    float y1 = event.getY(0);
    float x2 = event.getX(1);
    float y2 = event.getY(1);
    // Relative to the distance at the last move.
    float scaleFactor = scaleFactor(x1, y1, x2, y2);
    mapView.onPinchEnd(x1, y1, x2, y2, scaleFactor);

    // NaN makes the next scaleFactor call return 1.
    lastPinchDistance = Float.NaN;
    lastAngle = Float.NaN;
    if (calloutWasShowing) {
      mapView.getCallout().show();
      calloutWasShowing = false;
    }
    return true;
  }

  /**
   * Same classification as onPinchPointersMove, but it returns the result and leaves pinchZoomMode
   * and the prev positions unchanged.
   */
  private boolean isPinchGesture(float x1, float y1, float x2, float y2) {
    // In case you want to know whether its a pure rotation or pinch zoom in
    // move event
    int moved1 = (int) Math.sqrt(((x1 - prevX1) * (x1 - prevX1) + (y1 - prevY1)
        * (y1 - prevY1)));
    int moved2 = (int) Math.sqrt(((x2 - prevX2) * (x2 - prevX2) + (y2 - prevY2)
        * (y2 - prevY2)));

    if (moved1 < SENSITIVITY_TOLERANCE_INPIXEL
        && moved2 < SENSITIVITY_TOLERANCE_INPIXEL) {
      return false;
    }

    double currentAngle1 = Math.atan2((y1 - prevY1), (x1 - prevX1));
    currentAngle1 = Math.toDegrees(currentAngle1);
    if (currentAngle1 < 0)
      currentAngle1 = 180 + currentAngle1;

    double currentAngle2 = Math.atan2((y2 - prevY2), (x2 - prevX2));
    currentAngle2 = Math.toDegrees(currentAngle2);
    if (currentAngle2 < 0)
      currentAngle2 = 180 + currentAngle2;

    if (currentAngle < 0)
      currentAngle = 180 + currentAngle;

    if (moved1 == 0
        && (Math.abs(currentAngle2 - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {

      pinchDecided = true;
      return true;
    } else if (moved2 == 0
        && (Math.abs(currentAngle1 - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {

      pinchDecided = true;
      return true;
    } else if ((Math.abs(currentAngle2 - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)
        && (Math.abs(currentAngle1 - currentAngle) < PINCH_ZOOM_TOLERANECE_INDEGREE)) {

      pinchDecided = true;
      return true;
    } else {
      pinchDecided = true;
      return false;
    }
  }

  private static double lineAngleDiff(double a, double b) {
    double d = Math.abs(a - b) % 180;
    return Math.min(d, 180 - d);
  }

  private double angleDelta(float x1, float y1, float x2, float y2) {
    double currentAngle = Math.atan2((y2 - y1), (x2 - x1));
    currentAngle = Math.toDegrees(currentAngle);
    double angle = 0.0;
    if (!Double.isNaN(lastAngle)) {
      // From 45 degrees to 40 this gives 5.
      angle = (lastAngle - currentAngle);
    }
    lastAngle = currentAngle;
    return angle;
  }

  /**
   * Ratio to the previous distance: 200 px to 220 px gives 1.1. A previous distance of 0 gives an
   * infinite or NaN ratio.
   */
  private float scaleFactor(float x1, float y1, float x2, float y2) {
    float ax = Math.abs(x2 - x1);
    float ay = Math.abs(y2 - y1);
    float c2 = ax * ax + ay * ay;
    float pinchDistance = (float) Math.sqrt(c2);
    float scaleFactor = 1.0f;
    if (!Float.isNaN(lastPinchDistance)) {
      scaleFactor = pinchDistance / lastPinchDistance;
    }
    // also keep track of the distance between fingers
    lastPinchDistance = pinchDistance;
    return scaleFactor;
  }

  @Override
  public boolean onDoubleTap(MotionEvent point) {
    mapView.zoomInAt(point.getX(), point.getY());
    return true;
  }

  @Override
  public void onMultiPointersSingleTap(MotionEvent event) {
    // A quick two-finger tap zooms out.
    mapView.zoomout();
  }

  @Override
  public void onLongPress(MotionEvent point) {
    // Both tap listeners are optional.
    if (mapView.longPressListener != null) {
      mapView.longPressListener.onLongPress(point.getX(), point.getY());
    }
  }

  @Override
  public boolean onSingleTap(MotionEvent point) {
    if (mapView.singleTapListener != null) {
      mapView.singleTapListener.onSingleTap(point.getX(), point.getY());
    }
    return true;
  }

}
