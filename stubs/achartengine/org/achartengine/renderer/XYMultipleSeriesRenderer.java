// Stand-in for the charting library's XY multiple series renderer (the charting library PopupView
// calls under its shortened names cannot be had from a registry).
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How an XY (line or bar) chart is painted: axis ranges, text labels on X, colours, grid, the
 * orientation and the bar spacing.
 */
public class XYMultipleSeriesRenderer extends a {

	/** HORIZONTAL keeps X along the bottom; VERTICAL turns the chart so X runs down the side. */
	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	private Orientation orientation = Orientation.HORIZONTAL;
	private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
	private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
	private int xLabels = 5;
	private float pointSize = 3;
	private int backgroundColor = Color.TRANSPARENT;
	private int axesColor = Color.LTGRAY;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER;
	private Paint.Align yLabelsAlign = Paint.Align.CENTER;
	private boolean showGrid;
	private boolean showYLabels;
	private boolean showValues;
	private double barSpacing = 0;

	/** Shows grid lines. */
	public void D() {
		showGrid = true;
	}

	/** Shows the value labels of the Y axis. */
	public void N() {
		showYLabels = true;
	}

	/** Writes each value next to its bar. */
	public void S() {
		showValues = true;
	}

	/** Sets the size of point markers, in pixels. */
	public void b(float size) {
		pointSize = size;
	}

	/** Sets and applies the background colour. */
	public void e(int color) {
		backgroundColor = color;
	}

	/** Sets the colour of the axes and grid. */
	public void b(int color) {
		axesColor = color;
	}

	/** Sets the alignment of the X labels at their ticks. */
	public void a(Paint.Align align) {
		xLabelsAlign = align;
	}

	/** Sets the alignment of the Y labels at their ticks. */
	public void b(Paint.Align align) {
		yLabelsAlign = align;
	}

	/** Adds a text label at x. */
	public void a(double x, String text) {
		xTextLabels.put(x, text);
	}

	/** Sets the start of the X axis. */
	public void a(double min) {
		xMin = min;
	}

	/** Sets the end of the X axis. */
	public void b(double max) {
		xMax = max;
	}

	/** Sets the start of the Y axis. */
	public void c(double min) {
		yMin = min;
	}

	/** Sets the end of the Y axis. */
	public void d(double max) {
		yMax = max;
	}

	/** Sets how many numeric labels the X axis gets where it has no text labels. */
	public void d(int count) {
		xLabels = count;
	}

	/** Sets the orientation. */
	public void a(Orientation o) {
		orientation = o;
	}

	/** Sets the space between bars, as a fraction of a bar's width. */
	public void e(double spacing) {
		barSpacing = spacing;
	}

	// read by the chart code
	public Orientation getOrientation() { return orientation; }
	public double getXAxisMin() { return xMin; }
	public double getXAxisMax() { return xMax; }
	public double getYAxisMin() { return yMin; }
	public double getYAxisMax() { return yMax; }
	public Map<Double, String> getXTextLabels() { return xTextLabels; }
	public int getXLabels() { return xLabels; }
	public float getPointSize() { return pointSize; }
	public int getBackgroundColor() { return backgroundColor; }
	public int getAxesColor() { return axesColor; }
	public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
	public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
	public boolean isShowGrid() { return showGrid; }
	public boolean isShowYLabels() { return showYLabels; }
	public boolean isShowValues() { return showValues; }
	public double getBarSpacing() { return barSpacing; }
}
