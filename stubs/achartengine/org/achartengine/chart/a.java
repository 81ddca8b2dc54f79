// Stand-in for the charting library's abstract chart (the charting library PopupView calls under its
// shortened names cannot be had from a registry).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.ValueObject;

import java.text.DecimalFormat;

/**
 * A chart that draws itself on a Canvas and tells which value lies under a point of its last
 * drawing.
 */
public abstract class a {

	/** Draws the chart in the rectangle (x, y, width, height). */
	public abstract void a(Canvas canvas, int x, int y, int width, int height, Paint paint);

	/** The value drawn under (x, y), in the coordinates of the last drawing, or null. */
	public abstract ValueObject a(float x, float y);

	/** Formats a value for a label: no decimals for whole numbers, else one. */
	static String label(double value) {
		return new DecimalFormat(value == Math.rint(value) ? "0" : "0.0").format(value);
	}

	/** The x at which text with this alignment is drawn to sit within [start, end]. */
	static float anchor(Paint.Align align, float start, float end) {
		return align == Paint.Align.RIGHT ? end : align == Paint.Align.LEFT ? start : (start + end) / 2;
	}
}
