/*
 * Stand-in for the AChartEngine charting library, written for this project: only the members its
 * callers use.
 */
package org.achartengine;

import android.content.Context;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	private ChartFactory() {
	}

	/** A view that draws every series of dataset as a line chart; it keeps both objects, so later changes show on repaint. */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
