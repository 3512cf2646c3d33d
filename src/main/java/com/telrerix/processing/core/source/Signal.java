package com.telrerix.processing.core.source;

/**
 * A signal sample.
 */
public interface Signal {
	
	/**
	 * Gets the values of the sample, one per axis.
	 */
	double[] getValues();
	
	/**
	 * Gets the time of the sample, in seconds.
	 */
	double getTime();
}
