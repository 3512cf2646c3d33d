package com.app.sensor.core.processing;

/**
 * equi-spaced samples
 */
public class Frame
{
    private final long timestamp;

    private final double start;
    private final double end;
    private final double[][] values;


    /**
     *
     * @param values an array of axes; each axis an array of corresponding values in the interval [start, end]
     */
    public Frame( long timestamp, double start, double end, double[][] values )
    {
        this.timestamp = timestamp;

        this.start = start;
        this.end = end;
        this.values = values;
    }

    public double getStart()
    {
        return start;
    }


    public double getEnd()
    {
        return end;
    }

    public double getStep() { return sampleCount() > 1 ? (getEnd() - getStart()) / (sampleCount() - 1) : 0.0; }

    public double[][] getValues() { return values; }

    int sampleCount() { return values.length > 0 ? values[0].length : 0; }
}
