package com.app.sensor.core.processing;

import com.telrerix.processing.core.source.Signal;
import com.telrerix.processing.core.source.SignalVisitor;
import com.tmd.sdk.core.util.TimeUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * a frame builder is a sink and a source of sorts; needs to be associated as a sink with a signal collector;
 * in return it will generate frames of the specified size (doing proper buffering etc) and pass them to the specified
 * target;
 */
public class FrameBuilder implements SignalVisitor
{
    private final int             windowSize;
    private final int             hopSize;

    private final List<Signal> buffer;
    private final FrameSink       sink;


    public FrameBuilder( int windowSize, int hopSize, FrameSink target )
    {
        this.windowSize = windowSize;
        this.hopSize = hopSize;

        this.sink = target;

        this.buffer = new ArrayList<>();
    }

    @Override
    public void visit( Signal signal )
    {
        this.buffer.add( signal );

        // hopSize must be between 1 and windowSize: zero lets the buffer grow past windowSize so
        // no frame follows, and a larger value makes remove fail. Each frame leaves windowSize -
        // hopSize signals, e.g. 128 and 64 give 50% overlap.
        if ( buffer.size() == windowSize )
        {
            // Axis-major layout, window[axis][sample].
            double[][] window = new double[3][windowSize];

            for ( int i = 0; i < windowSize; i++ )
            {
                window[0][i] = buffer.get( i ).getValues()[0];
                window[1][i] = buffer.get( i ).getValues()[1];
                window[2][i] = buffer.get( i ).getValues()[2];
            }

            sink.process( new Frame( TimeUtils.now(), buffer.get( 0 ).getTime(), buffer.get( windowSize - 1 ).getTime(), window ) );

            for ( int i = 0; i < hopSize; i++ )
            {
                buffer.remove( 0 );
            }
        }
    }
}
