// Stand-in for the charting library's category series (the charting library PopupView calls under
// its shortened names cannot be had from a registry).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of values, each with an optional category label.
 */
public class a {
	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public a(String title) {
		this.title = title;
	}

	/** Adds a value under a category label. */
	public void a(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	/** Adds a value, labelled by its position (1, 2, ...). */
	public void a(double value) {
		a(String.valueOf(values.size() + 1), value);
	}

	/** The value at index. */
	public double b(int index) {
		return values.get(index);
	}

	/** The number of values. */
	public int c() {
		return values.size();
	}

	/** The values as an XY series, at x = 1, 2, ... */
	public h d() {
		h series = new h(title);
		for (int i = 0; i < values.size(); i++) {
			series.a(i + 1, values.get(i));
		}
		return series;
	}

	/** Category label at index, for the chart code. */
	public String getCategory(int index) {
		return categories.get(index);
	}
}
