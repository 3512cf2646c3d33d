package com.app.sensor.core.processing;

import com.telrerix.processing.core.source.Signal;
import com.telrerix.processing.core.source.SignalVisitor;

/**
 * Resamples onto a uniform 1/hz grid by linear interpolation between consecutive signals.
 */
public class Interpolator implements SignalVisitor
{
    private final double hz;

    private final SignalVisitor downstream;

    private Signal last;
    private double  nextTime;

    public Interpolator( double hz, SignalVisitor downstream )
    {
        this.hz = hz;
        this.downstream = downstream;
    }

    @Override
    public void visit( Signal signal )
    {
        if ( last == null )
        {
            // The first signal passes through unchanged and anchors the grid.
            downstream.visit( signal );
            nextTime = signal.getTime() + (1.0 / hz);
        }
        else
        {
            // A gap spanning several grid points emits one sample for each point.
            while ( signal.getTime() >= nextTime )
            {
                final double interpolate =
                        (nextTime - last.getTime()) / (signal.getTime() - last.getTime()); // (0,1]

                double t = nextTime;
                double x = last.getValues()[0] * (1.0 - interpolate) + signal.getValues()[0] * interpolate;
                double y = last.getValues()[1] * (1.0 - interpolate) + signal.getValues()[1] * interpolate;
                double z = last.getValues()[2] * (1.0 - interpolate) + signal.getValues()[2] * interpolate;

                Sample s = new Sample( t, x, y, z );
                downstream.visit( s );

                nextTime += 1.0 / hz;
            }
        }

        last = signal;
    }
}
