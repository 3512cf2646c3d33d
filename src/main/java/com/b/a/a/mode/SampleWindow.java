package com.b.a.a.mode;

import com.app.sensor.core.processing.FrameData;
import com.app.sensor.core.processing.ValueSource;
import com.telrerix.features.SignalFeatures;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates windows of samples and passes them to lower level node.
 */
public class SampleWindow implements Stage
{
	private final LinkedList<FrameData> points;
	private final int windowSize;
	private final int stride;
	private final List<FrameData> allPoints;
	private Stage next;
	private final ModeNode classifier;

	/**
	 * Constructor.
	 *
	 * @param windowSize window size
	 * @param stride stride
	 * @param classifier child classifier
	 */
	public SampleWindow(int windowSize, int stride, ModeNode classifier) {
		this.windowSize = windowSize;
		this.stride = stride;
		points = new LinkedList<>();
		allPoints = new ArrayList<>();
		next = null;
		this.classifier = classifier;
	}


	@Override
	public void flush()
	{
		String label;
		if (classifier != null) {
			classifier.resetRun();
			label = classifier.label();
			classifier.reset();
		} else {
			label = null;
		}
		if (next != null) {
			for (FrameData it : allPoints) {
				next.emit(it, label);
			}
		}
		allPoints.clear();
		points.clear();
	}

	@Override
	public void setListener(Listener listener)
	{
		// ignore, this is not used here
	}

	@Override
	public void setNext(Stage next)
	{
		this.next = next;
	}

	@Override
	public void accept(FrameData input) {
		points.add(input);
		allPoints.add(input);
		if (points.size() == windowSize) {
			// compute features and run through classifier
			if (classifier != null) {
				ValueSource features = SignalFeatures.extractFeatures(points);
				classifier.accept(features);
			}
			// discard old entries
			while (points.size() > stride) {
				points.removeFirst();
			}
		}
	}

	@Override
	public void emit(FrameData input, String childLabel)
	{
		// do nothing
	}
}
