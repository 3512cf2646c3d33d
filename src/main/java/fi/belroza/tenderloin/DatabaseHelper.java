/*
 * Opens a local SQLite database and keeps its schema at version 4. A fresh install gets all five
 * tables at once from onCreate. An existing install is brought forward by onUpgrade, which runs
 * each step whose threshold the old version has not yet passed, so a jump from 2 to 4 runs both
 * steps in order. Downgrades leave the schema and data as they are. Every table carries a
 * syncedWithCloud flag that defaults to 0.
 */
package fi.belroza.tenderloin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class is a wrapper for the tenderloin database
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(final Context context) {
        // The version number drives the callbacks: raising it runs onUpgrade on existing
        // databases, so onCreate and the upgrade steps must end in the same schema.
        super(context, "tenderloin.db", null, 4);
    }

    /**
     * The empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so an
     * older build opens a newer database unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVresion, int newVersion) {
        // Do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, 2 to 4 adds the column, while 3 to 4 skips it. Fresh installs never get
        // here because onCreate already defines provider, and unlike the creates below, ADD COLUMN
        // would fail if the column already existed.
        if (newVersion > 2 && oldVersion <= 2) {
            String sql = "ALTER TABLE GoogleLocation ADD COLUMN provider TEXT";
            db.execSQL(sql);
            Log.i(TAG, "Altered table to get the provider of the location data");
        }

        // Runs for any start at version 3 or below, for example 1 to 4 after the step above. IF
        // NOT EXISTS makes the creates harmless if the tables are already present.
        if (newVersion > 3 && oldVersion <= 3) { // Table for the tracking status and table for the validation by the user
            String[] sql = {
                    "CREATE TABLE IF NOT EXISTS TrackingStatus (" +
                            "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                            " timestamp_ INTEGER NOT NULL," +
                            " status INTEGER NOT NULL," +
                            " syncedWithCloud INTEGER DEFAULT 0);",
                    "CREATE TABLE IF NOT EXISTS TmdValidation (" +
                            "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                            " timestampStart INTEGER NOT NULL," +
                            " timestampEnd INTEGER NOT NULL," +
                            " discoveredLabel TEXT NOT NULL," +
                            " correctedLabel TEXT," +
                            " syncedWithCloud INTEGER DEFAULT 0);"
            };
            for (String s : sql) {
                db.execSQL(s);
            }
        }

    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Describes the full version-4 schema, including the provider column and the two tables
        // that the upgrade path adds separately. Edit both places together.
        String[] sql = {
                "CREATE TABLE IF NOT EXISTS GoogleActivity (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " timestamp INTEGER NOT NULL," +
                        " syncedWithCloud INTEGER DEFAULT 0," +
                        " firstActivityType TEXT NOT NULL," +
                        " firstActivityConfidence INTEGER NOT NULL," +
                        " secondActivityType TEXT," +
                        " secondActivityConfidence INTEGER," +
                        " thirdActivityType TEXT," +
                        " thirdActivityConfidence INTEGER" +
                        ");",
                "CREATE TABLE IF NOT EXISTS GoogleLocation (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " timestamp INTEGER NOT NULL," +
                        " provider TEXT," +
                        " syncedWithCloud INTEGER DEFAULT 0," +
                        " latitude REAL NOT NULL," +
                        " longitude REAL NOT NULL," +
                        " altitude REAL," +
                        " bearing REAL," +
                        " speed REAL," +
                        " accuracy INTEGER NOT NULL" +
                        ");",
                "CREATE TABLE IF NOT EXISTS TmdMode (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " timestampStart INTEGER NOT NULL," +
                        " timestampEnd INTEGER NOT NULL," +
                        " label TEXT NOT NULL," +
                        " syncedWithCloud INTEGER DEFAULT 0" +
                        ");",
                "CREATE TABLE IF NOT EXISTS TrackingStatus (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " timestamp_ INTEGER NOT NULL," +
                        " status INTEGER NOT NULL," +
                        " syncedWithCloud INTEGER DEFAULT 0);",
                "CREATE TABLE IF NOT EXISTS TmdValidation (" +
                        "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " timestampStart INTEGER NOT NULL," +
                        " timestampEnd INTEGER NOT NULL," +
                        " discoveredLabel TEXT NOT NULL," +
                        " correctedLabel TEXT," +
                        " syncedWithCloud INTEGER DEFAULT 0);"
        };
        // Statements run in array order. SQLiteOpenHelper calls onCreate inside a transaction, so
        // a failing statement leaves no partial schema.
        for (String s : sql) {
            db.execSQL(s);
        }
    }
}
