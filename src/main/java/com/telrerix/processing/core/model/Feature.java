package com.telrerix.processing.core.model;

/**
 * A finished stretch of one transport mode, as handed to
 * {@link com.telrerix.processing.core.source.SignalListener#onSampleWithFeature}.
 */
public interface Feature {

	/**
	 * @return the mode label, e.g. "non-motorized/pedestrian/walk"
	 */
	String getLabel();

	/**
	 * @return start time in seconds
	 */
	double getStart();

	/**
	 * @return end time in seconds
	 */
	double getEnd();
}
