/*
 * Declares a frame sink that can be finished, reset and given a signal listener.
 */
package com.b.a.a.mode;

import com.telrerix.processing.core.source.SignalListener;
import com.app.sensor.core.processing.FrameSink;

public interface Tracker extends FrameSink
{
	void finish();

	void setListener(SignalListener signalListener);

	void reset();
}
