/*
 * Stand-in for the AChartEngine charting library, written for this project: only the members its
 * callers use. Draws each series of the dataset as a polyline inside the renderer's axis ranges,
 * with the chart title, axis titles and min/max labels, and remembers the last touch so a click
 * listener can ask for the nearest data point.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private static final int DEFAULT_WIDTH = 800, DEFAULT_HEIGHT = 480;
	private static final float LINE_WIDTH = 2;
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mTouched;
	private float mTouchX, mTouchY;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/** Redraws the chart; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	/** The chart drawn at the view's size, or at 800x480 if the view has not been laid out. */
	public Bitmap toBitmap() {
		int w = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
		int h = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawChart(new Canvas(bitmap), w, h);
		return bitmap;
	}

	/** The data point nearest (in pixels) to the last touch, or null if there was no touch or no point. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (!mTouched)
			return null;
		int w = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
		int h = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
		RectF plot = plotArea(w, h);
		double[] r = axisRanges();
		// Touch position in data coordinates; distances are then scaled back to pixels per axis.
		double tx = r[0] + (mTouchX - plot.left) / plot.width() * (r[1] - r[0]);
		double ty = r[2] + (plot.bottom - mTouchY) / plot.height() * (r[3] - r[2]);
		double xScale = plot.width() / (r[1] - r[0]), yScale = plot.height() / (r[3] - r[2]);
		SeriesSelection best = null;
		double bestDist = Double.MAX_VALUE;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double x = series.getX(i), y = series.getY(i);
				double dx = (x - tx) * xScale, dy = (y - ty) * yScale, dist = dx * dx + dy * dy;
				if (dist < bestDist) {
					bestDist = dist;
					best = new SeriesSelection(x, y);
				}
			}
		}
		return best;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
			mTouched = true;
			mTouchX = event.getX();
			mTouchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawChart(canvas, getWidth(), getHeight());
	}

	/** The plot rectangle: the margins (top, left, bottom, right) plus room for the titles and labels. */
	private RectF plotArea(int w, int h) {
		int[] m = mRenderer.getMargins();
		float top = m[0] + mRenderer.getChartTitleTextSize() * 1.5f;
		float bottom = m[2] + mRenderer.getLabelsTextSize() * 1.5f + mRenderer.getAxisTitleTextSize() * 1.5f;
		float left = m[1] + mRenderer.getLabelsTextSize() * 2.5f;
		return new RectF(left, top, Math.max(left + 1, w - m[3]), Math.max(top + 1, h - bottom));
	}

	/** {xMin, xMax, yMin, yMax}: the renderer's ranges, with unset ones taken from the data. */
	private double[] axisRanges() {
		double[] r = { mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax() };
		double[] d = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				d[0] = Math.min(d[0], series.getX(i));
				d[1] = Math.max(d[1], series.getX(i));
				d[2] = Math.min(d[2], series.getY(i));
				d[3] = Math.max(d[3], series.getY(i));
			}
		}
		for (int i = 0; i < 4; i++)
			if (Double.isNaN(r[i]))
				r[i] = d[0] <= d[1] ? d[i] : i % 2;
		if (r[1] <= r[0])
			r[1] = r[0] + 1;
		if (r[3] <= r[2])
			r[3] = r[2] + 1;
		return r;
	}

	private void drawChart(Canvas canvas, int w, int h) {
		if (mRenderer.isApplyBackgroundColor())
			canvas.drawColor(mRenderer.getBackgroundColor());
		RectF plot = plotArea(w, h);
		double[] r = axisRanges();
		Paint p = mPaint;
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1);
		p.setColor(Color.LTGRAY);
		canvas.drawRect(plot, p);

		p.setStyle(Paint.Style.FILL);
		p.setTextSize(mRenderer.getLabelsTextSize());
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(label(r[0]), plot.left, plot.bottom + p.getTextSize() * 1.2f, p);
		canvas.drawText(label(r[1]), plot.right, plot.bottom + p.getTextSize() * 1.2f, p);
		p.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(label(r[2]), plot.left - 4, plot.bottom, p);
		canvas.drawText(label(r[3]), plot.left - 4, plot.top + p.getTextSize(), p);
		p.setTextSize(mRenderer.getAxisTitleTextSize());
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mRenderer.getXTitle(), plot.centerX(), plot.bottom + mRenderer.getLabelsTextSize() * 1.5f + p.getTextSize() * 1.2f, p);
		p.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(mRenderer.getYTitle(), plot.left + 4, plot.top + p.getTextSize() * 1.2f, p);
		p.setTextSize(mRenderer.getChartTitleTextSize());
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mRenderer.getChartTitle(), w / 2f, plot.top - p.getTextSize() * 0.4f, p);

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(LINE_WIDTH);
		canvas.save();
		canvas.clipRect(plot);
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			p.setColor(s < mRenderer.getSeriesRendererCount() ? mRenderer.getSeriesRendererAt(s).getColor() : Color.BLUE);
			Path path = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (plot.left + (series.getX(i) - r[0]) / (r[1] - r[0]) * plot.width());
				float y = (float) (plot.bottom - (series.getY(i) - r[2]) / (r[3] - r[2]) * plot.height());
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			canvas.drawPath(path, p);
		}
		canvas.restore();
	}

	private static String label(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.2f", v);
	}
}
