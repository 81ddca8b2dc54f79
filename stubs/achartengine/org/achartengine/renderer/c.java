// Stand-in for the charting library's XY series renderer (the charting library PopupView calls under
// its shortened names cannot be had from a registry).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * A line series: its colour, the marker drawn at each point and whether markers are filled.
 */
public class c extends b {
	private PointStyle pointStyle;
	private boolean fillPoints;

	/** Fills the point markers. */
	public void e() {
		fillPoints = true;
	}

	/** Sets the point marker. */
	public void a(PointStyle style) {
		pointStyle = style;
	}

	/** Point marker, for the chart code. */
	public PointStyle getPointStyle() {
		return pointStyle;
	}

	/** Whether markers are filled, for the chart code. */
	public boolean isFillPoints() {
		return fillPoints;
	}
}
