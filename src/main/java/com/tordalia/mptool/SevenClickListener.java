/*
 * Calls onSevenClick on the seventh and each further click that comes within 500 ms of the one
 * before; a slower click restarts the count at one.
 */
package com.tordalia.mptool;

import android.view.View;

/**
 * To detect 7 clicks on a button
 */
abstract class SevenClickListener implements View.OnClickListener {
	private static final long CLICK_TIME_DELTA = 500;
	int count = 0;
	long lastClickTime = 0;

	public void onClick (View v) {
		long clickTime = System.currentTimeMillis();
		if (clickTime - lastClickTime < CLICK_TIME_DELTA)
			count++;
		else
			count = 1;
		if (count >= 7)
			onSevenClick(v);
		lastClickTime = clickTime;
	}

	public abstract void onSevenClick (View v);
}
