// Stand-in for the charting library's XY series (the charting library PopupView calls under its
// shortened names cannot be had from a registry).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of x, y points.
 */
public class h {
	private final String title;
	final List<double[]> points = new ArrayList<double[]>();

	public h(String title) {
		this.title = title;
	}

	/** Adds the point (x, y). */
	public void a(double x, double y) {
		points.add(new double[] { x, y });
	}

	/** Title, for the chart code. */
	public String getTitle() {
		return title;
	}

	/** Number of points, for the chart code. */
	public int getItemCount() {
		return points.size();
	}

	/** X of point i, for the chart code. */
	public double getX(int i) {
		return points.get(i)[0];
	}

	/** Y of point i, for the chart code. */
	public double getY(int i) {
		return points.get(i)[1];
	}
}
