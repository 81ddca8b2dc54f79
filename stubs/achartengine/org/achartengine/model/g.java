// Stand-in for the charting library's XY multiple series dataset (the charting library PopupView
// calls under its shortened names cannot be had from a registry).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series that one XY chart draws.
 */
public class g {
	private final List<h> series = new ArrayList<h>();

	/** Adds a series. */
	public void a(h s) {
		series.add(s);
	}

	/** Number of series, for the chart code. */
	public int getSeriesCount() {
		return series.size();
	}

	/** Series i, for the chart code. */
	public h getSeriesAt(int i) {
		return series.get(i);
	}
}
