/*
 * Maps transport-mode labels to icon, string and colour resources and to a CO2 emission factor,
 * and formats distances and durations for display. Labels are slash-separated paths from general
 * to specific, such as "motorized/road/bus". Each mapping is an exact string switch: a label not
 * listed, including a different case or an extra level, falls to the default branch. A null label
 * throws NullPointerException, as any switch on a null String does. Also requests the
 * fine-location permission, showing a rationale dialog first when Android asks for one.
 */
package fi.belroza.tenderloin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.model.Leg;

import java.util.Locale;

public class ModeUtils {

    /**
     * Delegates on the leg's final label, not its discovered or corrected label.
     */
    public static int getModeIconRes(Leg leg) {
        return getModeIconRes(leg.getLabel());
    }

    /**
     * Parent categories have their own icons, so a partially classified leg such as
     * "motorized/rail" gets the rail icon instead of the unknown one.
     */
    public static int getModeIconRes(String mode) {
        switch (mode) {
            case "non-motorized/bicycle":
                return R.drawable.ic_tmd_mode_non_motorized_bicycle;
            case "non-motorized/pedestrian/run":
                return R.drawable.ic_tmd_mode_non_motorized_pedestrian_run;
            case "non-motorized/pedestrian/walk":
                return R.drawable.ic_tmd_mode_non_motorized_pedestrian_walk;
            case "non-motorized/pedestrian":
                return R.drawable.ic_tmd_mode_non_motorized_pedestrian;
            case "non-motorized":
                return R.drawable.ic_tmd_mode_non_motorized;
            case "motorized/road/bus":
                return R.drawable.ic_tmd_mode_motorized_road_bus;
            case "motorized/road/car":
                return R.drawable.ic_tmd_mode_motorized_road_car;
            case "motorized/rail/metro":
                return R.drawable.ic_tmd_mode_motorized_rail_metro;
            case "motorized/rail/train":
                return R.drawable.ic_tmd_mode_motorized_rail_train;
            case "motorized/rail/tram":
                return R.drawable.ic_tmd_mode_motorized_rail_tram;
            case "motorized/rail":
                return R.drawable.ic_tmd_mode_motorized_rail;
            case "motorized/road":
                return R.drawable.ic_tmd_mode_motorized_road;
            case "motorized":
                return R.drawable.ic_tmd_mode_motorized;
            case "stationary":
                return R.drawable.ic_tmd_mode_stationary;
            default:
                return R.drawable.ic_tmd_mode_unknown;
        }
    }

    /**
     * Covers the same labels as the icon and colour tables, so adding a mode means adding a case
     * to all three.
     */
    public static int getModeLabelRes(String mode) {
        switch (mode) {
            case "non-motorized/bicycle":
                return R.string.non_motorized_bicycle;
            case "non-motorized/pedestrian/run":
                return R.string.non_motorized_pedestrian_run;
            case "non-motorized/pedestrian/walk":
                return R.string.non_motorized_pedestrian_walk;
            case "non-motorized/pedestrian":
                return R.string.non_motorized_pedestrian;
            case "non-motorized":
                return R.string.non_motorized;
            case "motorized/road/bus":
                return R.string.motorized_road_bus;
            case "motorized/road/car":
                return R.string.motorized_road_car;
            case "motorized/rail/metro":
                return R.string.motorized_rail_metro;
            case "motorized/rail/train":
                return R.string.motorized_rail_train;
            case "motorized/rail/tram":
                return R.string.motorized_rail_tram;
            case "motorized/rail":
                return R.string.motorized_rail;
            case "motorized/road":
                return R.string.motorized_road;
            case "motorized":
                return R.string.motorized;
            case "stationary":
                return R.string.stationary;
            default:
                return R.string.unknown;
        }
    }

    public static int getModeColorRes(Leg leg) {
        return getModeColorRes(leg.getLabel());
    }

    /**
     * Gives the resource id only. Callers resolve it to a colour value, as LegListAdapter does
     * through ContextCompat.
     */
    public static int getModeColorRes(String mode) {
        switch (mode) {
            case "non-motorized/bicycle":
                return R.color.non_motorized_bicycle;
            case "non-motorized/pedestrian/run":
                return R.color.non_motorized_pedestrian_run;
            case "non-motorized/pedestrian/walk":
                return R.color.non_motorized_pedestrian_walk;
            case "non-motorized/pedestrian":
                return R.color.non_motorized_pedestrian;
            case "non-motorized":
                return R.color.non_motorized;
            case "motorized/road/bus":
                return R.color.motorized_road_bus;
            case "motorized/road/car":
                return R.color.motorized_road_car;
            case "motorized/rail/metro":
                return R.color.motorized_rail_metro;
            case "motorized/rail/train":
                return R.color.motorized_rail_train;
            case "motorized/rail/tram":
                return R.color.motorized_rail_tram;
            case "motorized/rail":
                return R.color.motorized_rail;
            case "motorized/road":
                return R.color.motorized_road;
            case "motorized":
                return R.color.motorized;
            case "stationary":
                return R.color.stationary;
            default:
                return R.color.unknown;
        }
    }

    // grams of CO2 per metre travelled
    public static double getModeEmissionFactor(String mode) {
        // For example, a 5000 m car leg gives 5000 × 0.171 = 855 g. Non-motorized, stationary and
        // unlisted labels fall to the default of 0.0, so they add no emissions.
        switch (mode) {
            case "motorized/road/bus":
                return 0.105;
            case "motorized/road/car":
                return 0.171;
            case "motorized/rail/metro":
                return 0.028;
            case "motorized/rail/train":
                return 0.041;
            case "motorized/rail/tram":
                return 0.029;
            case "motorized/rail":
                return 0.035;
            case "motorized/road":
                return 0.14;
            case "motorized":
                return 0.1;
            default:
                return 0.0;
        }
    }

    /**
     * Below 1000 it prints whole metres, otherwise kilometres with one decimal: 1234 gives
     * "1.2km", while 999.6 rounds to "1000m". Locale.ENGLISH keeps the decimal point independent
     * of the device locale.
     */
    public static String formatDistance(double meters) {
        if (meters < 1000) {
            return String.format(Locale.ENGLISH, "%.0fm", meters);
        } else {
            return String.format(Locale.ENGLISH, "%.1fkm", meters / 1000.0);
        }
    }

    /**
     * Delegates unchanged to the SDK's TimeUtils, so the display format is defined there.
     */
    public static String toDisplayDuration(double seconds) {
        return com.tmd.sdk.core.util.TimeUtils.formatDuration(seconds);
    }

    public static void requestLocationPermission(Activity activity) {
        // This is true when the user has already denied the permission once and did not choose not
        // to be asked again. In that case the explanation is shown before asking.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The request is made only from the positive button, so dismissing the dialog another
            // way asks nothing. In either branch the answer arrives in the activity's
            // onRequestPermissionsResult with request code 6655.
            new AlertDialog.Builder(activity).setTitle(R.string.title_location_permission).setMessage(R.string.text_location_permission).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            6655);
                }
            }).create().show();
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    6655);
        }
    }

}
