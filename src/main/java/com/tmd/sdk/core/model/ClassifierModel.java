package com.tmd.sdk.core.model;

import com.mobility.sensing.core.feature.Feature;

/**
 * A linear classifier: the scores are softmax(W x + b), one row of W and one bias per label.
 */
public class ClassifierModel implements Feature {

    private final String[] labels;
    private final double[][] weights;
    private final double[] bias;

    public ClassifierModel(String[] labels, double[][] weights, double[] bias) {
        this.labels = labels;
        this.weights = weights;
        this.bias = bias;
    }

    @Override
    public String[] getLabels() {
        return labels;
    }

    @Override
    public double[] evaluate(double[] features) {
        if (features.length != weights[0].length) {
            throw new IllegalArgumentException("Expected " + weights[0].length + " features, got " + features.length);
        }
        double[] scores = new double[labels.length];
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < labels.length; i++) {
            scores[i] = bias[i];
            for (int j = 0; j < features.length; j++) {
                if (weights[i][j] != 0) {
                    // a statistic that a model does not weigh may be undefined for a flat signal
                    scores[i] += weights[i][j] * features[j];
                }
            }
            max = Math.max(max, scores[i]);
        }
        double sum = 0;
        for (int i = 0; i < scores.length; i++) {
            scores[i] = Math.exp(scores[i] - max);
            sum += scores[i];
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] /= sum;
        }
        return scores;
    }
}
