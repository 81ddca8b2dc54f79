// Stand-in for the charting library's chart view (the charting library PopupView calls under its
// shortened names cannot be had from a registry).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.ValueObject;

/**
 * A view that draws a chart over its whole area.
 */
public class GraphicalView extends View {
	private final org.achartengine.chart.a chart;
	private final Paint paint = new Paint();

	public GraphicalView(Context context, org.achartengine.chart.a chart) {
		super(context);
		this.chart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		chart.a(canvas, 0, 0, getWidth(), getHeight(), paint);
	}

	/** The value under (x, y), given in the coordinates of this view's parent, or null. */
	public ValueObject a(float x, float y) {
		return chart.a(x - getLeft(), y - getTop());
	}
}
