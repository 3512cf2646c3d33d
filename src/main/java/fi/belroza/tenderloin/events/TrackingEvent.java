package fi.belroza.tenderloin.events;

/**
 * Posted when the user turns tracking on or off.
 */
public class TrackingEvent {
    private final boolean tracking;

    public TrackingEvent(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }
}
