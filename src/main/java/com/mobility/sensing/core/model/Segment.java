/*
 * Holds one labelled span of samples, in seconds, for the Feature interface. Label and start are
 * fixed at construction, while end alone can be changed later through setEnd.
 */
package com.mobility.sensing.core.model;

import com.telrerix.processing.core.model.Feature;

/**
 * A stretch of samples with one mode label, from start to end (seconds).
 */
public class Segment implements Feature {

    private final String label;
    private final double start;
    private double end;

    public Segment(String label, double start, double end) {
        this.label = label;
        this.start = start;
        this.end = end;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public double getStart() {
        return start;
    }

    @Override
    public double getEnd() {
        return end;
    }

    /**
     * Replaces the end without comparing it to start.
     */
    public void setEnd(double end) {
        this.end = end;
    }
}
