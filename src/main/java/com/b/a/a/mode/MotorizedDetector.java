/*
 * Classifies samples as stationary or motorized. accept scores each input with the feature,
 * tallies the winning label, and counts consecutive motorized wins at or above speedThreshold,
 * passing those inputs on to an optional child. label combines the latched mode, the most frequent
 * label and the child's label. reset clears everything, including the child; resetRun clears only
 * the run.
 */
package com.b.a.a.mode;

import com.app.sensor.core.processing.ValueSource;
import com.mobility.sensing.core.feature.Feature;
import com.mobility.sensing.core.util.MatrixOps;

/**
 * Inference node that separates motorized from stationary samples.
 */
public class MotorizedDetector implements ModeNode {

    private final Feature feature;
    private final double speedThreshold;
    private final ModeNode child;
    private String mode;
    /**
     * Tally of how often each feature label won argMax, indexed like getLabels().
     */
    private final int[] counts;
    private final int minRun;
    private int runLength;

    /**
     * Constructor.
     * @param feature internal statistic
     * @param minRun minimum run length
     * @param speedThreshold minimum feature value for a motorized detection
     * @param child child node
     */
    public MotorizedDetector(Feature feature, int minRun, double speedThreshold,
                             ModeNode child) {
        this.feature = feature;
        this.minRun = minRun;
        this.speedThreshold = speedThreshold;
        this.child = child;
        mode = "stationary";
        counts = new int[feature.getLabels().length];
    }

    @Override
    public void resetRun() {
        runLength = 0;
    }

    @Override
    public void accept(ValueSource input) {
        double[] featureValues = feature.evaluate(input.getValues());
        int pos = MatrixOps.argMax(featureValues);
        counts[pos]++;
        if (feature.getLabels()[pos].equals("motorized") && featureValues[pos] >= speedThreshold) {
            runLength++;
            // Once latched, mode stays motorized until reset, even if a later sample breaks the
            // run; with minRun 3 it latches on the third consecutive hit.
            if (runLength >= minRun) {
                mode = "motorized";
            }
            if (child != null) {
                child.accept(input);
            }
        } else {
            runLength = 0;
        }
    }

    @Override
    public void reset() {
        mode = "stationary";
        runLength = 0;
        if (child != null) {
            child.reset();
        }
        for (int i = 0; i < counts.length; ++i) {
            counts[i] = 0;
        }
    }

    @Override
    public String label() {
        int pos = MatrixOps.argMax(counts);
        // Stationary is returned if no run ever reached minRun or if stationary is the most
        // frequent winning label.
        if (mode.equals("stationary") || feature.getLabels()[pos].equals("stationary")) {
            return "stationary";
        } else if (child == null) {
            return "motorized";
        } else {
            String childLabel = child.label();
            if (childLabel != null) {
                return "motorized" + "/" + childLabel;
            } else {
                return "motorized";
            }
        }
    }

}
