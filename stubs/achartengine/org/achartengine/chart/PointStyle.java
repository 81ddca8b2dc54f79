// Stand-in for the charting library's point marker styles (the charting library PopupView calls
// under its shortened names cannot be had from a registry).
package org.achartengine.chart;

/**
 * The marker drawn at each point of a line series.
 */
public enum PointStyle {
	DIAMOND
}
