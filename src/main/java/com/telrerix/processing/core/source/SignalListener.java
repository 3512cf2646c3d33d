package com.telrerix.processing.core.source;

import com.telrerix.processing.core.model.Feature;

import java.util.List;

/**
 * Signal listener.
 */
public interface SignalListener {

	/**
	 * Receives a sample event.
	 * 
	 * @param time time of the sample, in seconds
	 */
	void onSample(double time);
	
	/**
	 * Receives a feature event.
	 * 
	 * @param time time of the sample, in seconds
	 */
	void onSampleWithFeature(double time, Feature feature, List<Object> args);

	/**
	 * Window end event.
	 * 
	 * @param time time the window ended, in seconds
	 */
	void onWindowEnd(double time);

}
