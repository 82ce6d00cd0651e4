package com.dalvirel.ui.activity;

/**
 * A class that is used for capturing button click events which informs that
 * availability status was changed(or not)
 */
public interface OnAvailabilityChangeClickListener {
	/**
	 * Called once the availability choice is done. success says whether the status changed.
	 */
	void onFinished(boolean success);
}
