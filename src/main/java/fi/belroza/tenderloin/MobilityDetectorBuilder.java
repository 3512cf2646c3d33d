package fi.belroza.tenderloin;

import android.content.Context;

import com.app.sensor.core.motion.MotionDetector;
import com.telrerix.processing.core.source.SignalSource;

public final class MobilityDetectorBuilder {

    // No setter assigns this, so build() falls back to the context
    private SignalSource sensorProvider;
    private Context context;
    private double windowSeconds = 8.0;
    private double confidenceThreshold = 0.2;
    private double minDuration = 2.0;
    private double probabilityThreshold = 0.7;
    private double smoothingFactor = 4.0;

    public static MobilityDetectorBuilder create() {
        return new MobilityDetectorBuilder();
    }

    public MobilityDetectorBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public MobilityDetectorBuilder setConfidenceThreshold(double threshold) {
        this.confidenceThreshold = threshold;
        return this;
    }

    public MotionDetector build() {
        if (sensorProvider != null) {
            return new MotionDetector(sensorProvider, windowSeconds, confidenceThreshold, minDuration, probabilityThreshold, smoothingFactor);
        } else if (context != null) {
            AccelerometerManager provider = new AccelerometerManager(context);
            return new MotionDetector(provider, windowSeconds, confidenceThreshold, minDuration, probabilityThreshold, smoothingFactor);
        } else {
            throw new UnsupportedOperationException("Cannot create a mobility detector without a sensor event provider or a context");
        }
    }

    public MobilityDetectorBuilder setMinDuration(double minDuration) {
        this.minDuration = minDuration;
        return this;
    }

    public MobilityDetectorBuilder setProbabilityThreshold(double threshold) {
        this.probabilityThreshold = threshold;
        return this;
    }

    public MobilityDetectorBuilder setSmoothingFactor(double smoothingFactor) {
        this.smoothingFactor = smoothingFactor;
        return this;
    }
}
