package com.dalvirel.ui.activity;

/**
 * A class that is used for capturing button click events which informs that
 * availability status was changed(or not)
 */
public interface OnAvailabilityChangeClickListener {
	/**
	 * Called once the availability choice is done. isAvailable is the availability that was chosen.
	 */
	void onFinished(boolean isAvailable);
}
