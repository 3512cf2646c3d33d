/*
 * Shows the tracking switch and the detected legs, and lets the user correct a leg's mode.
 * onCreate requests location permission when it is missing, starts the service and wires the
 * switch to post TrackingEvents. onResume and each saved correction rebuild the list from the
 * content provider, joining each mode row with its newest validation and with the distance over
 * its recorded locations.
 */
package fi.belroza.tenderloin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.events.TrackingEvent;
import fi.belroza.tenderloin.model.Leg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * The start screen: the tracking switch and the detected legs, which the user validates by a click.
 */
public class MainActivity extends Activity implements LegListAdapter.OnLegClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * A dialog item's index picks the key stored as correctedLabel, so this order is also the
     * order shown.
     */
    private static final String[] MODES = {
            "non-motorized/pedestrian/walk", "non-motorized/pedestrian/run", "non-motorized/bicycle",
            "motorized/road/bus", "motorized/road/car", "motorized/rail/metro", "motorized/rail/train",
            "motorized/rail/tram", "stationary"
    };
    /**
     * The adapter holds this same list: loadLegs refills it in place and notifies the adapter, so
     * it must not be reassigned.
     */
    private final List<Leg> legs = new ArrayList<>();
    private LegListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The service starts right after this, without waiting for the answer to the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ModeUtils.requestLocationPermission(this);
        }
        TenderloinService.start(this);

        Switch trackingSwitch = findViewById(R.id.tracking_switch);
        // Set before the listener is attached, so this starting value posts no TrackingEvent; the
        // switch reads on at every creation.
        trackingSwitch.setChecked(true);
        trackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EventBus.getDefault().post(new TrackingEvent(isChecked));
            }
        });

        RecyclerView legList = findViewById(R.id.leg_list);
        legList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LegListAdapter(legs, this);
        legList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up legs and validations written while the screen was hidden.
        loadLegs();
    }

    private void loadLegs() {
        legs.clear();
        // Newest start first. A null cursor leaves the list empty, but the adapter is still
        // notified.
        Cursor modes = getContentResolver().query(TenderloinContentProvider.getTmdModeUri(this), null, null, null,
                "timestampStart DESC");
        if (modes != null) {
            while (modes.moveToNext()) {
                long start = modes.getLong(modes.getColumnIndex("timestampStart"));
                long end = modes.getLong(modes.getColumnIndex("timestampEnd"));
                String label = modes.getString(modes.getColumnIndex("label"));
                // Each row costs two more queries, one for its validation and one for its
                // distance, so n modes take 2n + 1 queries.
                legs.add(new Leg(start, end, label, getCorrectedLabel(start, end), getDistance(start, end)));
            }
            modes.close();
        }
        adapter.notifyDataSetChanged();
    }

    private String getCorrectedLabel(long start, long end) {
        String corrected = null;
        // Matches a leg on both exact timestamps. Among several rows the highest _ID wins, and no
        // match yields null, which Leg treats as UNKNOWN validation.
        Cursor validations = getContentResolver().query(TenderloinContentProvider.getTmdValidationUri(this), null,
                "timestampStart = ? AND timestampEnd = ?", new String[]{String.valueOf(start), String.valueOf(end)},
                "_ID DESC");
        if (validations != null) {
            if (validations.moveToFirst()) {
                corrected = validations.getString(validations.getColumnIndex("correctedLabel"));
            }
            validations.close();
        }
        return corrected;
    }

    // metres along the recorded locations within the leg
    private double getDistance(long start, long end) {
        double distance = 0;
        // Both bounds are inclusive; with no sort order, the fixes are summed in whatever order
        // the provider returns them.
        Cursor locations = getContentResolver().query(TenderloinContentProvider.getGoogleLocationUri(this), null,
                "timestamp >= ? AND timestamp <= ?", new String[]{String.valueOf(start), String.valueOf(end)}, null);
        if (locations != null) {
            double[] previous = null;
            float[] result = new float[1];
            while (locations.moveToNext()) {
                double[] current = {locations.getDouble(locations.getColumnIndex("latitude")),
                        locations.getDouble(locations.getColumnIndex("longitude"))};
                if (previous != null) {
                    // Adds the straight-line metres between consecutive fixes: for example, fixes
                    // A, B and C give AB + BC, and zero or one fix gives 0.
                    Location.distanceBetween(previous[0], previous[1], current[0], current[1], result);
                    distance += result[0];
                }
                previous = current;
            }
            locations.close();
        }
        return distance;
    }

    @Override
    public void onLegClick(int position, final Leg leg) {
        // Item i shows the localized name of MODES[i], so which indexes MODES directly.
        String[] names = new String[MODES.length];
        for (int i = 0; i < MODES.length; i++) {
            names[i] = getString(ModeUtils.getModeLabelRes(MODES[i]));
        }
        new AlertDialog.Builder(this).setTitle(R.string.title_correct_leg)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveValidation(leg, MODES[which]);
                    }
                }).show();
    }

    private void saveValidation(Leg leg, String correctedLabel) {
        ContentValues values = new ContentValues();
        values.put("timestampStart", leg.getTimestampStart());
        values.put("timestampEnd", leg.getTimestampEnd());
        values.put("discoveredLabel", leg.getDiscoveredLabel());
        values.put("correctedLabel", correctedLabel);
        // Every click inserts a new row, even for a leg already corrected; getCorrectedLabel then
        // reads the row with the highest _ID.
        Uri insertedUri = getContentResolver().insert(TenderloinContentProvider.getTmdValidationUri(this), values);
        if (insertedUri != null) {
            long id = ContentUris.parseId(insertedUri);
            Log.d(TAG, String.format(Locale.ENGLISH, "Tmd validation %d added to the database", id));
        } else {
            Log.e(TAG, "Tmd validation not added to the database");
        }
        // Reloads whether or not the insert succeeded, so the list shows what the provider holds.
        loadLegs();
    }
}
