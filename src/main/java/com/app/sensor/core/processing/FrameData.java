package com.app.sensor.core.processing;

/**
 * Per-frame summary: a time plus arrays of means, standard deviations and other statistics.
 */
public interface FrameData
{
    double getTime();
    double[] getMeans();
    double[] getStdDevs();
    double[] getStats();
}
