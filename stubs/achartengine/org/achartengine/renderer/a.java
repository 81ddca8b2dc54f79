// Stand-in for the charting library's default renderer (the charting library PopupView calls under
// its shortened names cannot be had from a registry).
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * What every chart shares: text size, label colour, margins, whether labels are shown, and one
 * series renderer per series (or per slice of a pie).
 */
public class a {
	private float textSize = 10;
	private int labelsColor = Color.LTGRAY;
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private boolean showLabels;
	private final List<b> renderers = new ArrayList<b>();

	/** Sets the text size of labels, in pixels. */
	public void a(float size) {
		textSize = size;
	}

	/** Sets the label colour. */
	public void c(int color) {
		labelsColor = color;
	}

	/** Sets the margins: top, left, bottom, right. */
	public void a(int[] m) {
		margins = m;
	}

	/** Shows the labels (slice labels on a pie, axis labels on an XY chart). */
	public void l() {
		showLabels = true;
	}

	/** Adds the renderer of the next series (or slice). */
	public void a(b renderer) {
		renderers.add(renderer);
	}

	/** Text size, for the chart code. */
	public float getTextSize() {
		return textSize;
	}

	/** Label colour, for the chart code. */
	public int getLabelsColor() {
		return labelsColor;
	}

	/** Margins, for the chart code. */
	public int[] getMargins() {
		return margins;
	}

	/** Whether labels are shown, for the chart code. */
	public boolean isShowLabels() {
		return showLabels;
	}

	/** Renderer of series i, wrapping around the list; for the chart code. */
	public b getSeriesRendererAt(int i) {
		return renderers.isEmpty() ? new b() : renderers.get(i % renderers.size());
	}
}
