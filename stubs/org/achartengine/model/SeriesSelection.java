/*
 * Stand-in for the AChartEngine charting library, written for this project: only the members its
 * callers use. Describes the data point picked by a touch on a GraphicalView.
 */
package org.achartengine.model;

public class SeriesSelection {
	private final double mXValue;
	private final double mValue;

	public SeriesSelection(double xValue, double value) {
		mXValue = xValue;
		mValue = value;
	}

	public double getXValue() {
		return mXValue;
	}

	/** The y value of the selected point. */
	public double getValue() {
		return mValue;
	}
}
