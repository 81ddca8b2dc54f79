// Stand-in for the charting library's bar chart (the charting library PopupView calls under its
// shortened names cannot be had from a registry).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.ValueObject;
import org.achartengine.model.b;
import org.achartengine.model.g;
import org.achartengine.model.h;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A bar chart of an XY dataset: columns with the HORIZONTAL orientation, bars across with
 * VERTICAL. A single series colours each bar with the next series renderer.
 */
public class BarChart extends f {

	/** How the bars of several series stand; DEFAULT puts them side by side. */
	public enum Type {
		DEFAULT
	}

	public BarChart(g dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
	}

	/** The rectangle of bar i of series s in the last drawing. */
	private RectF bar(int s, int i) {
		h series = dataset.getSeriesAt(s);
		int count = dataset.getSeriesCount();
		// a unit of x holds the bars of all series, with the spacing in between
		float unit = (vertical() ? plot.height() : plot.width()) / (float) (xMax - xMin);
		float width = (float) (unit / (1 + renderer.getBarSpacing())) / count;
		float[] base = toScreen(series.getX(i), Math.max(yMin, Math.min(yMax, 0)));
		float[] top = toScreen(series.getX(i), series.getY(i));
		float offset = -width * count / 2 + width * s;
		if (vertical()) {
			return new RectF(Math.min(base[0], top[0]), top[1] + offset, Math.max(base[0], top[0]), top[1] + offset + width);
		}
		return new RectF(top[0] + offset, Math.min(base[1], top[1]), top[0] + offset + width, Math.max(base[1], top[1]));
	}

	@Override
	void drawSeries(Canvas canvas, Paint paint) {
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			h series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				org.achartengine.renderer.b r = renderer.getSeriesRendererAt(dataset.getSeriesCount() == 1 ? i : s);
				RectF rect = bar(s, i);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(r.getFillColor());
				canvas.drawRect(rect, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(r.getColor());
				canvas.drawRect(rect, paint);
				if (renderer.isShowValues()) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(renderer.getLabelsColor());
					paint.setTextAlign(vertical() ? Paint.Align.LEFT : Paint.Align.CENTER);
					String text = label(series.getY(i));
					if (vertical()) canvas.drawText(text, rect.right + 4, rect.centerY() + renderer.getTextSize() / 3, paint);
					else canvas.drawText(text, rect.centerX(), rect.top - 4, paint);
				}
			}
		}
	}

	/** The bar under (x, y). */
	@Override
	public ValueObject a(float x, float y) {
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			h series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				if (bar(s, i).contains(x, y)) {
					return new b(labelAt(series.getX(i), series), series.getY(i), Double.NaN);
				}
			}
		}
		return null;
	}
}
