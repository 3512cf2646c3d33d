package fi.belroza.tenderloin.job;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import fi.belroza.app.tartu.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the rows of one data type that are not yet synced to the cloud, and marks them synced.
 */
public abstract class SyncJob {

    private static final String TAG = SyncJob.class.getSimpleName();

    abstract Uri getContentUri(Context context);

    abstract String getSyncedColumnName();

    abstract JSONObject toJson(Cursor cursor) throws JSONException;

    abstract long getId(Cursor cursor);

    abstract String getIdColumnName();

    abstract String getDataType();

    static String getCloudUrl(final Context context) {
        return context.getSharedPreferences("tenderloin", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.settings_cloud_url_key), "http://localhost:8080");
    }

    /**
     * @return true when every unsynced row was uploaded and marked, or there was none
     */
    boolean sync(final Context context) {
        JSONArray records = new JSONArray();
        List<String> ids = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(getContentUri(context), null,
                getSyncedColumnName() + " = 0", null, null);
        // A null cursor is reported as failure, not as nothing to send.
        if (cursor == null) {
            return false;
        }
        // Rows are read completely before any upload, keeping records and ids index-aligned; one
        // row that fails to convert aborts the batch with nothing sent or marked.
        try {
            while (cursor.moveToNext()) {
                records.put(toJson(cursor));
                ids.add(String.valueOf(getId(cursor)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not convert " + getDataType() + " to JSON: " + e.getMessage());
            return false;
        } finally {
            cursor.close();
        }
        // No unsynced rows: success without a request.
        if (ids.isEmpty()) {
            return true;
        }
        HttpURLConnection connection = null;
        try {
            connection =
                    (HttpURLConnection) new URL(getCloudUrl(context) + "/" + getDataType()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            // The whole batch goes as one JSON array in a single POST body.
            out.write(records.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Any reply outside 2xx leaves every row unsynced, so the next run sends them all
            // again.
            if (code < 200 || code >= 300) {
                Log.e(TAG, String.format(Locale.ENGLISH, "Upload of %s refused with %d", getDataType(), code));
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Upload of " + getDataType() + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Rows are marked only after a 2xx reply, and only those whose ids were read; rows added
        // since the query stay at 0.
        ContentValues values = new ContentValues();
        values.put(getSyncedColumnName(), 1);
        int updated = context.getContentResolver().update(getContentUri(context), values,
                getIdColumnName() + " IN (" + TextUtils.join(",", ids) + ")", null);
        Log.d(TAG, String.format(Locale.ENGLISH, "%d %s rows synced with the cloud", updated, getDataType()));
        return true;
    }
}
