// Stand-in for the charting library's pie chart (the charting library PopupView calls under its
// shortened names cannot be had from a registry).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.ValueObject;
import org.achartengine.model.b;
import org.achartengine.renderer.a;

/**
 * A pie chart of a category series: one slice per value, clockwise from three o'clock, coloured by
 * the renderer's series renderers in order.
 */
public class g extends org.achartengine.chart.a {
	private final org.achartengine.model.a dataset;
	private final a renderer;
	// geometry of the last drawing, for hit tests
	private float centerX, centerY, radius;

	public g(org.achartengine.model.a dataset, a renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	private double total() {
		double total = 0;
		for (int i = 0; i < dataset.c(); i++) {
			total += dataset.b(i);
		}
		return total;
	}

	@Override
	public void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		int[] m = renderer.getMargins();
		float textSize = renderer.getTextSize();
		float labelSpace = renderer.isShowLabels() ? textSize * 2 : 0;
		centerX = x + m[1] + (width - m[1] - m[3]) / 2f;
		centerY = y + m[0] + (height - m[0] - m[2]) / 2f;
		radius = Math.max(0, Math.min(width - m[1] - m[3], height - m[0] - m[2]) / 2f - labelSpace);
		RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		double total = total();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		float start = 0;
		for (int i = 0; i < dataset.c() && total > 0; i++) {
			float sweep = (float) (dataset.b(i) / total * 360);
			org.achartengine.renderer.b r = renderer.getSeriesRendererAt(i);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(r.getFillColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(r.getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			if (renderer.isShowLabels()) {
				double mid = Math.toRadians(start + sweep / 2);
				float lx = centerX + (float) Math.cos(mid) * (radius + textSize / 2);
				float ly = centerY + (float) Math.sin(mid) * (radius + textSize / 2) + textSize / 3;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(renderer.getLabelsColor());
				paint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				canvas.drawText(dataset.getCategory(i), lx, ly, paint);
			}
			start += sweep;
		}
	}

	@Override
	public ValueObject a(float x, float y) {
		double dx = x - centerX, dy = y - centerY;
		double total = total();
		if (total <= 0 || Math.hypot(dx, dy) > radius) {
			return null;
		}
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
		double start = 0;
		for (int i = 0; i < dataset.c(); i++) {
			double sweep = dataset.b(i) / total * 360;
			if (angle < start + sweep) {
				return new b(dataset.getCategory(i), dataset.b(i), dataset.b(i) / total);
			}
			start += sweep;
		}
		return null;
	}
}
