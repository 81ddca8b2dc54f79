// Stand-in for the charting library's category value (the charting library PopupView calls under its
// shortened names cannot be had from a registry).
package org.achartengine.model;

/**
 * A labelled value found under a point: its label, its value and its share of the whole series
 * (NaN where a share has no meaning, as on bar and line charts).
 */
public class b extends ValueObject {
	private final String label;
	private final double value;
	private final double share;

	public b(String label, double value, double share) {
		this.label = label;
		this.value = value;
		this.share = share;
	}

	/** The label. */
	public String a() {
		return label;
	}

	/** The value. */
	public double b() {
		return value;
	}

	/** The share of the whole, from 0 to 1, or NaN. */
	public double c() {
		return share;
	}
}
