package com.mobility.sensing.core.feature;

/**
 * A classifier over a feature vector: one score per label.
 */
public interface Feature {

    /**
     * @return the labels, in the order of the scores
     */
    String[] getLabels();

    /**
     * @param features feature vector
     * @return a score per label, in the order of {@link #getLabels()}
     */
    double[] evaluate(double[] features);
}
