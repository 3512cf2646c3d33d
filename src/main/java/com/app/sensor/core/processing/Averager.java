package com.app.sensor.core.processing;

import com.telrerix.processing.core.source.Signal;
import com.telrerix.processing.core.source.SignalVisitor;

/**
 * Averages the incoming signals over consecutive intervals of 1/hz seconds and passes
 * each average on to the sink as a single sample.
 * The averaged values are narrowed to float precision before they are emitted.
 */
public class Averager implements SignalVisitor
{
    private final double hz;

    private final SignalVisitor    sink;

    // index 0 holds the cumulative time; the others are for the cumulative X,Y and Z values
    private final double[]         sums;
    /**
     * Zero means no interval is open and the next signal starts one.
     */
    private       int              count;

    private double      lastTime;
    private double      nextEmit;

    public Averager( double hz, SignalVisitor sink )
    {
        this.hz = hz;

        this.sums = new double[4];
        count = 0;

        this.sink = sink;
    }

    @Override
    public void visit( Signal signal )
    {
        // don't care about out of order signals
        if ( count > 0 && signal.getTime() <= lastTime ) return;

        // the first signal opens an interval; averages are emitted every 1/hz seconds from there
        if ( count == 0 )
        {
            // The first interval ends 1/hz after the first signal; e.g. hz 50 gives 0.02 s.
            nextEmit = signal.getTime() + (1 / hz);
            sums[0] = signal.getTime();
            // Signals must carry three values: more overflow sums, and fewer leave earlier values
            // in place.
            for ( int i = 0; i < signal.getValues().length; i++ )
            {
                sums[i + 1] = signal.getValues()[i];
            }

            count = 1;
        }
        else if ( signal.getTime() < nextEmit ) // just accumulate
        {
            sums[0] += signal.getTime();
            for ( int i = 0; i < signal.getValues().length; i++ )
            {
                sums[i + 1] += signal.getValues()[i];
            }

            count++;
        }
        else // emit average and continue
        {
            // The emitted time is the mean timestamp of the interval's signals, not its boundary.
            double time = sums[0] / count;
            float x = Double.valueOf( sums[1] / count ).floatValue();
            float y = Double.valueOf( sums[2] / count ).floatValue();
            float z = Double.valueOf( sums[3] / count ).floatValue();

            sink.visit( new Sample( time, x, y, z ) );
            // Advances one period per emit, so after a gap each following signal emits a
            // one-signal average until nextEmit catches up.
            nextEmit += 1 / hz;

            // reset counts with the overshoot
            sums[0] = signal.getTime();
            for ( int i = 0; i < signal.getValues().length; i++ )
            {
                sums[i + 1] = signal.getValues()[i];
            }

            count = 1;
        }

        lastTime = signal.getTime();
    }

}
