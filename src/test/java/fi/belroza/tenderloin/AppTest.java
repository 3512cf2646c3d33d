package fi.belroza.tenderloin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cyvinia.us.androidtoggleswitch.widgets.ToggleSwitchItem;
import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.events.TrackingEvent;
import fi.belroza.tenderloin.events.UploadEvent;
import fi.belroza.tenderloin.model.Leg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);

    /**
     * Reads each tracking row's status and checks its timestamp_ lies within a minute of now.
     */
    private List<Integer> trackingStatuses() {
        List<Integer> statuses = new ArrayList<>();
        Cursor cursor = resolver.query(TenderloinContentProvider.getTrackingUri(app), null, null, null, null);
        while (cursor.moveToNext()) {
            statuses.add(cursor.getInt(cursor.getColumnIndex("status")));
            assertEquals(System.currentTimeMillis(), cursor.getLong(cursor.getColumnIndex("timestamp_")), 60000);
        }
        cursor.close();
        return statuses;
    }

    /**
     * Text of the notification posted under id 1024.
     */
    private String notificationText() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(1024).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serviceTracksAndShowsItInItsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create(), then startCommand with flags 0 and start id 1.
        ServiceController<TenderloinService> service = Robolectric.buildService(TenderloinService.class).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification uses this channel, which must also be registered with
        // NotificationManager.
        assertEquals("fi.belroza.tenderloin.channel", foreground.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("fi.belroza.tenderloin.channel"));
        assertEquals("Tracking is on", notificationText());

        // Each TrackingEvent rewrites the text and adds a tracking row, 1 for on and 0 for off,
        // after the 1 written at start.
        EventBus.getDefault().post(new TrackingEvent(false));
        assertEquals("Tracking is off", notificationText());
        EventBus.getDefault().post(new TrackingEvent(true));
        assertEquals("Tracking is on", notificationText());
        assertEquals(Arrays.asList(1, 0, 1), trackingStatuses());

        // A sticky UploadEvent switches the text to the upload time, formatted in the default time
        // zone as the expectation is.
        long uploaded = 1765000000000L;
        EventBus.getDefault().postSticky(new UploadEvent(uploaded));
        assertEquals("Last upload on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(uploaded)),
                notificationText());

        // Stopping adds one more row with status 0.
        TenderloinService.stop(app);
        assertEquals(Arrays.asList(1, 0, 1, 0), trackingStatuses());
        service.destroy();
        // the destroyed service hears no more of the GNSS
        shadowOf(locationManager).simulateGnssStatusStopped();
        // Runs pending main-looper work so any late callback would have written its row before the
        // count.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(1, 0, 1, 0), trackingStatuses());
        // The default EventBus outlives this test; a sticky event left behind would be delivered
        // to later subscribers.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void insertMode(long start, long end, String label) {
        ContentValues values = new ContentValues();
        values.put("timestampStart", start);
        values.put("timestampEnd", end);
        values.put("label", label);
        resolver.insert(TenderloinContentProvider.getTmdModeUri(app), values);
    }

    private void insertLocation(long time, double latitude) {
        ContentValues values = new ContentValues();
        values.put("timestamp", time);
        values.put("latitude", latitude);
        // Only latitude varies, so the distance is purely north-south.
        values.put("longitude", 26.72);
        values.put("accuracy", 5);
        resolver.insert(TenderloinContentProvider.getGoogleLocationUri(app), values);
    }

    /**
     * Measures and lays out at 1080 x 1920 so the layout manager creates the row views; before a
     * layout, findViewByPosition has nothing to return.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mainActivityListsLegsAndSavesTheCorrection() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Times are milliseconds: the bus lasts 600 s, shown as "10m 00s", the walk 150 s, "2m
        // 30s".
        insertMode(1000000L, 1600000L, "motorized/road/bus");
        insertMode(2000000L, 2150000L, "non-motorized/pedestrian/walk");
        insertLocation(2000000L, 58.3800);
        // The walk covers the first two fixes, 0.0045 degrees of latitude apart, about 500 m,
        // shown as "501m".
        insertLocation(2100000L, 58.3845);
        insertLocation(2200000L, 58.3900); // after the walk
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup() starts the tracking service and the switch reads on.
        assertEquals(TenderloinService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(((Switch) activity.findViewById(R.id.tracking_switch)).isChecked());

        RecyclerView list = activity.findViewById(R.id.leg_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The later walk comes first in the list.
        View walk = row(list, 0);
        assertEquals("501m", text(walk, R.id.distance_text_view));
        assertEquals("2m 30s", text(walk, R.id.duration_text_view));
        assertEquals("0.0g", text(walk, R.id.co2_text_view));
        assertEquals(new SimpleDateFormat("EEE d MMM HH:mm", Locale.ENGLISH).format(new Date(2000000L)),
                text(walk, R.id.date_text_view));
        assertEquals("10m 00s", text(row(list, 1), R.id.duration_text_view));

        walk.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView modes = dialog.getListView();
        assertEquals("Run", modes.getAdapter().getItem(1));
        // Picking Run saves one validation row with the leg's times, the discovered label and the
        // corrected one.
        modes.performItemClick(null, 1, 1);

        Cursor cursor = resolver.query(TenderloinContentProvider.getTmdValidationUri(app), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(2000000L, cursor.getLong(cursor.getColumnIndex("timestampStart")));
        assertEquals(2150000L, cursor.getLong(cursor.getColumnIndex("timestampEnd")));
        assertEquals("non-motorized/pedestrian/walk", cursor.getString(cursor.getColumnIndex("discoveredLabel")));
        assertEquals("non-motorized/pedestrian/run", cursor.getString(cursor.getColumnIndex("correctedLabel")));
        cursor.close();
        // The row shows the corrected and former mode icons and hides the plain activity icon.
        View corrected = row(list, 0);
        assertEquals(View.VISIBLE, corrected.findViewById(R.id.corrected_activity_icon).getVisibility());
        assertEquals(View.VISIBLE, corrected.findViewById(R.id.discovered_activity_before_correction_icon).getVisibility());
        assertEquals(View.GONE, corrected.findViewById(R.id.activity_icon).getVisibility());

        ((Switch) activity.findViewById(R.id.tracking_switch)).setChecked(false);
        controller.pause().stop().destroy();
    }

    @Test
    public void legListAdapterShowsEachValidation() {
        // Not validated, confirmed and corrected: a null, an equal and a different second label.
        List<Leg> legs = Arrays.asList(
                new Leg(0, 60000, "motorized/road/car", null, 2000),
                new Leg(0, 60000, "motorized/road/car", "motorized/road/car", 2000),
                new Leg(0, 60000, "motorized/road/car", "motorized/rail/tram", 2000));
        LegListAdapter adapter = new LegListAdapter(legs, null);
        FrameLayout parent = new FrameLayout(app);
        int[] validationIcons = {R.drawable.ic_leg_not_yet_validated, R.drawable.ic_leg_validated, R.drawable.ic_leg_invalidated};
        for (int i = 0; i < 3; i++) {
            // A fresh holder per position keeps one binding from showing through the next.
            LegListAdapter.LegViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(validationIcons[i], shadowOf(holder.validationIcon.getDrawable()).getCreatedFromResId());
            assertEquals(i == 2 ? View.GONE : View.VISIBLE, holder.activityIcon.getVisibility());
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, holder.correctedIcon.getVisibility());
            // CO2 follows the corrected label: 342.0g for car, 58.0g for tram, over the same 2000.
            assertEquals(i == 2 ? "58.0g" : "342.0g", holder.co2Text.getText().toString());
        }
    }

    @Test
    public void modeUtilsTextsAndDefaults() {
        assertEquals("850m", ModeUtils.formatDistance(850));
        // One decimal above 1000 m: 1234 gives "1.2km".
        assertEquals("1.2km", ModeUtils.formatDistance(1234));
        assertEquals("45s", ModeUtils.toDisplayDuration(45));
        // 3900 s is 65 minutes: "1h 05m".
        assertEquals("1h 05m", ModeUtils.toDisplayDuration(3900));
        // An unknown mode falls back to the unknown icon, label and color, and an emission factor
        // of 0.
        assertEquals(R.drawable.ic_tmd_mode_unknown, ModeUtils.getModeIconRes("flying"));
        assertEquals(R.string.unknown, ModeUtils.getModeLabelRes("flying"));
        assertEquals(R.color.unknown, ModeUtils.getModeColorRes("flying"));
        assertEquals(0.0, ModeUtils.getModeEmissionFactor("flying"), 0);
        // getLabel() returns the corrected label when set, so "stationary" shows as Walk.
        assertEquals("Walk", app.getString(ModeUtils.getModeLabelRes(new Leg(0, 1, "stationary", "non-motorized/pedestrian/walk", 0).getLabel())));
    }

    @Test
    public void permissionIsExplainedWhenARationaleIsDue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ModeUtils.requestLocationPermission(activity);
        // With no rationale due, the permission is requested at once with code 6655.
        assertEquals(6655, shadowOf(activity).getLastRequestedPermission().requestCode);

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        ModeUtils.requestLocationPermission(second);
        // With a rationale due, a dialog comes first and nothing is requested until its positive
        // button.
        assertNull(shadowOf(second).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request follows on the main looper, so that is run before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(6655, shadowOf(second).getLastRequestedPermission().requestCode);
    }

    @Test
    public void contentProviderHandlesEachTable() {
        Object[][] tables = {
                {TenderloinContentProvider.getGoogleActivityUri(app), "google.activity", new String[]{"timestamp", "firstActivityType", "firstActivityConfidence"}},
                {TenderloinContentProvider.getGoogleLocationUri(app), "google.location", new String[]{"timestamp", "latitude", "longitude", "accuracy"}},
                {TenderloinContentProvider.getTmdModeUri(app), "tmd.mode", new String[]{"timestampStart", "timestampEnd", "label"}},
                {TenderloinContentProvider.getTrackingUri(app), "tracking", new String[]{"timestamp_", "status"}},
                {TenderloinContentProvider.getTmdValidationUri(app), "tmd.validation", new String[]{"timestampStart", "timestampEnd", "discoveredLabel"}},
        };
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            ContentValues values = new ContentValues();
            for (String column : (String[]) table[2]) {
                values.put(column, "1");
            }
            int notified = shadowOf(resolver).getNotifiedUris().size();
            Uri first = resolver.insert(uri, values);
            // Inserting must notify the table URI; the size taken before the insert indexes the
            // new entry.
            assertEquals(uri, shadowOf(resolver).getNotifiedUris().get(notified).uri);
            resolver.insert(uri, values);
            // Table URIs report the dir MIME type and row URIs the item type, both ending in the
            // table name.
            assertEquals("vnd.android.cursor.dir/vnd.fi.belroza.tenderloin." + table[1], resolver.getType(uri));
            assertEquals("vnd.android.cursor.item/vnd.fi.belroza.tenderloin." + table[1], resolver.getType(first));
            assertEquals(2, count(uri, null));
            assertEquals(1, count(first, null));

            ContentValues synced = new ContentValues();
            synced.put("syncedWithCloud", 1);
            // Updates and deletes on a row URI touch that row only; on the table URI the selection
            // picks the other one.
            assertEquals(1, resolver.update(first, synced, null, null));
            assertEquals(1, count(uri, "syncedWithCloud = 1"));
            assertEquals(1, resolver.update(uri, synced, "syncedWithCloud = 0", null));
            assertEquals(1, resolver.delete(first, "syncedWithCloud = 1", null));
            assertEquals(1, resolver.delete(uri, "syncedWithCloud = 1", null));
            assertEquals(0, count(uri, null));
            // Inserting through a row URI throws UnsupportedOperationException.
            try {
                resolver.insert(first, values);
                fail("inserted into " + first);
            } catch (UnsupportedOperationException expected) {
                // only tables take inserts
            }
        }
        Uri unknown = Uri.parse("content://" + TenderloinContentProvider.getAuthority(app) + "/unknown");
        // An unknown path has no type, and a query on it throws IllegalArgumentException.
        assertNull(resolver.getType(unknown));
        try {
            resolver.query(unknown, null, null, null, null);
            fail("queried " + unknown);
        } catch (IllegalArgumentException expected) {
            // unsupported
        }
    }

    private int count(Uri uri, String selection) {
        Cursor cursor = resolver.query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private SQLiteDatabase upgradeFrom(int version, String locationColumns) {
        // Deleting first gives each call a fresh file; mkdirs because the databases directory may
        // not exist before anything was opened.
        app.deleteDatabase("tenderloin.db");
        app.getDatabasePath("tenderloin.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tenderloin.db"), null);
        old.execSQL("CREATE TABLE GoogleLocation (_ID INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL,"
                + " syncedWithCloud INTEGER DEFAULT 0, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy INTEGER NOT NULL"
                + locationColumns + ")");
        // setVersion writes the user version the helper reads on opening, so 2 or 3 leads to its
        // upgrade to 4.
        old.setVersion(version);
        old.close();
        return new DatabaseHelper(app).getWritableDatabase();
    }

    @Test
    public void databaseUpgradesFromVersionsTwoAndThree() {
        // Version 2 has no provider column, version 3 has one; both must end at 4 with provider on
        // GoogleLocation and with TrackingStatus and TmdValidation tables.
        for (SQLiteDatabase db : new SQLiteDatabase[]{upgradeFrom(2, ""), upgradeFrom(3, ", provider TEXT")}) {
            assertEquals(4, db.getVersion());
            db.execSQL("INSERT INTO GoogleLocation (timestamp, latitude, longitude, accuracy, provider) VALUES (1, 2, 3, 4, 'gps')");
            db.execSQL("INSERT INTO TrackingStatus (timestamp_, status) VALUES (1, 1)");
            db.execSQL("INSERT INTO TmdValidation (timestampStart, timestampEnd, discoveredLabel) VALUES (1, 2, 'car')");
            db.close();
        }
    }

    /**
     * Supplies a ListView with android.R.id.list, the view getListView() is expected to return.
     */
    public static class SettingsActivity extends DelegatePreferenceActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout layout = new FrameLayout(this);
            ListView list = new ListView(this);
            list.setId(android.R.id.list);
            layout.addView(list);
            setContentView(layout);
        }
    }

    @Test
    public void delegatePreferenceActivityHasTheSupportActionBar() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        activity.setTitle("Settings");
        // setTitle reaches the support action bar.
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertSame(activity.findViewById(android.R.id.list), activity.getListView());
    }

    @Test
    public void toggleSwitchItemShowsAndHidesItsSeparator() {
        // Built from the app context, so the real layout is inflated.
        ToggleSwitchItem item = new ToggleSwitchItem(app);
        assertNotNull(item.getTextView());
        item.showSeparator();
        assertEquals(View.VISIBLE, item.getSeparator().getVisibility());
        item.hideSeparator();
        assertEquals(View.INVISIBLE, item.getSeparator().getVisibility());
        // The separator is a direct child of the item's root view.
        assertSame(item.getView(), item.getSeparator().getParent());
    }
}
