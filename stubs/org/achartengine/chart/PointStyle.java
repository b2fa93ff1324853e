/*
 * Stand-in for the AChartEngine charting library, written for this project: only the members its
 * callers use. The point style is stored by the renderer; the stand-in chart draws lines only.
 */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
