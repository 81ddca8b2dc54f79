/*
 * Shows a balloon view over a MapView that points at a geographic location and holds a
 * caller-supplied View plus an optional one-line title. Callout is a thin facade, and every call
 * goes to its CalloutInner, a FrameLayout that stores the map coordinate and converts it to a
 * screen point through the map view. On each measure pass it rebuilds the balloon outline around
 * the measured content, with a tail at the style's current anchor. Layout then moves the view so
 * the tail tip lands on the screen point, less any offset. Content arrives through a Handler
 * message, and refresh() reruns the title update, layout and redraw after any change.
 */
package com.esri.android.map;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.core.geometry.Point;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A balloon style view for displaying supplementary data to a selected point on
 * the map
 */
public class Callout {

  /**
   * Anchor values 0 to 7 run clockwise from the upper-left corner and double as indices into the
   * eight outline points in buildFrame, so the corner or edge at that index is replaced by the
   * tail.
   */
  public static final int ANCHOR_POSITION_UPPER_LEFT_CORNER = 0;
  public static final int ANCHOR_POSITION_UPPER_MIDDLE = 1;
  public static final int ANCHOR_POSITION_UPPER_RIGHT_CORNER = 2;
  public static final int ANCHOR_POSITION_RIGHT_MIDDLE = 3;
  public static final int ANCHOR_POSITION_LOWER_RIGHT_CORNER = 4;
  public static final int ANCHOR_POSITION_LOWER_MIDDLE = 5;
  public static final int ANCHOR_POSITION_LOWER_LEFT_CORNER = 6;
  public static final int ANCHOR_POSITION_LEFT_MIDDLE = 7;

  /**
   * Only compared against style.getAnchor() in keepOnScreen, where it turns on automatic anchor
   * shifting.
   */
  public static final int ANCHOR_POSITION_FLOATING = 8;

  /**
   * The real callout view. buildFrame sets frameBounds, anchorOffset and the ContentFrame offsets
   * and insets during measure; onLayout positions by anchorOffset; keepOnScreen tests frameBounds
   * against the map size.
   */
  protected class CalloutInner extends FrameLayout {

    /**
     * Closed outline path in the content frame's own pixels, created on the first buildFrame and
     * reset on later ones.
     */
    public Path frame;
    /**
     * Screen position of coordinates, recomputed only by setCoordinates or pan; while null the
     * callout is neither positioned nor drawn.
     */
    Point screenPoint;
    /**
     * Geographic anchor, held as a private copy so later changes to the caller's Point do not move
     * the callout.
     */
    Point coordinates;
    private static final int DIRECTION_DOWN = 0;
    private static final int DIRECTION_UP = 1;
    private static final int DIRECTION_LEFT = 2;
    private static final int DIRECTION_RIGHT = 3;
    private static final int DEFAULT_INSET = 0;
    /**
     * Duration in milliseconds of the show and hide scale animations.
     */
    private static final int ANIMATION_DURATION = 80;
    private ContentFrame contentFrame;

    /**
     * Distance from the outline's origin to the tail tip, set by buildFrame; onLayout subtracts it
     * so that tip sits on screenPoint.
     */
    PointF anchorOffset = new PointF(0.0f, 0.0f);
    /**
     * Outline stroke in pixels; also pads frameBounds, the tail tip offsets and the content
     * translation.
     */
    int strokeWidth = 1;
    /**
     * Outline bounds including the stroke, filled by buildFrame and used for the drawable size,
     * the measured size, the on-screen test and the invalidate area.
     */
    RectF frameBounds = new RectF();
    /**
     * Null removes the title row on the next refresh; any other value shows it.
     */
    String title = null;
    // subtracted from the anchor position when laying out, in screen pixels
    private Point offset = new Point(0.0d, 0.0d);
    /**
     * Last View given to setContent; while non-null, buildFrame sizes the outline from
     * titleTable's measurement instead of the defaults.
     */
    View content = null;
    private TextView statusView;
    /**
     * Anchor and sizes are read from this object on every measure, so changing it directly takes
     * effect at the next layout pass.
     */
    CalloutStyle style = new CalloutStyle();
    /**
     * Holds the title row at index 0 and the content view below it; its measured size drives the
     * balloon size.
     */
    private TableLayout titleTable;
    private LinearLayout titleContainer;
    private TableRow titleRow;
    TextView titleView;
    MapView mapView;
    /**
     * Used as the content size when there is no content or titleTable measured zero.
     */
    private static final int DEFAULT_WIDTH = 20;
    private static final int DEFAULT_HEIGHT = 20;
    // this handler receives the calls from the UI thread, and gets the
    // View object out of the message, and adds that object to our layout. finally,
    // it
    // invalidates its owns self so that it gets re-drawn on the screen.
    final Handler handler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
        // checking for content to show in message queue
        switch (msg.what) {
          // Only message code 0 is handled; its obj is the View posted by setContent, placed on
          // the thread that created the callout, and other codes are ignored.
          case 0:
            placeContent((View) msg.obj);
            break;
        }
      };
    };

    /**
     * Builds the tree CalloutInner > ContentFrame > contentHolder > titleTable; a minimum size of
     * two corner radii leaves room for the rounded corners when nothing is shown.
     */
    CalloutInner(final MapView view) {
      super(view.getContext());
      mapView = view;
      this.setWillNotDraw(false);
      contentFrame = new ContentFrame(view.getContext());
      contentFrame.setMinimumHeight(2 * style.getCornerCurve());
      contentFrame.setMinimumWidth(2 * style.getCornerCurve());
      addView(contentFrame);
      // the title row, when there is a title, sits above the content in this table
      titleTable = new TableLayout(view.getContext());
      contentFrame.contentHolder.addView(titleTable, new LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT));

      // hide by default
      this.setVisibility(GONE);

    }	

    /**
     * Rebuilds the outline from the style's corner radius, the content size and the current raw
     * anchor. As side effects it sets anchorOffset, the content frame's offsets and insets,
     * frameBounds and the frame background. It runs from onMeasure, after titleTable has been
     * measured.
     */
    private void buildFrame() {
      if (frame == null) {
        frame = new Path();
      } else {
        frame.reset();
      }


      // eight points, two per side, joined by straight lines and corner arcs
      PointF[] points = new PointF[8];
      // Starts with one corner radius per side on each axis; the content size is added below.
      int x = 2 * style.getCornerCurve();
      int y = 2 * style.getCornerCurve();

      if (content != null) {

        // Example: corner 10 and titleTable measured at 100 by 40 give x = 120 and y = 60; a zero
        // measurement falls back to 20.
        x += titleTable.getMeasuredWidth() == 0 ? DEFAULT_WIDTH : titleTable.getMeasuredWidth();
        // When the sum exceeds the style maximum, the width becomes that maximum plus two corner
        // radii, e.g. max 100 and corner 10 give 120.
        if (x > style.getMaxWidth() ) x = style.getMaxWidth() + 2 * style.getCornerCurve();
        y += titleTable.getMeasuredHeight() == 0 ? DEFAULT_HEIGHT : titleTable.getMeasuredHeight();
        if (y > style.getMaxHeight() ) y = style.getMaxHeight() + 2 * style.getCornerCurve();
      } else {
        x += DEFAULT_WIDTH;
        y += DEFAULT_HEIGHT;
      }
      // cw from upper-left corner
      points[0] = new PointF(0f, style.getCornerCurve());
      // Each side has two points one corner radius in from its ends. Even indices start a corner
      // arc and odd indices start a straight edge; point 7 joins back to point 0 through close().
      points[1] = new PointF(style.getCornerCurve(), 0f);
      points[2] = new PointF(x - style.getCornerCurve(), 0f);
      points[3] = new PointF(x, style.getCornerCurve());
      points[4] = new PointF(x, y - style.getCornerCurve());
      points[5] = new PointF(x - style.getCornerCurve(), y);
      points[6] = new PointF(style.getCornerCurve(), y);
      points[7] = new PointF(0f, y - style.getCornerCurve());
      frame.moveTo(points[0].x, points[0].y);
      for (int i = 0; i < points.length; i++) {
        // draw the anchor tail
        if (i == style.getRawAnchor()) {
          // Box centre used by the middle tails; with x = 120 and y = 60 it is (60, 30).
          float centerY = y / 2.0f;
          float centerX = x / 2.0f;
          switch (style.getRawAnchor()) {
            case ANCHOR_POSITION_UPPER_LEFT_CORNER:
              // Corner tails are a single spike 10 pixels out diagonally, and middle tails are a
              // triangle 20 pixels deep and 20 wide. Each branch ends on the next outline point so
              // the loop can continue from there.
              frame.lineTo(-10, -10);
              frame.lineTo(points[1].x, points[1].y);
              anchorOffset = new PointF(0, 0);
              // offsetX and offsetY push the drawn content right or down past a tail on the left
              // or top, while the insets shrink the content area on the right or bottom.
              contentFrame.offsetY = 10;
              contentFrame.offsetX = 10;
              contentFrame.bottomInset = 10;
              contentFrame.rightInset = 10;
              break;
            case ANCHOR_POSITION_RIGHT_MIDDLE:
              frame.lineTo(x, centerY - 10);
              frame.lineTo(x + 20, centerY);
              frame.lineTo(x, centerY + 10);
              frame.lineTo(points[4].x, points[4].y);
              // Example: x = 120, y = 60 and stroke 1 give an anchor offset of (142, 31) for a tip
              // drawn at (140, 30).
              anchorOffset = new PointF(x + 20 + 2 * strokeWidth, centerY + strokeWidth);
              contentFrame.offsetY = 0;
              contentFrame.offsetX = 0;
              contentFrame.bottomInset = 0;
              contentFrame.rightInset = 20;
              break;
            case ANCHOR_POSITION_LEFT_MIDDLE:
              frame.lineTo(0, centerY + 10);
              frame.lineTo(-20, centerY);
              frame.lineTo(0, centerY - 10);
              frame.lineTo(points[0].x, points[0].y);
              anchorOffset = new PointF(0, centerY + strokeWidth);
              contentFrame.offsetY = 0;
              contentFrame.offsetX = 20;
              contentFrame.bottomInset = 0;
              contentFrame.rightInset = 20;
              break;
            case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
              frame.lineTo(x + 10, -10);
              frame.lineTo(points[3].x, points[3].y);
              anchorOffset = new PointF((x + 10) + 2 * strokeWidth, 0);
              contentFrame.offsetX = 0;
              contentFrame.offsetY = 10;
              contentFrame.bottomInset = 10;
              contentFrame.rightInset = 10;
              break;
            case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
              frame.lineTo(x + 10, y + 10);
              frame.lineTo(points[5].x, points[5].y);
              anchorOffset = new PointF(x + 10 + 2 * strokeWidth, y + 10 + 2 * strokeWidth);
              contentFrame.offsetY = 0;
              contentFrame.offsetX = 0;
              contentFrame.bottomInset = 10;
              contentFrame.rightInset = 10;
              break;
            case ANCHOR_POSITION_LOWER_LEFT_CORNER:
              frame.lineTo(-10, y + 10);
              frame.lineTo(points[7].x, points[7].y);
              anchorOffset = new PointF(0, y + 10 + 2 * strokeWidth);
              contentFrame.offsetY = 0;
              contentFrame.offsetX = 10;
              contentFrame.bottomInset = 10;
              contentFrame.rightInset = 10;
              break;
            case ANCHOR_POSITION_UPPER_MIDDLE:
              frame.lineTo(centerX - 10, 0);
              frame.lineTo(centerX, -20);
              frame.lineTo(centerX + 10, 0);
              frame.lineTo(points[2].x, points[2].y);
              anchorOffset = new PointF(centerX + strokeWidth, 0);
              contentFrame.offsetY = 20;
              contentFrame.offsetX = 0;
              contentFrame.bottomInset = 20;
              contentFrame.rightInset = 0;
              break;
            case ANCHOR_POSITION_LOWER_MIDDLE:
              frame.lineTo(centerX + 10, y);
              frame.lineTo(centerX, y + 20);
              frame.lineTo(centerX - 10, y);
              frame.lineTo(points[6].x, points[6].y);
              // Example: x = 120, y = 60 and stroke 1 give (61, 82) for a tip drawn at (60, 80).
              anchorOffset = new PointF(centerX + strokeWidth, y + 20 + 2 * strokeWidth);
              contentFrame.offsetY = 0;
              contentFrame.offsetX = 0;
              contentFrame.bottomInset = 20;
              contentFrame.rightInset = 0;
              break;
          }
        } // draw line or arc
        else if (i < points.length - 1) {
          // odd number draw straight line
          if (i % 2 != 0) {
            // Odd index draws a straight edge to the next point, e.g. i = 1 draws the top edge
            // from (c, 0) to (x - c, 0).
            frame.lineTo(points[(i + 1)].x, points[(i + 1)].y);
          } // even number draw arc
          else {

            // Even index draws a quarter circle whose oval is the box between this point and the
            // next, doubled away from the corner. For i = 0 with corner 10 the oval is (0, 0, 20,
            // 20), and the 90-degree sweep from -180 runs from (0, 10) to (10, 0).
            int startAngle = 0;
            float top = Math.min(points[i].y, points[(i + 1)].y);
            float bottom = Math.max(points[i].y, points[(i + 1)].y);
            float left = Math.min(points[i].x, points[(i + 1)].x);
            float right = Math.max(points[i].x, points[(i + 1)].x);

            switch (i) {
              case (0):
                startAngle = -180;
                right += right - left;
                bottom += bottom - top;
                break;
              case (2):
                startAngle = -90;
                left -= right - left;
                bottom += bottom - top;
                break;
              case (4):
                startAngle = 0;
                left -= right - left;
                top -= bottom - top;
                break;
              case (6):
                startAngle = 90;
                right += right - left;
                top -= bottom - top;
                break;

            }
            frame.arcTo(new RectF(left, top, right, bottom),
                        startAngle,
                        90);
          }
        }
      }
      // Closing adds the left edge from point 7 back to point 0, unless the left-middle tail
      // already ended there.
      frame.close();
      // Bounds come from the path as drawn, so they include the tail, which can reach 20 pixels
      // left of or above the origin.
      frame.computeBounds(frameBounds, true);
      // account for stroke
      frameBounds.inset(-strokeWidth, -strokeWidth);
      // PathShape scales the path to the drawable's bounds, so its standard size is the
      // stroke-padded outline size.
      PathShape shape = new PathShape(frame, frameBounds.width(), frameBounds.height());
      final FrameDrawable backgroundDrawable = new FrameDrawable(shape);
      backgroundDrawable.getPaint().setColor(style.getBackgroundColor());
      backgroundDrawable.getPaint().setAlpha(style.getBackgroundAlpha());
      backgroundDrawable.getPaint().setStrokeWidth(strokeWidth);
      backgroundDrawable.setStrokeColor(style.getFrameColor());
      // Replaced on every measure, so style colours and alpha are picked up at each layout.
      this.contentFrame.setBackgroundDrawable(backgroundDrawable);
    }


    /**
     * Measures children first so titleTable has a size, then rebuilds the outline and forces the
     * content frame to the outline's size. With an empty outline it falls back to the style
     * maximums.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

      super.onMeasure(widthSpec, heightSpec);
      int corner = style.getCornerCurve();
      // Padding of one corner radius keeps the content inside the curved corners.
      contentFrame.contentHolder.setPadding(corner, corner, corner, corner);
      buildFrame();
      int h = (int) (frameBounds.height() != 0 ? frameBounds.height() : style.getMaxHeight());
      float w = frameBounds.width() != 0 ? frameBounds.width() : style.getMaxWidth();
      contentFrame.setSize((int) w, h);

    }

    /**
     * When the style anchor is floating and a screen point exists, moves the anchor so the balloon
     * stays inside the map view, refreshing on change. Each axis makes at most one shiftAnchor
     * call. Returns whether the anchor changed, and false with no change when the map is not
     * loaded.
     */
    final boolean keepOnScreen() {
      if (!mapView.isLoaded() || !(screenPoint != null && style.getAnchor() == Callout.ANCHOR_POSITION_FLOATING)) return false;

      // frameBounds is only meaningful after buildFrame has run at least once.
      if (frame == null) buildFrame();

      boolean changed = false;
      // Rectangle the balloon occupies relative to the anchor point for the current anchor. For an
      // anchor outside the eight cases it stays empty, so only the point itself is tested.
      Rect tentRect = new Rect();
      switch (style.getRawAnchor()) {
        case ANCHOR_POSITION_UPPER_LEFT_CORNER:
          tentRect = new Rect(0, 0, (int) frameBounds.width(), (int) frameBounds.height());
          break;
        case ANCHOR_POSITION_LOWER_LEFT_CORNER:
          tentRect = new Rect(0, -(int) frameBounds.height(), (int) frameBounds.width(), 0);
          break;
        case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
          tentRect = new Rect(-(int) frameBounds.width(), 0, 0, (int) frameBounds.height());
          break;
        case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
          tentRect = new Rect(-(int) frameBounds.width(), -(int) frameBounds.height(), 0, 0);
          break;
        case ANCHOR_POSITION_LEFT_MIDDLE:
          tentRect = new Rect(0, -(int) frameBounds.height() / 2, (int) frameBounds.width(), (int) (frameBounds.height() / 2f));
          break;
        case ANCHOR_POSITION_UPPER_MIDDLE:
          tentRect = new Rect(-(int) frameBounds.width() / 2, 0, (int) frameBounds.width() / 2, (int) frameBounds.height());
          break;
        case ANCHOR_POSITION_RIGHT_MIDDLE:
          tentRect = new Rect(-(int) frameBounds.width(), -(int) frameBounds.height() / 2, 0, (int) (frameBounds.height() / 2f));
          break;
        case ANCHOR_POSITION_LOWER_MIDDLE:
          tentRect = new Rect(-(int) frameBounds.width() / 2, -(int) frameBounds.height(), (int) frameBounds.width() / 2, 0);
          break;
      }

      // use anchor's default position to determine balloon corner based on specs
      if (screenPoint.getX() + tentRect.right > mapView.width) {
        // Example: map width 480, point x 400 and an upper-left anchor with width 122 give 522 >
        // 480, so the anchor becomes upper middle and the balloon is centred on the point instead.
        changed = shiftAnchor(DIRECTION_RIGHT);
      } else if (screenPoint.getX() + tentRect.left < 0) {
        changed = shiftAnchor(DIRECTION_LEFT);
      }
      if (screenPoint.getY() + tentRect.bottom > mapView.height) {
        // shiftAnchor is written first so it still runs when the horizontal check already set
        // changed.
        changed = shiftAnchor(DIRECTION_DOWN) || changed;
      } else if (screenPoint.getY() + tentRect.top < 0) {
        changed = shiftAnchor(DIRECTION_UP) || changed;
      }

      // The new anchor takes effect at the next measure, which refresh requests through
      // requestLayout.
      if (changed) {
        refresh();
      }
      return changed;
    }

    /**
     * Same rectangle that keepOnScreen computes, relative to the anchor point, for the current raw
     * anchor; empty for any other value.
     */
    private Rect getAnchorRect() {
      Rect tentRect = new Rect();

      switch (style.getRawAnchor()) {
        case ANCHOR_POSITION_UPPER_LEFT_CORNER:
          tentRect = new Rect(0, 0, (int) frameBounds.width(), (int) frameBounds.height());
          break;
        case ANCHOR_POSITION_LOWER_LEFT_CORNER:
          tentRect = new Rect(0, -(int) frameBounds.height(), (int) frameBounds.width(), 0);
          break;
        case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
          tentRect = new Rect(-(int) frameBounds.width(), 0, 0, (int) frameBounds.height());
          break;
        case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
          tentRect = new Rect(-(int) frameBounds.width(), -(int) frameBounds.height(), 0, 0);
          break;
        case ANCHOR_POSITION_LEFT_MIDDLE:
          tentRect = new Rect(0, -(int) frameBounds.height() / 2, (int) frameBounds.width(), (int) (frameBounds.height() / 2f));
          break;
        case ANCHOR_POSITION_UPPER_MIDDLE:
          tentRect = new Rect(-(int) frameBounds.width() / 2, 0, (int) frameBounds.width() / 2, (int) frameBounds.height());
          break;
        case ANCHOR_POSITION_RIGHT_MIDDLE:
          tentRect = new Rect(-(int) frameBounds.width(), -(int) frameBounds.height() / 2, 0, (int) (frameBounds.height() / 2f));
          break;
        case ANCHOR_POSITION_LOWER_MIDDLE:
          tentRect = new Rect(-(int) frameBounds.width() / 2, -(int) frameBounds.height(), (int) frameBounds.width() / 2, 0);
          break;
      }
      return tentRect;
    }

    /**
     * Moves the raw anchor toward the crossed edge (DIRECTION_RIGHT means the right edge), which
     * pushes the balloon back from it. Returns false when the anchor already lies on that edge or
     * is not a listed value.
     */
    private boolean shiftAnchor(int direction) {
      boolean changed = true;
      // moves the anchor away from the screen edge the callout crosses
      switch (direction) {
        case (DIRECTION_DOWN):
          // Example: an upper-middle anchor whose balloon runs past the bottom becomes lower
          // middle, putting the balloon above the point.
          switch (style.getRawAnchor()) {

            case ANCHOR_POSITION_UPPER_LEFT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
              break;
            case ANCHOR_POSITION_UPPER_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
              break;
            case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
              break;
            case ANCHOR_POSITION_LEFT_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_LOWER_LEFT_CORNER);
              break;
            case ANCHOR_POSITION_RIGHT_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_LOWER_RIGHT_CORNER);
              break;
            default:
              changed = false;
              break;
          }
          break;
        case (DIRECTION_LEFT):
          switch (style.getRawAnchor()) {

            case ANCHOR_POSITION_UPPER_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_UPPER_LEFT_CORNER);
              break;
            case ANCHOR_POSITION_UPPER_RIGHT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
              break;
            case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
              break;
            case ANCHOR_POSITION_LOWER_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_LOWER_LEFT_CORNER);
              break;
            case ANCHOR_POSITION_RIGHT_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
              break;
            default:
              changed = false;
              break;
          }
          break;
        case (DIRECTION_RIGHT):
          switch (style.getRawAnchor()) {
            case ANCHOR_POSITION_LOWER_LEFT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_LOWER_MIDDLE);
              break;
            case ANCHOR_POSITION_LOWER_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_LOWER_RIGHT_CORNER);
              break;

            case ANCHOR_POSITION_UPPER_LEFT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
              break;
            case ANCHOR_POSITION_LEFT_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
              break;
            case ANCHOR_POSITION_UPPER_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_UPPER_RIGHT_CORNER);
              break;
            default:
              changed = false;
              break;
          }
          break;
        case (DIRECTION_UP):
          switch (style.getRawAnchor()) {
            case ANCHOR_POSITION_RIGHT_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_UPPER_RIGHT_CORNER);
              break;
            case ANCHOR_POSITION_LOWER_RIGHT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_RIGHT_MIDDLE);
              break;

            case ANCHOR_POSITION_LOWER_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_UPPER_MIDDLE);
              break;
            case ANCHOR_POSITION_LEFT_MIDDLE:
              style.setRawAnchor(ANCHOR_POSITION_UPPER_LEFT_CORNER);
              break;
            case ANCHOR_POSITION_LOWER_LEFT_CORNER:
              style.setRawAnchor(ANCHOR_POSITION_LEFT_MIDDLE);
              break;
            default:
              changed = false;
              break;
          }
          break;
      }
      return changed;
    }

    /**
     * Requires coordinates to have been set, since the field starts null; returns a copy so
     * callers cannot move the callout through it.
     */
    public Point getCoordinates() {
      return coordinates.copy();
    }

    /**
     * The offset is stored as a double Point and truncated to ints here.
     */
    public int[] getOffset() {
      return new int[] {
        (int) offset.getX(), (int) offset.getY()
      };
    }

    /**
     * Takes effect at the next layout; no refresh is requested here.
     */
    public void setOffset(int x, int y) {
      this.offset = new Point(x, y);
    }

    /**
     * Reuses the stored coordinate; with none set, show(Point) returns at once.
     */
    public void show() {
      this.show(this.coordinates);
    }

    public void show(Point pCoordinates) {
      if (pCoordinates == null) {
        return;
      }
      this.setCoordinates(pCoordinates);
      this.setVisibility(View.VISIBLE);
      // keepOnScreen refreshes only when it moved the anchor, so the unchanged case refreshes
      // here.
      if (!keepOnScreen()) this.refresh();
    }

    public void show(Point pCoordinates, View newContent) {
      this.show(pCoordinates, newContent, null);
    }

    /**
     * The title is set before setContent, so the refresh that runs when the posted content is
     * placed also builds the title row. A null view still refreshes.
     */
    public void show(Point pCoordinates, View newContent, String newTitle) {
      if (pCoordinates == null) return;
      this.title = newTitle;
      this.setVisibility(View.VISIBLE);
      setCoordinates(pCoordinates);
      setContent(newContent);
      // Runs before the posted content is placed, so it tests the outline from the latest measure.
      keepOnScreen();
    }

    final void update() {
      refresh();
    }

    /**
     * Starts a 0-to-1 scale about the anchor's screen point, then shows. Does nothing when the map
     * is not loaded or the point cannot be projected.
     */
    public void animatedShow(final Point pCoordinates, View newContent) {
      if (!mapView.isLoaded()) return;
      Point pnt = mapView.toScreenPoint(pCoordinates);
      if (pnt == null || pnt.isEmpty()) return;
      ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, (float) pnt.getX(), (float) pnt.getY());
      scaleAnimation.setDuration(ANIMATION_DURATION);
      this.startAnimation(scaleAnimation);
      show(pCoordinates, newContent);
    }

    /**
     * Only acts while shown; the refresh lets the map redraw the area.
     */
    public void hide() {
      if (this.isShown()) {
        this.setVisibility(View.GONE);
        refresh();
      }
    }

    /**
     * Shrinks toward screenPoint and hides only when the animation ends.
     */
    public void animatedHide() {
      if (!mapView.isLoaded()) return;
      if (this.isShown()) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, (float) screenPoint.getX(), (float) screenPoint.getY());
        scaleAnimation.setDuration(ANIMATION_DURATION);
        this.startAnimation(scaleAnimation);
        // The listener is attached right after starting; hide() runs when onAnimationEnd fires.
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
          public final void onAnimationStart(Animation _animation) {}

          public final void onAnimationRepeat(Animation _animation) {}

          public final void onAnimationEnd(Animation _animation) {
            hide();
          }
        });
      }
    }

    /**
     * Unlike show, does not change visibility or run keepOnScreen.
     */
    final void moveTo(Point pCoordinates) {
      this.setCoordinates(pCoordinates);
      refresh();
    }

    public CalloutStyle getStyle() {
      return style;
    }

    /**
     * -1 selects a default CalloutStyle; any other id is an XML resource scanned for its first
     * calloutViewStyle element.
     */
    public void setStyle(int styleResourceId) {
      if (styleResourceId != -1) {
        XmlResourceParser parser = getContext().getResources().getXml(styleResourceId);
        AttributeSet attr = Xml.asAttributeSet(parser);
        try {
          // The AttributeSet reads from the parser's current position, so the parser is advanced
          // to the calloutViewStyle start tag before the style is built. If no such tag exists it
          // stops at END_DOCUMENT.
          while (parser.getEventType() != XmlResourceParser.END_DOCUMENT
              && !(parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("calloutViewStyle"))) {
            parser.next();
          }
        } catch (XmlPullParserException e) {
          // Parse errors are printed, and the style is still built from wherever the parser
          // stopped.
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
        try {
          // The parser is closed only after the style has read its attributes.
          this.setStyle(new CalloutStyle(this.getContext(), attr));
        } finally {
          parser.close();
        }
      } else {
        setStyle(new CalloutStyle());
      }
    }

    public void setStyle(AttributeSet attrs) {
      setStyle(new CalloutStyle(this.getContext(), attrs));
    }

    /**
     * A null style keeps the current one but still refreshes.
     */
    public void setStyle(CalloutStyle cStyle) {
      if (cStyle != null) this.style = cStyle;
      this.refresh();
    }

    /**
     * The screen point is computed now; if this leaves it null, onLayout and draw retry once the
     * map is loaded.
     */
    public void setCoordinates(Point coordinates) {
      this.coordinates = coordinates.copy();
      this.screenPoint = mapView.toScreenPoint(coordinates);
    }

    /**
     * The view is handed to the handler rather than added here, so it is placed on the handler's
     * thread. content is set at once, so buildFrame already treats content as present.
     */
    public void setContent(View v) {
      content = v;

      Message msg;
      msg = handler.obtainMessage(0);
      msg.obj = v;
      msg.sendToTarget();
    }

    /**
     * A null view leaves the previous content in place but still refreshes.
     */
    final void placeContent(View v) {
      if (v != null) {
        contentFrame.setContentView(v);
      }
      refresh();
    }

    private void addTitleRow() {
      if (this.titleRow == null) {
        this.titleRow = new TableRow(this.getContext());

        // padding under divider line.
        titleRow.setPadding(0, 0, 0, 2);
        titleTable.addView(titleRow, 0);
      }
    }

    private void removeTitleRow() {
      if (this.titleRow != null) {
        titleTable.removeView(this.titleRow);
        titleRow = null;
      }
    }

    /**
     * When hidden, the title is applied at the next refresh, for example from show.
     */
    public void setTitle(String newTitle) {
      this.title = newTitle;
      if (this.isShowing()) {
        this.refresh();
      }
    }

    /**
     * Lazily creates the title row: a vertical container with the text and a one-pixel divider.
     * Text and title fonts are reapplied on every call, so style changes reach the title at each
     * refresh.
     */
    private void updateTitle() {
      if (this.titleRow == null) {
        this.titleRow = new TableRow(this.getContext());

        // padding under divider line.
        titleRow.setPadding(0, 0, 0, 2);
        titleTable.addView(titleRow, 0);
      }
      if (this.titleView == null) {
        this.titleContainer = new LinearLayout(this.getContext());
        titleContainer.setOrientation(LinearLayout.VERTICAL);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                             TableRow.LayoutParams.FILL_PARENT,
                                                             10f);
        this.titleContainer.setLayoutParams(lp);
        titleContainer.setPadding(0, 0, 0, 0);
        // add'l padding for left and right of title
        this.titleView = new TextView(getContext());
        titleView.setPadding(0, 0, 10, 2);
        titleView.setGravity(Gravity.TOP);
        // Text longer than the max width scrolls horizontally on a single line instead of
        // wrapping.
        titleView.setMaxWidth(this.style.getMaxWidth());
        // setting max 1 line for title placement
        titleView.setLines(1);

        titleView.setHorizontallyScrolling(true);
        titleView.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleContainer.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                        LinearLayout.LayoutParams.WRAP_CONTENT));

        // Grey gradient for the divider under the title.
        GradientDrawable fade = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
          0xffcccccc, 0xffcccccc, 0xff888888
        });
        View divider = new View(getContext());
        // creating a divider line between title and content
        divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, 1));
        divider.setBackgroundDrawable(fade);
        titleContainer.addView(divider);
        titleRow.addView(titleContainer, 0);

      }
      titleView.setText(this.title);
      titleView.setTypeface(this.style.getTitleTextTypeFace(), this.style.getTitleTextStyle());
      titleView.setTextSize(this.style.getTitleTextSize());
      titleView.setTextColor(this.style.getTitleTextColor());

    }

    /**
     * References are dropped along with the row because ContentFrame.setContentView empties
     * titleTable; the next updateTitle builds new views.
     */
    private void clearTitle() {
      if (this.titleRow != null) {
        titleTable.removeView(this.titleRow);
        titleRow = null;
      }
      titleContainer = null;
      titleView = null;
    }

    /**
     * Recomputes the screen point from the stored coordinate after the map moves, then relayouts
     * so onLayout can reposition. Skipped until a screen point exists.
     */
    protected void pan() {
      if (mapView.isLoaded() && screenPoint != null) {
        screenPoint = mapView.toScreenPoint(coordinates);
      }
      this.requestLayout();
    }

    public boolean isShowing() {
      return this.isShown();
    }

    /**
     * Syncs the title, asks the map and this view to relayout, and repaints the frameBounds area
     * from the last buildFrame.
     */
    public void refresh() {
      if (title != null) updateTitle(); else clearTitle();
      // view needs a layout
      mapView.requestLayout();
      mapView.postInvalidate();
      this.requestLayout();
      this.postInvalidate((int) frameBounds.left, (int) frameBounds.top, (int) frameBounds.right, (int) frameBounds.bottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

      // Coordinates set before the map could project them get their screen point here.
      if (screenPoint == null && coordinates != null && mapView.isLoaded()) {
        this.setCoordinates(coordinates);
      }
      // not given screen coordinates, defer to parent implementation
      if (screenPoint == null) {
        super.onLayout(changed, left, top, right, bottom);
        return;
      }

      {
        // Example: screen point (300, 200), a lower-middle anchorOffset of (61, 82) and offset (0,
        // 0) give left 239 and top 118.
        left = (int) (screenPoint.getX() - anchorOffset.x - offset.getX());
        top = (int) (screenPoint.getY() - anchorOffset.y - offset.getY());
        offsetLeftAndRight(left);
        offsetTopAndBottom(top);
        // Children are laid out with changed forced to true.
        super.onLayout(true, left, top, left + right, top + bottom);

      }
    }

    @Override
    public void draw(Canvas g) {
      // drawing is postponed until layout is ready
      if (screenPoint == null && coordinates != null && mapView.isLoaded()) {
        setCoordinates(coordinates);
      }
      // Draws nothing when hidden, unpositioned or when the map is not loaded.
      if (!this.isShown() || screenPoint == null || !mapView.isLoaded()) return;
      // Keeps the callout above the map view's other children.
      this.bringToFront();
      super.draw(g);
    }

    /**
     * Fills the outline with the paint colour, then strokes it with the frame colour.
     */
    private final class FrameDrawable extends ShapeDrawable {

      // 0 keeps the fill color for the outline
      int strokeColor = 0;

      public FrameDrawable(Shape s) {
        super(s);
      }

      @Override
      protected final void onDraw(Shape shape, Canvas c, Paint p) {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        shape.draw(c, p);
        // The colour is saved so the next draw fills with the background colour rather than the
        // stroke colour.
        int cachedColor = p.getColor();
        p.setColor(strokeColor == 0 ? p.getColor() : strokeColor);
        p.setStyle(Paint.Style.STROKE);
        shape.draw(c, p);
        p.setColor(cachedColor);
      }

      public final void setStrokeColor(int newColor) {
        this.strokeColor = newColor;
      }
    }

    /**
     * Draws the balloon background and hosts contentHolder, shifted and inset per anchor as set by
     * buildFrame.
     */
    private final class ContentFrame extends FrameLayout {

      FrameLayout contentHolder;
      /**
       * Translation applied when drawing, moving content clear of a tail on the left or top.
       */
      int offsetX = 0, offsetY = 0;
      /**
       * Pixels removed from contentHolder's right and bottom in onLayout.
       */
      int bottomInset=0, rightInset=0;
      public ContentFrame(Context context) {
        super(context);
        contentHolder = new FrameLayout(context);
        this.addView(contentHolder);
      }

      public final void setPaddingAll(int padding) {
        contentHolder.setPadding(padding, padding, padding, padding);
      }

      /**
       * Replaces everything in titleTable, including any title row, with the content; clearTitle
       * runs first so the title references are dropped.
       */
      public final void setContentView(View v) {
        clearTitle();
        titleTable.removeAllViews();
        titleTable.addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      }

      /**
       * Sets the size directly; CalloutInner.onMeasure calls it after its own super.onMeasure, so
       * this overrides what the frame measured.
       */
      public final void setSize(int width, int height) {
        this.setMeasuredDimension(width, height);
      }

      @Override
      protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        
        // Example: bounds (0, 0, 122, 82) with an upper-left tail (insets 10) give contentHolder
        // (0, 0, 112, 72).
        ContentFrame.this.contentHolder.layout( left,
                                                top,
                                                right-this.rightInset,
                                                bottom-this.bottomInset);

      }

      @Override
      public final void draw(Canvas canvas) {
        canvas.save();
        // Background and children are shifted together by the anchor offsets plus the stroke
        // width.
        canvas.translate(offsetX+strokeWidth, offsetY+strokeWidth);
        super.draw(canvas);
        canvas.restore();
        String message;
        Rect rect = new Rect();
        this.getHitRect(rect);

        message = "Content holder hit rect=" + rect.toString();
      }
    }
  }

  /**
   * Created with the callout and hidden until a show call.
   */
  CalloutInner inner;

  /**
   * constructor: Calls CalloutInner constructor.
   * 
   * @param view - The MapView that 'hosts' the callout
   */
  public Callout(MapView view) {
    inner = new CalloutInner(view);
  }

  public Point getCoordinates() {
    return inner.getCoordinates();
  }

  public int getMaxWidth() {
    return this.inner.style.getMaxWidth();
  }

  public int getMaxHeight() {
    return this.inner.style.getMaxHeight();
  }

  public int[] getOffset() {
    return this.inner.getOffset();
  }

  public CalloutStyle getStyle() {
    return this.inner.getStyle();
  }

  public void setOffset(int x, int y) {
    this.inner.setOffset(x, y);
  }

  /**
   * Changes the style in place without a refresh; the new size applies at the next measure.
   */
  public void setMaxWidth(int maxWidth) {
    this.inner.style.setMaxWidth(maxWidth);
  }

  public void setMaxHeight(int maxHeight) {
    this.inner.style.setMaxHeight(maxHeight);
  }
  
  /**
   * Reveals callout on screen, assumes existing coordinates, and existing content are in place.
   */
  public void show() {
	inner.show();
  }
  
  /**
   * Reveals callout on screen, assumes existing content is adequate.
   * @param coord - The geographic coordinate at which to display the callout.
   */
  public void show(Point coord) {
	 inner.show(coord);
  }
  
  /**
   * Reveals the callout on screen with the given content.
   * @param coord - the geographic coordinate at which to display the callout.
   * @param content - the android.view.View that will be added to the callout. 
   */
  public void show(Point coord, View content) {
	 inner.show(coord, content);
  }
	
  /**
   * Reveals the callout on screen with the given content with an animation that expands 
   * the callout from the map point to the display. An animated version of {@link #show(Point, View)}.  
   * @param coord - the geographic coordinate at which to display the callout.
   * @param content - the android.view.View that will be added to the callout. 
   */
  public void animatedShow(Point coord, View content) {
	 inner.animatedShow(coord, content);
  }
  
  /**
   * Hides the callout.
   */
  public void hide() {
	 inner.hide();
  }

  /**
   * Hides the callout with an animation that contracts the callout down to the map point. 
   */
  public void animatedHide() {
	 inner.animatedHide();
  }
  
  /**
   * Moves the callout to the given coordinate and redraws.
   * @param newCoordinate - the geographic coordinate at which to display the callout.
   */
  public void move(Point newCoordinate) {
	  // Relayouts at the new coordinate without running keepOnScreen.
	  inner.moveTo(newCoordinate);
  }

  /**
   * Sets the style of the callout.
   * @param styleResourceId - an integer resource id to the style to use for this callout.
   */
  public void setStyle(int styleResourceId) {
    inner.setStyle(styleResourceId);
  }
  
  /**
   * Sets the attributes of the callout. 
   * @param attrs - the AttributeSet that controls the style of this callout.
   */
  private void setStyle(AttributeSet attrs) {
    inner.setStyle(attrs);
  }

  /**
   * Sets the style of the callout.
   * @param style - the CalloutStyle to use to render the callout.
   */
  public void setStyle(CalloutStyle style) {
    inner.setStyle(style);
  }

  /**
   * Sets the coordinates of the anchor of this callout. Combine with offset to move balloon.
   * 
   * @param coordinates - The geographic coordinate to place this callout.
   */
  public void setCoordinates(Point coordinates) {
    inner.setCoordinates(coordinates);
  }

  /**
   * Sets the content of this callout.
   * @param content - The View that will be added to the content area of the callout.
   */
  public void setContent(View content) {
    inner.setContent(content);
  }

  public boolean isShowing() {
    return inner.isShowing();
  }

  public void refresh() {
    inner.refresh();
  }
}
