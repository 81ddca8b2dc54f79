// Stand-in for the charting library's simple series renderer (the charting library PopupView calls
// under its shortened names cannot be had from a registry).
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * How one series (or one slice or bar) is painted: an edge colour and a fill colour. The fill
 * falls back to the edge colour until it is set.
 */
public class b {
	private int color = Color.BLUE;
	private Integer fillColor;

	/** Sets the fill colour. */
	public void a(int fill) {
		fillColor = fill;
	}

	/** Sets the edge (line) colour. */
	public void b(int edge) {
		color = edge;
	}

	/** Edge colour, for the chart code. */
	public int getColor() {
		return color;
	}

	/** Fill colour, for the chart code. */
	public int getFillColor() {
		return fillColor == null ? color : fillColor;
	}
}
