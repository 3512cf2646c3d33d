package fi.belroza.tenderloin.model;

import fi.belroza.tenderloin.ModeUtils;

import java.util.Date;
import java.util.Locale;

/**
 * A detected leg of a trip: a TmdMode row with its validation by the user and its distance.
 */
public class Leg {

    public enum Validation { UNKNOWN, INVALID, VALID }

    private final long timestampStart;
    private final long timestampEnd;
    private final String discoveredLabel;
    private final String correctedLabel;
    private final double distance;

    /**
     * @param timestampStart start in epoch milliseconds
     * @param timestampEnd end in epoch milliseconds
     * @param discoveredLabel the detected mode
     * @param correctedLabel the mode the user validated, null when not validated
     * @param distance distance in metres
     */
    public Leg(long timestampStart, long timestampEnd, String discoveredLabel, String correctedLabel, double distance) {
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.discoveredLabel = discoveredLabel;
        this.correctedLabel = correctedLabel;
        this.distance = distance;
    }

    public long getTimestampStart() {
        return timestampStart;
    }

    public long getTimestampEnd() {
        return timestampEnd;
    }

    public String getLabel() {
        return correctedLabel != null ? correctedLabel : discoveredLabel;
    }

    public String getDiscoveredLabel() {
        return discoveredLabel;
    }

    public String getCorrectedLabel() {
        return correctedLabel;
    }

    public Validation getValidation() {
        if (correctedLabel == null) {
            return Validation.UNKNOWN;
        }
        return correctedLabel.equals(discoveredLabel) ? Validation.VALID : Validation.INVALID;
    }

    public Date getDate() {
        return new Date(timestampStart);
    }

    /**
     * @return distance in metres
     */
    public double getDistance() {
        return distance;
    }

    /**
     * @return duration in seconds
     */
    public double getDuration() {
        return (timestampEnd - timestampStart) / 1000.0;
    }

    /**
     * @return emitted CO2 in grams
     */
    public double getCo2() {
        return distance * ModeUtils.getModeEmissionFactor(getLabel());
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "Leg{%d-%d, discovered=%s, corrected=%s, %.0fm}",
                timestampStart, timestampEnd, discoveredLabel, correctedLabel, distance);
    }
}
