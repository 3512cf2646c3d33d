package com.app.sensor.core.processing;

import com.telrerix.processing.core.model.Feature;
import com.b.a.a.mode.Tracker;
import com.telrerix.processing.core.source.SignalListener;
import com.telrerix.processing.core.source.SignalSource;
import com.telrerix.processing.core.source.SignalVisitor;
import com.tmd.sdk.core.util.TimeUtils;
import java.util.List;

/**
 * Connects the sensor to the tracker: start subscribes the sampler at hz, frames go to the
 * tracker, and tracker callbacks are forwarded to the optional listener, or dropped when none is
 * set.
 */
public class SessionController implements SignalListener, FrameSink
{
    private static final String TAG = SessionController.class.getSimpleName();

    private final SignalSource sensor;
    private final SignalVisitor sampler;

    private       double                     hz;
    private final Tracker tracker;

    private SignalListener listener;

    private boolean running;


    public SessionController( SignalSource sensor, SignalVisitor sampler, double hz, Tracker tracker )
    {
        this.sensor = sensor;
        this.sampler = sampler;

        this.hz = hz;

        this.tracker = tracker;
        // Registered in the constructor, so tracker callbacks reach this controller even before
        // start.
        this.tracker.setListener( this );

        this.running = false;
    }

    @Override
    public void onSample( double time )
    {
        if ( listener != null )
        {
            listener.onSample( time );
        }
    }

    @Override
    public void onSampleWithFeature( double time, Feature feature, List<Object> featureWindow )
    {
        if ( listener != null )
        {
            listener.onSampleWithFeature( time, feature, featureWindow );
        }
    }

    public void setListener( SignalListener listener )
    {
        this.listener = listener;
    }

    @Override
    public void process( Frame f )
    {
        tracker.process( f );
    }


    public boolean isRunning()
    {
        return this.running;
    }

    @Override
    public void onWindowEnd( double time )
    {
        if ( listener != null )
        {
            listener.onWindowEnd( time );
        }
    }

    public boolean isStopped()
    {
        return !isRunning();
    }

    public void start()
    {
        if ( isStopped() )
        {
            // Set before the tracker and sensor calls, so a nested start from them does nothing.
            running = true ;

            // reset the tracker state
            tracker.finish();
            tracker.reset();
            sensor.acceptScaled( sampler, hz );

            if ( listener != null )
            {
                // TimeUtils.now() is divided by 10^3; e.g. 1500 becomes 1.5.
                final double now = TimeUtils.now() / Math.pow( 10.0, 3.0 );
                listener.onSample( now );
            }
        }
    }


    public void stop()
    {
        if ( isRunning() )
        {
            running = false;

            // Unlike start, stop does not reset the tracker; the listener then gets onWindowEnd
            // with the current time.
            tracker.finish();

            sensor.accept( sampler );

            if ( listener != null )
            {
                double now = TimeUtils.now() / Math.pow( 10.0, 3.0 );
                listener.onWindowEnd( now );
            }
        }
    }
}
