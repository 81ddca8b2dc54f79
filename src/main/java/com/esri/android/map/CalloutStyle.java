package com.esri.android.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * Defines the style and look of the callout view. For example corner curve and
 * text color.
 */
public class CalloutStyle {
  /**
   * Default initial maximum width of a callout.
   */
  private static final int DEFAULT_MAX_WIDTH = 300;
  /**
   * Default initial maximum height of a callout.
   */
  private static final int DEFAULT_MAX_HEIGHT = 150;

  // Color of title text
  private int _titleText = Color.BLACK;

  /**
   * <code>titleTextSize</code> property information.
   * 
   * @see CalloutStyle#getTitleTextSize
   * @see CalloutStyle#setTitleTextSize
   * 
   */
  private int _titleTextSize = 10;

  /**
   * <code>titleTextStyle</code> property information.
   * 
   * @see CalloutStyle#getTitleTextStyle
   * @see CalloutStyle#setTitleTextStyle
   * 
   */
  private int _titleTextStyle = Typeface.NORMAL;
  /**
   * <code>titleTextTypeFace</code> property information.
   * 
   * @see CalloutStyle#getTitleTextTypeFace
   * @see CalloutStyle#setTitleTextTypeFace
   * 
   */
  private Typeface _titleTextTypeface = Typeface.DEFAULT;

  /**
   * <code>backgroundColor</code> property information.
   * 
   * @see CalloutStyle#getBackgroundColor()
   * @see CalloutStyle#setBackgroundColor(int)
   * 
   */
  private int _backgroundColor = Color.WHITE;
  /**
   * <code>backgroundAlpha</code> property information.
   * 
   * @see CalloutStyle#getBackgroundAlpha
   * @see CalloutStyle#setBackgroundAlpha
   */
  private int _backgroundAlpha = 255;
  /**
   * <code>frameColor</code> property information.
   * 
   * @see CalloutStyle#getFrameColor()
   * @see CalloutStyle#setFrameColor(int)
   * 
   */
  private int _frameColor = Color.BLACK;

  /**
   * Value of the anchor position.
   */
  private int _anchor = Callout.ANCHOR_POSITION_LOWER_MIDDLE;

  /**
   * Indicates whether or not the content has a top anchor.
   */
  private boolean _hasTopAnchor = false;

  /**
   * The max width of the callout.
   */
  private int _maxWidth = DEFAULT_MAX_WIDTH;

  /**
   * The max height of the callout.
   */
  private int _maxHeight = DEFAULT_MAX_HEIGHT;

  /**
   * <code>cornerCurve</code> property information.
   * 
   * @see CalloutStyle#getCornerCurve()
   * @see CalloutStyle#setCornerCurve(int)
   * 
   */
  private int _cornerCurve = 5;

  public CalloutStyle() {
  }

  /**
   * Attributes are read with a null namespace. Unset ones use the same defaults as the fields,
   * except cornerCurve, which defaults to 10 here rather than 5.
   */
  public CalloutStyle(Context context, AttributeSet attributes) {
    this._maxWidth = attributes.getAttributeIntValue(null, "maxWidth", DEFAULT_MAX_WIDTH);
    this._maxHeight = attributes.getAttributeIntValue(null, "maxHeight", DEFAULT_MAX_HEIGHT);
    this._backgroundColor = resolveColor(context, attributes, "backgroundColor", Color.WHITE);
    // Alpha is not range-checked.
    this._backgroundAlpha = attributes.getAttributeIntValue(null, "backgroundAlpha", 255);
    this._frameColor = resolveColor(context, attributes, "frameColor", Color.BLACK);
    this._titleText = resolveColor(context, attributes, "titleTextColor", Color.BLACK);
    this._titleTextSize = attributes.getAttributeIntValue(null, "titleTextSize", 10);
    this._titleTextStyle = attributes.getAttributeIntValue(null, "titleTextStyle",
        Typeface.NORMAL);
    // A missing titleTextTypeface gives a null family name, which Typeface.create maps to the
    // default family. titleTextStyle is stored separately and not applied to this typeface.
    this._titleTextTypeface = Typeface.create(attributes.getAttributeValue(null, "titleTextTypeface"), Typeface.NORMAL);
    this._cornerCurve = attributes.getAttributeIntValue(null, "cornerCurve", 10);
    // The curve is capped at 40 only when read from attributes. For example, 60 becomes 40, while
    // setCornerCurve stores any value.
    this._cornerCurve = this._cornerCurve > 40 ? 40 : this._cornerCurve;
    // Goes through setAnchor, so an attribute value of 8 sets the top-anchor flag and keeps the
    // stored anchor at 5.
    setAnchor(attributes.getAttributeIntValue(null, "anchor", Callout.ANCHOR_POSITION_LOWER_MIDDLE));

  }

  private static int resolveColor(Context context, AttributeSet attributes, String attrName,
      int defaultValue) {
    // A resource reference takes precedence and is resolved through the resources. The -1 default
    // marks "no resource", and then the attribute is read as a literal integer color.
    int res = attributes.getAttributeResourceValue(null, attrName, -1);
    return res >= 0 ? context.getResources().getColor(res) : attributes.getAttributeIntValue(null,
        attrName, defaultValue);
  }

  /**
   * Returns the curvature of corners. </br> When rendering callout, a frame is
   * created of which the corners are curved by the specified value. If 0, you
   * get a rectangular box.
   * 
   * @return The corner curvature.
   */
  public int getCornerCurve() {
    return this._cornerCurve;
  }

  /**
   * Sets the curvature of corners. </br> When rendering callout, a frame is
   * created of which the corners are curved by the specified value. If 0, you
   * get a rectangular box.
   * 
   * @param value
   *          The corner curvature.
   */
  public void setCornerCurve(int value) {
    _cornerCurve = value;
  }

  // Get and set title text style.

  public int getTitleTextColor() {
    return _titleText;
  }

  public void setTitleTextColor(int color) {
    this._titleText = color;
  }

  public int getTitleTextSize() {
    return _titleTextSize;
  }

  public void setTitleTextSize(int size) {
    this._titleTextSize = size;
  }

  public int getTitleTextStyle() {
    return _titleTextStyle;
  }

  public void setTitleTextStyle(int style) {
    this._titleTextStyle = style;
  }

  public Typeface getTitleTextTypeFace() {
    return _titleTextTypeface;
  }

  public void setTitleTextTypeFace(Typeface typeface) {
    this._titleTextTypeface = typeface;
  }

  /**
   * Gets the background color of the callout.
   * 
   * @return The background color of the callout.
   * @see #setBackgroundColor(int)
   */
  public int getBackgroundColor() {
    return this._backgroundColor;
  }

  /**
   * Sets the background color of the callout.
   * 
   * @param value
   *          The background color of the callout.
   * @see #getBackgroundColor()
   */
  public void setBackgroundColor(int value) {
    _backgroundColor = value;
  }

  /**
   * Gets the background alpha of the callout.
   * 
   * @return The background alpha of the callout.
   * @see #setBackgroundAlpha(int)
   */
  public int getBackgroundAlpha() {
    return _backgroundAlpha;
  }

  /**
   * Sets the background alpha of the callout.
   * 
   * @param alpha
   *          The background alpha of the callout.
   * @see #getBackgroundAlpha()
   */
  public void setBackgroundAlpha(int alpha) {
    _backgroundAlpha = alpha;
  }

  /**
   * Gets the callout frame color.
   * 
   * @return The callout frame color.
   * @see #setFrameColor(int)
   */

  public int getFrameColor() {
    return this._frameColor;
  }

  /**
   * Sets the callout frame color.
   * 
   * @param value
   *          The callout frame color.
   * @see #getFrameColor()
   */

  public void setFrameColor(int value) {
    this._frameColor = value;
  }

  /**
   * Returns the position of the content with respect to location.
   * 
   * @return The anchor value, or 8 when the content has a top anchor.
   * @see #setAnchor(int)
   */
  public int getAnchor() {
    // While the top-anchor flag is set, the stored anchor is hidden but kept.
    return this._hasTopAnchor ? Callout.ANCHOR_POSITION_FLOATING : this._anchor;
  }

  /**
   * Returns the stored anchor value, ignoring the top anchor flag.
   * 
   * @return The stored anchor value.
   */
  final int getRawAnchor() {
    return this._anchor;
  }

  /**
   * Sets the position of the content with respect to location. The value 8
   * marks a top anchor and keeps the stored anchor value.
   * 
   * @param value
   *          The anchor value.
   * @see #getAnchor()
   */
  public void setAnchor(int value) {
    // Repeating the current value with the flag clear does nothing. Example: anchor 5, then
    // setAnchor(8) gives getAnchor 8 and getRawAnchor 5. A following setAnchor(5) passes the test
    // only because the flag is set; it clears the flag, so getAnchor is 5 again.
    if (this._anchor != value || (value != Callout.ANCHOR_POSITION_FLOATING && _hasTopAnchor)) {
      if (value == Callout.ANCHOR_POSITION_FLOATING) {
        this._hasTopAnchor = true;
      } else {
        this._hasTopAnchor = false;
        this._anchor = value;
      }
    }
  }

  /**
   * Sets the stored anchor value directly.
   * 
   * @param value
   *          The anchor value.
   */
  final void setRawAnchor(int value) {
    // Leaves the top-anchor flag untouched, so getAnchor can still return 8.
    this._anchor = value;
  }

  /**
   * Gets the callout max width.
   * 
   * @return The callout max width.
   * @see #setMaxWidth(int)
   */
  public int getMaxWidth() {
    return _maxWidth;
  }

  /**
   * Sets the callout max width.
   * 
   * @param value
   *          The callout max width.
   * @see #getMaxWidth()
   */
  public void setMaxWidth(int value) {
    _maxWidth = value;
  }

  /**
   * Gets the callout max height.
   * 
   * @return The callout max height.
   * @see #setMaxHeight(int)
   */
  public int getMaxHeight() {
    return _maxHeight;
  }

  /**
   * Sets the callout max height.
   * 
   * @param value
   *          The callout max height.
   * @see #getMaxHeight()
   */
  public void setMaxHeight(int value) {
    _maxHeight = value;
  }

}
