/*
 * Supplies its parent sync job with the rows to upload for the "tmd" data type: the content URI
 * from the provider, the syncedWithCloud column name, the _ID column, and a per-row JSON
 * conversion.
 */
package fi.belroza.tenderloin.job;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import fi.belroza.tenderloin.TenderloinContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class TmdSyncJob extends SyncJob {

    @Override
    Uri getContentUri(final Context context) {
        return TenderloinContentProvider.getTmdModeUri(context);
    }

    @Override
    String getSyncedColumnName() {
        return "syncedWithCloud";
    }

    @Override
    JSONObject toJson(final Cursor cursor) throws JSONException {
        // Maps a row's timestampStart, timestampEnd and label to start, stop and mode, and always
        // sends probabilities as an empty object.
        JSONObject jsonObject = new JSONObject();
        long from = cursor.getLong(cursor.getColumnIndex("timestampStart"));
        long to = cursor.getLong(cursor.getColumnIndex("timestampEnd"));
        String mode = cursor.getString(cursor.getColumnIndex("label"));
        jsonObject.put("start", from);
        jsonObject.put("stop", to);
        jsonObject.put("mode", mode);
        jsonObject.put("probabilities", new JSONObject());
        return jsonObject;
    }

    @Override
    long getId(final Cursor cursor) {
        // Reads the same _ID column that getIdColumnName returns, so the two must change together.
        return cursor.getLong(cursor.getColumnIndex("_ID"));
    }

    @Override
    String getIdColumnName() {
        return "_ID";
    }

    @Override
    String getDataType() {
        return "tmd";
    }

}
