/*
 * Stand-in for the AChartEngine charting library, written for this project: only the members its
 * callers use. A titled list of (x, y) points, kept in the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYSeries {
	private final String mTitle;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}

	/**
	 * Returns the points with start <= x <= stop, sorted by x (x -> y), plus up to
	 * beforeAfterPoints points on each side of that window. A repeated x keeps its last y.
	 */
	public synchronized SortedMap<Double, Double> getRange(double start, double stop, int beforeAfterPoints) {
		TreeMap<Double, Double> all = new TreeMap<Double, Double>();
		for (double[] p : mPoints)
			all.put(p[0], p[1]);
		TreeMap<Double, Double> range = new TreeMap<Double, Double>(all.subMap(start, true, stop, true));
		int n = 0;
		for (Double x : all.headMap(start, false).descendingKeySet()) {
			if (n++ >= beforeAfterPoints)
				break;
			range.put(x, all.get(x));
		}
		n = 0;
		for (Double x : all.tailMap(stop, false).keySet()) {
			if (n++ >= beforeAfterPoints)
				break;
			range.put(x, all.get(x));
		}
		return range;
	}
}
