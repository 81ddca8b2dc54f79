/*
 * Turns raw MotionEvents into map gestures for an OnGestureListener. onTouchEvent copies each
 * event and routes it by pointer count. Two or more pointers go to handleMultiTouch, which reports
 * pinch start, move and end, or a two-finger tap. A single pointer outside a pinch goes to
 * handleSingleTouch, which reports drag moves and ends, and then to the platform GestureDetector,
 * whose tap and long-press callbacks GestureAdapter forwards. The shared pinching flag blocks
 * drags and long presses from the moment a second finger lands until the last finger lifts or the
 * gesture is cancelled.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MapGestureDetector is responsible for recognizing and handling events such as:
 * 1) dragging, 2) taps and long presses and 3) pinch. It reduces the complexity of handling touch events for map.
 */
public class MapGestureDetector {

  /**
   * Event time of the last single-pointer up or cancel, used with doubleTapTimeout to spot the
   * second tap of a double tap.
   */
  private long lastEventTime = 0;
  /**
   * Down-to-up time of that last touch; only a touch shorter than tapTimeout counts as a first
   * tap.
   */
  private long lastTapDuration = 0;
  private int tapTimeout;
  private int doubleTapTimeout;
  /**
   * Compared against squared pixel distances, so 10000 means a radius of 100 pixels.
   */
  private int moveThreshold;

  private float lastX;
  private float lastY;

  private float pinchX1;
  private float pinchY1;
  private float pinchX2;
  private float pinchY2;
  private float pinchCenterX;
  private float pinchCenterY;

  boolean pinching = false;
  boolean dragging = false;
  boolean touchActive = false;

  private MotionEvent previousEvent;
  private MotionEvent dragFrom;
  private MotionEvent dragTo;

  final GestureAdapter gestureAdapter = new GestureAdapter();
  final GestureDetector gestureDetector;
  final OnGestureListener listener;

  /**
   * Only single tap confirmed, double tap and long press reach the listener; every other callback
   * returns false and adds nothing to the handled result.
   */
  final class GestureAdapter implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return listener.onSingleTap(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return listener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // A second finger clears touchActive and sets pinching, so a long-press timer still running
      // from the first finger does not fire.
      if (!pinching && touchActive)
        listener.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }
  }

  public interface OnGestureListener {
    boolean onPinchPointersDown(MotionEvent event);
    boolean onPinchPointersMove(MotionEvent event);
    boolean onPinchPointersUp(MotionEvent event);
    boolean onDragPointerMove(MotionEvent from, MotionEvent to);
    boolean onDragPointerUp(MotionEvent from, MotionEvent to);
    boolean onSingleTap(MotionEvent event);
    boolean onDoubleTap(MotionEvent event);
    void onLongPress(MotionEvent event);
    void onMultiPointersSingleTap(MotionEvent event);
  }

  public MapGestureDetector(Context context, OnGestureListener listener) {
    // handler is a field initializer, so it already exists here even though it is declared below.
    // new Handler() binds to the calling thread's Looper, so construct this class on a thread that
    // has one.
    gestureDetector = new GestureDetector(context, gestureAdapter, handler);
    this.listener = listener;
    resetTimeouts();
  }

  final Handler handler = new Handler();
  /**
   * Set when two pointers land and cleared by the first move past the threshold, which then
   * reports pinch start; if it is still set at up, the gesture may be a two-finger tap.
   */
  private AtomicBoolean pinchPending = new AtomicBoolean(false);
  private MotionEvent pinchFirstEvent = null;

  private void resetTimeouts() {
    tapTimeout = ViewConfiguration.getTapTimeout();
    doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    moveThreshold = 10000;
  }

  public boolean onTouchEvent(MotionEvent motionEvent) {

    boolean handled = false;
    // A copy, because previousEvent, dragFrom, dragTo and pinchFirstEvent keep events after this
    // call returns, while the platform may recycle the original.
    MotionEvent event = MotionEvent.obtain(motionEvent);
    // multitouch (pinch zoom)
    int action = event.getAction();
    int pointers = event.getPointerCount();
    if (pointers > 1) {
      // Stays set until an up with a single pointer left or any cancel, so a finger left behind
      // after a pinch cannot start a drag.
      pinching = true;
      handled = handleMultiTouch(action, event);
    }
    // single touch (drag pan)
    else if (pointers == 1 && !pinching) {
      handled = handleSingleTouch(action, event);
    }
    // reset
    switch (action) {
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_2_UP:
      case MotionEvent.ACTION_CANCEL:
        // Pointer-up events still count the lifting pointer, so pointers == 1 means the last
        // finger is leaving.
        if (pointers == 1 || action == MotionEvent.ACTION_CANCEL) {
          pinching = false;
        }
    }
    return handled;
  }

  private boolean handleMultiTouch(int action, MotionEvent event) {
    boolean handled = false;
    // Clears the single-touch state so the adapter skips a pending long press.
    touchActive = false;
    float x1 = event.getX(0);
    float y1 = event.getY(0);
    float x2 = event.getX(1);
    float y2 = event.getY(1);
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      // getAction keeps the pointer index bits, so ACTION_POINTER_DOWN matches a down of pointer
      // index 0 and ACTION_POINTER_2_DOWN a down of index 1.
      case MotionEvent.ACTION_POINTER_2_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        if (event.getPointerCount() > 1) {
          pinchX1 = event.getX(0);
          pinchY1 = event.getY(0);
          pinchX2 = event.getX(1);
          pinchY2 = event.getY(1);
          // Midpoint truncated to whole pixels, e.g. fingers at x 10 and 15 give 12; zero doubles
          // as "no active pinch" in the move branch.
          pinchCenterX = (int) ((pinchX1 + pinchX2) / 2);
          pinchCenterY = (int) ((pinchY1 + pinchY2) / 2);
          pinchFirstEvent = event;
          pinchPending.set(true);
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_POINTER_2_UP:
        if (event.getPointerCount() > 1) {
          // Pending still set means no move passed the threshold, so no pinch started and
          // onPinchPointersUp is not sent.
          if (!pinchPending.get()) {
            handled |= listener.onPinchPointersUp(event);
          } else if ((event.getEventTime() - event.getDownTime()) < tapTimeout) {
            // a quick touch where both fingers stayed within the threshold is a tap
            float dx1Sq = pinchX1 - x1;
            dx1Sq = dx1Sq * dx1Sq;
            float dy1Sq = pinchY1 - y1;
            dy1Sq = dy1Sq * dy1Sq;
            float dx2Sq = pinchX2 - x2;
            dx2Sq = dx2Sq * dx2Sq;
            float dy2Sq = pinchY2 - y2;
            dy2Sq = dy2Sq * dy2Sq;
            // Timed from the first finger's down. Each finger must end within 100 pixels of where
            // it landed: moving by 60 and 70 gives 3600 + 4900 = 8500, below 10000, so it counts
            // as a tap.
            if ((dx1Sq + dy1Sq) < moveThreshold && (dx2Sq + dy2Sq) < moveThreshold) {
              listener.onMultiPointersSingleTap(event);
            }
          }
          // Zeroing the center makes later moves break out until a new pointer down, for example
          // when one of three fingers lifts.
          pinchX1 = 0;
          pinchY1 = 0;
          pinchX2 = 0;
          pinchY2 = 0;
          pinchCenterX = 0;
          pinchCenterY = 0;
        }
        pinchPending.set(false);
        pinchFirstEvent = null;
        break;
      case MotionEvent.ACTION_MOVE: {
        float dx1Sq = pinchX1 - x1;
        dx1Sq = dx1Sq * dx1Sq;

        float dy1Sq = pinchY1 - y1;
        dy1Sq = dy1Sq * dy1Sq;

        float dx2Sq = pinchX2 - x2;
        dx2Sq = dx2Sq * dx2Sq;

        float dy2Sq = pinchY2 - y2;
        dy2Sq = dy2Sq * dy2Sq;
        // ignore pinches within the move threshold
        if (pinchCenterX <= 0 || pinchCenterY <= 0 || event.getPointerCount() <= 1
            || !((event.getEventTime() - event.getDownTime() > 100) || ((dx1Sq + dy1Sq) > moveThreshold) || ((dx2Sq + dy2Sq) > moveThreshold))) {
          // Moves are skipped until 100 ms have passed since the first down or a finger has moved
          // beyond 100 pixels, so a quick two-finger tap does not start a pinch.
          break;
        }

        // getAndSet sends pinch start only once, with the saved down event, and this same move is
        // then reported right after it.
        if (pinchPending.getAndSet(false)) {
          listener.onPinchPointersDown(pinchFirstEvent);
        }
        if (!pinchPending.get()) {
          handled |= listener.onPinchPointersMove(event);
        }

        break;
      }
    }
    return handled;
  }

  private boolean handleSingleTouch(int action, MotionEvent event) {
    boolean handled = false;
    float x = event.getX();
    float y = event.getY();
    // Measured from where the previous touch ended, not from this touch's down, so it only serves
    // the double-tap test at up.
    float moveX = lastX - x;
    float moveY = lastY - y;
    float moveR = (moveX * moveX) + (moveY * moveY);
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        touchActive = true;
        handled = true;
        dragging = false;
        previousEvent = event;
        dragFrom = event;
        dragTo = event;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        long currentTime = event.getEventTime();


        // Second tap of a double tap: the first touch was short, this up follows it within
        // doubleTapTimeout and lies within 100 pixels of it. No drag end is reported, which leaves
        // the event to the GestureDetector's double-tap callback.
        if (lastTapDuration < tapTimeout &&
            (currentTime - lastEventTime) < doubleTapTimeout &&
            moveR < moveThreshold) {

          dragging = false;
        }
        // only finish a drag after they've actually dragged for a while, otherwise
        // we interpret this as a tap
        else if (dragging &&
            (currentTime - event.getDownTime()) > 50) {
          handled |= listener.onDragPointerUp(dragFrom, dragTo);
          dragging = false;
          dragFrom = null;
          dragTo = null;
          previousEvent = null;
        }
        lastEventTime = currentTime;
        lastTapDuration = currentTime - event.getDownTime();
        lastX = x;
        lastY = y;
        break;
      case MotionEvent.ACTION_MOVE:
        dragging = true;
        // Starting from the previous event makes each call report only the movement since the last
        // one, so the map pans in steps.
        dragFrom = previousEvent == null ? event : previousEvent;
        dragTo = event;

        handled |= listener.onDragPointerMove(dragFrom, dragTo);
        previousEvent = event;
        break;
    }
    // Only single-pointer events outside a pinch reach the GestureDetector; it still sees the
    // down, so it can recognize taps and long presses.
    return handled | gestureDetector.onTouchEvent(event);
}
}
