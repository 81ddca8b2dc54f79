// Stand-in for the charting library's line chart (the charting library PopupView calls under its
// shortened names cannot be had from a registry).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.ValueObject;
import org.achartengine.model.b;
import org.achartengine.model.g;
import org.achartengine.model.h;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * A line chart of an XY dataset. It also draws the axes, labels and grid that BarChart shares.
 */
public class f extends a {
	final g dataset;
	final XYMultipleSeriesRenderer renderer;
	// the plot area and ranges of the last drawing, for hit tests
	final RectF plot = new RectF();
	double xMin, xMax, yMin, yMax;

	public f(g dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	final boolean vertical() {
		return renderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
	}

	/** Screen point of the data point (x, y). */
	final float[] toScreen(double x, double y) {
		float fx = (float) ((x - xMin) / (xMax - xMin));
		float fy = (float) ((y - yMin) / (yMax - yMin));
		if (vertical()) {
			return new float[] { plot.left + fy * plot.width(), plot.top + fx * plot.height() };
		}
		return new float[] { plot.left + fx * plot.width(), plot.bottom - fy * plot.height() };
	}

	/** The text label at x, else the series title. */
	final String labelAt(double x, h series) {
		String text = renderer.getXTextLabels().get(x);
		return text != null ? text : series.getTitle();
	}

	private void computeRanges() {
		xMin = Double.MAX_VALUE; xMax = -Double.MAX_VALUE; yMin = Double.MAX_VALUE; yMax = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			h series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				xMin = Math.min(xMin, series.getX(i)); xMax = Math.max(xMax, series.getX(i));
				yMin = Math.min(yMin, series.getY(i)); yMax = Math.max(yMax, series.getY(i));
			}
		}
		// ranges the renderer sets win over the data's
		if (!Double.isNaN(renderer.getXAxisMin())) xMin = renderer.getXAxisMin();
		if (!Double.isNaN(renderer.getXAxisMax())) xMax = renderer.getXAxisMax();
		if (!Double.isNaN(renderer.getYAxisMin())) yMin = renderer.getYAxisMin();
		if (!Double.isNaN(renderer.getYAxisMax())) yMax = renderer.getYAxisMax();
		if (xMin > xMax) { xMin = 0; xMax = 1; }
		if (yMin > yMax) { yMin = 0; yMax = 1; }
		if (xMax == xMin) xMax = xMin + 1;
		if (yMax == yMin) yMax = yMin + 1;
	}

	@Override
	public final void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		computeRanges();
		paint.setAntiAlias(true);
		paint.setTextSize(renderer.getTextSize());
		paint.setStyle(Paint.Style.FILL);
		if (renderer.getBackgroundColor() >>> 24 != 0) {
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		int[] m = renderer.getMargins();
		float text = renderer.getTextSize();
		// room for the labels: value labels on the value axis, X labels on the other
		float valueSpace = renderer.isShowYLabels() ? (vertical() ? text * 1.5f : paint.measureText(label(yMax)) + 8) : 0;
		float xSpace = 0;
		if (renderer.isShowLabels()) {
			for (String t : renderer.getXTextLabels().values()) {
				xSpace = Math.max(xSpace, vertical() ? paint.measureText(t) + 8 : text * 1.5f);
			}
			if (xSpace == 0) xSpace = vertical() ? paint.measureText(label(xMax)) + 8 : text * 1.5f;
		}
		float left = vertical() ? xSpace : valueSpace, bottom = vertical() ? valueSpace : xSpace;
		plot.set(x + m[1] + left, y + m[0], x + width - m[3], y + height - m[2] - bottom);
		drawAxes(canvas, paint);
		drawSeries(canvas, paint);
	}

	private void drawAxes(Canvas canvas, Paint paint) {
		paint.setStrokeWidth(1);
		float text = renderer.getTextSize();
		// value ticks: five steps
		for (int k = 0; k <= 5; k++) {
			double v = yMin + (yMax - yMin) * k / 5;
			float[] p = toScreen(xMin, v);
			if (renderer.isShowGrid()) {
				paint.setColor(renderer.getAxesColor() & 0x60FFFFFF);
				if (vertical()) canvas.drawLine(p[0], plot.top, p[0], plot.bottom, paint);
				else canvas.drawLine(plot.left, p[1], plot.right, p[1], paint);
			}
			if (renderer.isShowYLabels()) {
				paint.setColor(renderer.getLabelsColor());
				paint.setTextAlign(vertical() ? Paint.Align.CENTER : renderer.getYLabelsAlign());
				if (vertical()) canvas.drawText(label(v), p[0], plot.bottom + text * 1.2f, paint);
				else canvas.drawText(label(v), anchor(renderer.getYLabelsAlign(), plot.left - renderer.getMargins()[1], plot.left - 4), p[1] + text / 3, paint);
			}
		}
		// category ticks: the text labels, or evenly spaced numbers where there are none
		Map<Double, String> labels = renderer.getXTextLabels();
		if (renderer.isShowLabels()) {
			paint.setColor(renderer.getLabelsColor());
			if (labels.isEmpty()) {
				for (int k = 0; k < renderer.getXLabels(); k++) {
					double v = xMin + (xMax - xMin) * k / Math.max(1, renderer.getXLabels() - 1);
					drawXLabel(canvas, paint, v, label(v));
				}
			}
			for (Map.Entry<Double, String> e : labels.entrySet()) {
				if (e.getKey() >= xMin && e.getKey() <= xMax) {
					drawXLabel(canvas, paint, e.getKey(), e.getValue());
				}
			}
		}
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
	}

	private void drawXLabel(Canvas canvas, Paint paint, double v, String t) {
		float[] p = toScreen(v, yMin);
		float text = renderer.getTextSize();
		if (vertical()) {
			paint.setTextAlign(renderer.getXLabelsAlign());
			canvas.drawText(t, anchor(renderer.getXLabelsAlign(), plot.left - paint.measureText(t) - 8, plot.left - 4), p[1] + text / 3, paint);
		} else {
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(t, p[0], plot.bottom + text * 1.2f, paint);
		}
	}

	/** Draws the series: a line through the points, with a marker at each. */
	void drawSeries(Canvas canvas, Paint paint) {
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			h series = dataset.getSeriesAt(s);
			org.achartengine.renderer.b r = renderer.getSeriesRendererAt(s);
			Path line = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				float[] p = toScreen(series.getX(i), series.getY(i));
				if (i == 0) line.moveTo(p[0], p[1]); else line.lineTo(p[0], p[1]);
			}
			paint.setColor(r.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			canvas.drawPath(line, paint);
			if (r instanceof org.achartengine.renderer.c && ((org.achartengine.renderer.c) r).getPointStyle() == PointStyle.DIAMOND) {
				float size = renderer.getPointSize();
				paint.setStyle(((org.achartengine.renderer.c) r).isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				paint.setColor(r.getFillColor());
				for (int i = 0; i < series.getItemCount(); i++) {
					float[] p = toScreen(series.getX(i), series.getY(i));
					Path d = new Path();
					d.moveTo(p[0], p[1] - size);
					d.lineTo(p[0] + size, p[1]);
					d.lineTo(p[0], p[1] + size);
					d.lineTo(p[0] - size, p[1]);
					d.close();
					canvas.drawPath(d, paint);
				}
			}
		}
	}

	/** The point nearest to (x, y) within 30 px. */
	@Override
	public ValueObject a(float x, float y) {
		ValueObject found = null;
		// This stub always reaches at most 30 px. The library's XY hit test instead uses the
		// selectable buffer that is set on its renderer.
		double best = 30;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			h series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				float[] p = toScreen(series.getX(i), series.getY(i));
				double d = Math.hypot(p[0] - x, p[1] - y);
				if (d <= best) {
					best = d;
					found = new b(labelAt(series.getX(i), series), series.getY(i), Double.NaN);
				}
			}
		}
		return found;
	}
}
