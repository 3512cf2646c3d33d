package com.app.sensor.core.motion;

import com.telrerix.processing.core.source.Signal;
import com.telrerix.processing.core.source.SignalSource;
import com.telrerix.processing.core.source.SignalVisitor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MotionDetector implements SignalVisitor
{
    private static final String TAG = MotionDetector.class.getSimpleName();

    /**
     * Notify loops iterate a snapshot, so a listener added during a callback misses that event.
     */
    private final List<MotionListener> listeners = new CopyOnWriteArrayList<>();

    private final SignalSource scheduler;

    private final double hz;
    private final double[] currentSample;

    private double lastTime = -1;
    private volatile boolean started = false;
    private final double[] windowSum;
    private double totalMagnitude = 0.0;
    private int sampleCount = 0;
    private final double[][] window;
    private final double[][] previous;
    private final double[] totals;
    private int index = -1;
    private int magnitudeCount = 0;

    private int highCount = 0;
    private int fastCount = 0;
    private int slowCount = 0;

    private double totalInterval = 0.0;
    private int intervalCount = 0;
    private double startTime;

    private enum MotionState {
        UNKNOWN,
        MOBILE,
        HIGH_MOBILE,
        IMMOBILE
    };

    private MotionState state = MotionState.UNKNOWN;
    private double lowThreshold;
    private double mobileFraction;
    private Accumulator stats = new Accumulator();

    private double highFraction;
    private double highThreshold;

    // number of buckets in the rolling window, and the run lengths needed for the mobile and high mobile states
    private int windowSize() { return 8; }
    /**
     * Truncates: mobileFraction 0.5 gives 4, and classify then needs 5 consecutive buckets because
     * it compares with >.
     */
    private int mobileWindowSize() { return (int) (mobileFraction * windowSize()); }
    private int highWindowSize() { return (int) (highFraction * windowSize()); }

    private double rollingMean( double v )
    {
        totalMagnitude += v; // add the current
        // totals[index] holds the value from eight buckets earlier (zero until filled), so the sum
        // spans the latest eight buckets.
        totalMagnitude -= totals[index]; // remove the one at the index
        totals[index] = v; // replace the value at the one index

        // Divides by eight even before eight buckets exist, so early means are biased toward zero
        // until magnitudeCount reaches windowSize.
        return totalMagnitude / windowSize();
    }

    private double averageAxis( int axisIndex )
    {
        // Add, subtract, store must stay in this order, since the subtraction needs the slot's old
        // value before it is replaced.
        windowSum[axisIndex] += window[index][axisIndex];
        windowSum[axisIndex] -= previous[index][axisIndex];
        previous[index][axisIndex] = window[index][axisIndex];

        return windowSum[axisIndex] / windowSize();
    }


    public class Accumulator
    {
        private double sum;
        private int count;

        private Accumulator()
        {
            reset();
        }

        private void reset()
        {
            sum = 0.0;
            count = 0;
        }
    }

    public MotionDetector( SignalSource scheduler, double hz, double lowThreshold, double mobileFraction,
                           double highThreshold, double highFraction )
    {
        this.scheduler = scheduler;

        this.currentSample = new double[3];

        this.lastTime = -1;
        this.started = false;

        this.windowSum = new double[3];
        this.totalMagnitude = 0.0;
        this.sampleCount = 0;

        this.window = new double[windowSize()][3];
        this.previous = new double[windowSize()][3];
        this.totals = new double[windowSize()];
        this.index = -1;

        this.magnitudeCount = 0;

        this.highCount = 0;
        this.fastCount = 0;
        this.slowCount = 0;

        this.totalInterval = 0.0;
        this.intervalCount = 0;

        this.state = MotionState.UNKNOWN;
        this.lowThreshold = lowThreshold;
        this.mobileFraction = mobileFraction;

        this.stats = new Accumulator();

        this.hz = hz;
        this.highThreshold = highThreshold;
        this.highFraction = highFraction;
    }

    private void processMagnitude()
    {
        double v = 0.0;
        for ( int i = 0; i < 3; i++ )
        {
            double average = averageAxis( i );
            // The sum of absolute per-axis deviations of the closing bucket; e.g. deviations 0.1,
            // -0.2, 0.05 give 0.35.
            v += Math.abs( window[index][i] - average );
        }

        v = rollingMean( v );

        magnitudeCount++;

        // Clamped to the smallest positive double so v is never zero.
        v = v < Double.MIN_VALUE ? Double.MIN_VALUE : v;
        stats.sum += v;
        stats.count++;

        if ( magnitudeCount >= windowSize() )
        {
            classify( v );
        }
    }

    private void classify( double v )
    {
        // highCount counts consecutive buckets at or above lowThreshold (high ones included),
        // fastCount those at or above highThreshold, slowCount those below lowThreshold.
        if ( v >= highThreshold )
        {
            highCount++;
            fastCount++;
            slowCount = 0;
        }
        else if ( v >= lowThreshold )
        {
            fastCount = 0;
            highCount++;
            slowCount = 0;
        }
        else
        {
            highCount = 0;
            fastCount = 0;
            slowCount++;
        }

        final boolean sustainedMobile = highCount > mobileWindowSize();
        final boolean sustainedHighMobile = fastCount > highWindowSize();
        final boolean sustainedImmobile = slowCount > mobileWindowSize();

        final MotionState newState;
        // High mobility wins over mobility, which wins over immobility. MOBILE is not entered from
        // HIGH_MOBILE, so a drop between the thresholds keeps HIGH_MOBILE until immobility is
        // sustained.
        if ( state != MotionState.HIGH_MOBILE && sustainedHighMobile )
        {
            notifyHighMobile();
            newState = MotionState.HIGH_MOBILE;
        }
        else if ( ( state != MotionState.MOBILE && state != MotionState.HIGH_MOBILE )
                  && sustainedMobile )
        {
            notifyMobile();
            newState = MotionState.MOBILE;
        }
        else if ( state != MotionState.IMMOBILE && sustainedImmobile )
        {
            notifyImmobile();
            newState = MotionState.IMMOBILE;
        }
        else // not sustained; hence do not change the state
        {
            return;
        }

        state = newState;
    }

    private void notifyHighMobile()
    {
        for ( MotionListener listener : listeners )
        {
            listener.onHighMobile( lastTime, highThreshold, highFraction );
        }
    }

    private void notifyMobile()
    {
        for ( MotionListener listener : listeners )
        {
            listener.onMobile( lastTime, lowThreshold, mobileFraction );
        }
    }

    private void notifyImmobile()
    {
        for ( MotionListener listener : listeners )
        {
            listener.onImmobile( lastTime, lowThreshold, mobileFraction );
        }
    }

    private void notifyIdle( double queryPeriod )
    {
        for ( MotionListener listener : listeners )
        {
            listener.onIdle( lastTime, queryPeriod );
        }
    }

    private void notifyStart()
    {
        for ( MotionListener listener : listeners )
        {
            listener.onStart( lastTime );
        }
    }

    /**
     * startTime, lastTime and listeners survive a reset, so bucket boundaries stay aligned to the
     * first signal ever seen.
     */
    private void reset()
    {
        Arrays.fill( windowSum, 0.0 );
        Arrays.fill( totals, 0.0 );

        for ( double[] is : window )
        {
            Arrays.fill( is, 0.0 );
        }

        for ( double[] is : previous )
        {
            Arrays.fill( is, 0.0 );
        }

        totalMagnitude = 0.0;
        highCount = 0;
        sampleCount = 0;
        index = -1;
        highCount = 0;
        slowCount = 0;
        fastCount = 0;
        magnitudeCount = 0;

        totalInterval = 0.0;
        intervalCount = 0;

        state = MotionState.UNKNOWN;
        stats = new Accumulator();
    }

    private void update()
    {
        if ( startTime <= 0 )
        {
            startTime = lastTime;
        }

        final int secondWindow =
                (int) ( ( lastTime - startTime ) * windowSize() ) % windowSize();

        // On a bucket change the previous bucket is complete and is scored before the new slot is
        // overwritten; -1 means there is nothing to score yet.
        if ( secondWindow != index )
        {
            if ( index >= 0 )
            {
                processMagnitude();
            }

            System.arraycopy( currentSample, 0, window[secondWindow], 0, 3 );
            sampleCount = 1;
        }
        else
        {
            for ( int i = 0; i < 3; i++ )
            {
                // Incremental mean: with 3 samples averaging 2.0, a new 6.0 gives (2.0 * 3 + 6.0)
                // / 4 = 3.0.
                window[secondWindow][i] = window[secondWindow][i] * sampleCount + currentSample[i];
                window[secondWindow][i] = window[secondWindow][i] / ( sampleCount + 1 );
            }
            sampleCount++;
        }

        index = secondWindow;
    }

    public SignalSource getScheduler()
    {
        return scheduler;
    }

    @Override
    public void visit( Signal signal )
    {
        // Drops signals not strictly later than the last one, including duplicates.
        if ( signal.getTime() <= lastTime ) return;

        // listeners are told about the start only on the very first signal
        boolean firstSignal = true;
        if ( lastTime > 0.0 )
        {
            double interval = signal.getTime() - lastTime;
            totalInterval += interval;
            intervalCount++;

            if ( interval > 0.375 )
            {
                reset();
                // Runs before lastTime is updated, so onIdle gets the time of the last signal
                // before the gap, plus the gap length.
                notifyIdle( signal.getTime() - lastTime );
            }

            firstSignal = false;
        }

        // Only the first three values are used, so signals need at least three.
        System.arraycopy( signal.getValues(), 0, currentSample, 0, 3 );
        lastTime = signal.getTime();

        if ( firstSignal )
        {
            notifyStart();
        }

        update();
    }

    public void addListener( MotionListener listener )
    {
        synchronized ( listeners )
        {
            listeners.add( listener );
        }
    }

    public void start()
    {
        // Repeat calls do nothing; reset runs before subscribing so no stale buckets are scored.
        if ( started ) return;

        reset();

        scheduler.acceptScaled( this, hz );
        started = true;
    }
}
