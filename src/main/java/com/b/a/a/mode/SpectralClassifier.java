package com.b.a.a.mode;

import com.app.sensor.core.processing.ValueSource;
import com.mobility.sensing.core.feature.Feature;
import com.tmd.sdk.core.util.LogUtils;
import com.mobility.sensing.core.util.MatrixOps;

import java.util.Arrays;

/**
 * Classifies a sample (array of data) using a feature, optionally passing
 * samples to child classifiers.
 */
public class SpectralClassifier implements ModeNode
{
	private final Feature feature;
	private final double threshold;
	private final double ratio;
	private final int minCount;
	private final ModeNode[] children;
	private final double[] counts;
	private int sampleCount;
	private final boolean countVotes;

	/**
	 * Constructor.
	 *
	 * @param feature feature
	 * @param threshold detection threshold
	 * @param ratio ratio of detected samples over total
	 * @param children child classifiers
	 * @param minCount minimum count of samples
	 * @param countVotes whether to count votes instead of adding detection values
	 */
	public SpectralClassifier(Feature feature, double threshold, double ratio,
							  ModeNode[] children, int minCount, boolean countVotes )
	{
		this.feature = feature;
		this.threshold = threshold;
		this.ratio = ratio;
		this.minCount = minCount;
		this.children = children;
		this.counts = new double[feature.getLabels().length];
		this.sampleCount = 0;
		this.countVotes = countVotes;
		LogUtils.debug("MSV", Arrays.toString(feature.getLabels()));
	}

	@Override
	public void resetRun()
	{
		for (ModeNode child : children) {
			child.resetRun();
		}
	}

	@Override
	public void accept(ValueSource input) {
		double[] featureValues = feature.evaluate(input.getValues());
		int pos = MatrixOps.argMax(featureValues);
		if (featureValues[pos] >= threshold) {
			if (children != null && children[pos] != null) {
				children[pos].accept(input);
			}
			if (countVotes) {
				counts[pos]++;
			} else {
				for (int i = 0; i < featureValues.length; ++i) {
					counts[i] += featureValues[i];
				}
			}
			sampleCount++;
		}
	}

	@Override
	public void reset() {
		if (children != null) {
			for (ModeNode child : children) {
				if (child != null) {
					child.reset();
				}
			}
		}
		for (int i = 0; i < counts.length; ++i) {
			counts[i] = 0;
		}
		sampleCount = 0;
	}

	@Override
	public String label() {
		int pos = MatrixOps.argMax(counts);
		int n = Math.max(minCount, sampleCount);
		double votes = counts[pos];
		if (votes / n >= ratio) {
			if (children != null && children[pos] != null) {
				String childLabel = children[pos].label();
				if (childLabel != null) {
					return feature.getLabels()[pos] + "/" + childLabel;
				}
			}
			return feature.getLabels()[pos];
		} else {
			return null;
		}
	}

}
