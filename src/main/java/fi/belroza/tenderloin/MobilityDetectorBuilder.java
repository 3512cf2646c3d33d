/*
 * Fluent builder that collects tuning values for a MotionDetector and then constructs it. The
 * defaults are 8.0 hz, low threshold 0.2, mobile fraction 2.0, high threshold 0.7 and high
 * fraction 4.0. Each setter overrides one value and returns the builder for chaining. build()
 * needs either a signal source or a context, and with only a context it creates an
 * AccelerometerManager as the source.
 */
package fi.belroza.tenderloin;

import android.content.Context;

import com.app.sensor.core.motion.MotionDetector;
import com.telrerix.processing.core.source.SignalSource;

public final class MobilityDetectorBuilder {

    // No setter assigns this, so build() falls back to the context
    private SignalSource sensorProvider;
    private Context context;
    private double hz = 8.0;
    private double lowThreshold = 0.2;
    private double mobileFraction = 2.0;
    private double highThreshold = 0.7;
    private double highFraction = 4.0;

    public static MobilityDetectorBuilder create() {
        return new MobilityDetectorBuilder();
    }

    public MobilityDetectorBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public MobilityDetectorBuilder setLowThreshold(double threshold) {
        this.lowThreshold = threshold;
        return this;
    }

    /**
     * The signal source takes precedence over the context. With neither set, build throws
     * UnsupportedOperationException.
     */
    public MotionDetector build() {
        if (sensorProvider != null) {
            return new MotionDetector(sensorProvider, hz, lowThreshold, mobileFraction, highThreshold, highFraction);
        } else if (context != null) {
            // Each call to build creates a new AccelerometerManager, so two builds give two
            // independent sources.
            AccelerometerManager provider = new AccelerometerManager(context);
            return new MotionDetector(provider, hz, lowThreshold, mobileFraction, highThreshold, highFraction);
        } else {
            throw new UnsupportedOperationException("Cannot create a mobility detector without a sensor event provider or a context");
        }
    }

    public MobilityDetectorBuilder setMobileFraction(double mobileFraction) {
        this.mobileFraction = mobileFraction;
        return this;
    }

    public MobilityDetectorBuilder setHighThreshold(double threshold) {
        this.highThreshold = threshold;
        return this;
    }

    public MobilityDetectorBuilder setHighFraction(double highFraction) {
        this.highFraction = highFraction;
        return this;
    }
}
