package com.app.sensor.core.processing;

import com.telrerix.processing.core.source.Signal;
import java.util.Locale;

public class Sample implements Signal
{
    private final double       time;
    private final double[]     values;

    public Sample( double time, double x, double y, double z )
    {
        this.time = time;

        values = new double[3];
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    @Override
    public double getTime() { return time; }

    @Override
    public double[] getValues()
    {
        // Returns the internal array, so changes made by callers alter this sample.
        return values;
    }

    @Override
    public String toString()
    {
        // Locale.ENGLISH keeps the decimal point independent of the default locale.
        return String.format( Locale.ENGLISH, "{t:%.6f, x: %.6f, y: %.6f, z: %.6f}", time, values[0], values[1], values[2] );
    }
}
