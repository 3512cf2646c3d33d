/*
 * Supplies SyncJob with the tracking table's details: its content URI, its sync-flag and id
 * columns, its data type label, and how one cursor row becomes a JSON object.
 */
package fi.belroza.tenderloin.job;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import fi.belroza.tenderloin.TenderloinContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingSyncJob extends SyncJob {

    @Override
    Uri getContentUri(final Context context) {
        return TenderloinContentProvider.getTrackingUri(context);
    }

    @Override
    String getSyncedColumnName() {
        return "syncedWithCloud";
    }

    @Override
    JSONObject toJson(final Cursor cursor) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The column is timestamp_ but the JSON key is timestamp.
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp_"));
        // The status column is stored as an integer; only 1 maps to true, any other value to
        // false.
        boolean isOn = cursor.getInt(cursor.getColumnIndex("status")) == 1;
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("isOn", isOn);
        return jsonObject;
    }

    @Override
    long getId(final Cursor cursor) {
        // Must read the same column that getIdColumnName returns.
        return cursor.getLong(cursor.getColumnIndex("_ID"));
    }

    @Override
    String getIdColumnName() {
        return "_ID";
    }

    @Override
    String getDataType() {
        return "tracking";
    }

}
