/*
 * fromGoogleType converts a DetectedActivity type code into this enum. Any code without a case,
 * DetectedActivity.UNKNOWN included, falls to UNKNOWN.
 */
package fi.belroza.tenderloin.sensors;

import com.google.android.gms.location.DetectedActivity;

/**
 * The activity types of Google's activity recognition, as stored in the database.
 */
public enum ActivityType {
    /**
     * The order here need not follow Google's numeric codes, since the mapping goes by switch
     * case, not by ordinal.
     */
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    STILL,
    UNKNOWN,
    TILTING,
    WALKING,
    RUNNING;

    public static ActivityType fromGoogleType(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ON_BICYCLE;
            case DetectedActivity.ON_FOOT:
                return ON_FOOT;
            case DetectedActivity.STILL:
                return STILL;
            case DetectedActivity.TILTING:
                return TILTING;
            case DetectedActivity.WALKING:
                return WALKING;
            case DetectedActivity.RUNNING:
                return RUNNING;
            // Codes with no case here come out as UNKNOWN instead of throwing.
            default:
                return UNKNOWN;
        }
    }
}
