/*
 * Exposes five SQLite tables (GoogleActivity, GoogleLocation, TmdMode, TrackingStatus,
 * TmdValidation) through a content provider. Each table is reachable by a whole-table path and by
 * a path ending in a numeric row id. attachInfo registers the ten path patterns under an authority
 * derived from the package name, then lets the framework finish attaching, which leads to onCreate
 * building the DatabaseHelper that every read and write opens its database from. Each operation
 * turns the URI into a match code from 1 to 10: odd codes address a whole table, and even codes
 * address one row by an inlined _ID condition. Successful writes notify the content resolver, and
 * query cursors are tied to the request URI so observers can see those changes.
 */
package fi.belroza.tenderloin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * The content provider of the Tenderloin data types.
 */
public final class TenderloinContentProvider extends ContentProvider {

	/**
	 * Log tag shared by every log call in the provider; it is the simple class name
	 * "TenderloinContentProvider".
	 */
	private static final String TAG = TenderloinContentProvider.class.getSimpleName();

	/**
	 * The URI for accessing the Google activity recognition data type.
	 * 
	 * @param context A context of the content provider.
	 * @return The URI for accessing the Google activity recognition data type.
	 */
	public static Uri getGoogleActivityUri(final Context context) {
		return Uri.parse("content://" + TenderloinContentProvider.getAuthority(context) + "/google/activity");
	}

	/**
	 * The URI for accessing the Google location data type.
	 * 
	 * @param context A context of the content provider.
	 * @return The URI for accessing the Google location data type.
	 */
	public static Uri getGoogleLocationUri(final Context context) {
		// The path "google/location" resolves to match code 3, so inserts sent to this URI land in
		// the GoogleLocation table.
		return Uri.parse("content://" + TenderloinContentProvider.getAuthority(context) + "/google/location");
	}

	/**
	 * The URI for accessing the TrackingStatus data type.
	 * 
	 * @param context A context of the content provider.
	 * @return The URI for accessing the TrackingStatus data type.
	 */
	public static Uri getTrackingUri(final Context context) {
		// The path "tracking" resolves to match code 7 and the TrackingStatus table.
		return Uri.parse("content://" + TenderloinContentProvider.getAuthority(context) + "/tracking");
	}

	/**
	 * The URI for accessing the TmdMode data type.
	 * 
	 * @param context A context of the content provider.
	 * @return The URI for accessing the TmdMode data type.
	 */
	public static Uri getTmdModeUri(final Context context) {
		// The path "tmd/mode" resolves to match code 5 and the TmdMode table.
		return Uri.parse("content://" + TenderloinContentProvider.getAuthority(context) + "/tmd/mode");
	}

	/**
	 * The URI for accessing the TmdValidation data type.
	 * 
	 * @param context A context of the content provider.
	 * @return The URI for accessing the TmdValidation data type.
	 */
	public static Uri getTmdValidationUri(final Context context) {
		// The path "tmd/validation" resolves to match code 9 and the TmdValidation table.
		return Uri.parse("content://" + TenderloinContentProvider.getAuthority(context) + "/tmd/validation");
	}

	/**
	 * Get the authority string of the Tenderloin content provider.
	 * 
	 * @param context A context of the content provider.
	 * @return The authority string of the Tenderloin content provider.
	 */
	public static String getAuthority(final Context context) {
		// The URI builders above and the matcher in attachInfo both call this method, which keeps
		// the authority they use the same.
		return context.getPackageName() + ".provider";
	}

	/**
	 * Assigned in onCreate and used by every query, insert, update and delete, so none of those
	 * can run before onCreate.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * The root code is UriMatcher.NO_MATCH (-1), so any URI outside the registered patterns falls
	 * to the default or fall-through branch of each switch.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public void attachInfo(final Context context, final ProviderInfo info) {
		// When context is null, no patterns are registered and every URI matches -1. Query, update
		// and delete then throw IllegalArgumentException, insert throws
		// UnsupportedOperationException and getType returns null.
		if (context != null) {
			final String auth = TenderloinContentProvider.getAuthority(context);
			// Odd codes mark a whole table and the next even code marks the same table's row path.
			// "#" accepts only digits, so ".../google/activity/12" gives 2 while
			// ".../google/activity/abc" gives -1.
			this.uriMatcher.addURI(auth, "google/activity", 1);
			this.uriMatcher.addURI(auth, "google/activity/#", 2);
			this.uriMatcher.addURI(auth, "google/location", 3);
			this.uriMatcher.addURI(auth, "google/location/#", 4);
			this.uriMatcher.addURI(auth, "tmd/mode", 5);
			this.uriMatcher.addURI(auth, "tmd/mode/#", 6);
			this.uriMatcher.addURI(auth, "tracking", 7);
			this.uriMatcher.addURI(auth, "tracking/#", 8);
			this.uriMatcher.addURI(auth, "tmd/validation", 9);
			this.uriMatcher.addURI(auth, "tmd/validation/#", 10);
			Log.d(TenderloinContentProvider.TAG, "Initialising content provider with authority: " + auth);
		}
		// The patterns are registered before the framework attach, which calls onCreate, so the
		// matcher is complete before the provider serves any call.
		super.attachInfo(context, info);
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		// The writable database is opened before the URI is checked, so an unsupported URI still
		// opens it before the exception is thrown.
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		String table;
		// Whole-table cases keep the caller's selection unchanged, so a null selection there lets
		// db.delete remove every row of the table.
		String where = selection;

		switch (this.uriMatcher.match(uri)) {
		case 1: /* GoogleActivity: all */
			table = "GoogleActivity";
			break;

		// For ".../google/activity/7" with selection "type = ?" the where becomes "_ID = 7 AND
		// (type = ?)". The parentheses keep an OR in the caller's selection inside the id
		// condition, and selectionArgs bind only the caller's placeholders because the id is
		// inlined.
		case 2: /* GoogleActivity: one instance */
			table = "GoogleActivity";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 3: /* GoogleLocation: all */
			table = "GoogleLocation";
			break;

		// Same row-scoped where as case 2, applied to GoogleLocation.
		case 4: /* GoogleLocation: one instance */
			table = "GoogleLocation";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 5: /* TmdMode: all */
			table = "TmdMode";
			break;

		// Same row-scoped where as case 2, applied to TmdMode.
		case 6: /* TmdMode: one instance */
			table = "TmdMode";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 7: /* TrackingStatus: all */
			table = "TrackingStatus";
			break;

		// For "tracking/5" the path segments are ["tracking", "5"], so get(1) picks the same id
		// that the other cases take with getLastPathSegment.
		case 8: /* TrackingStatus: one instance */
			table = "TrackingStatus";
			where =
				"_ID = " + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 9: /* TmdValidation: all */
			table = "TmdValidation";
			break;

		// Same row-scoped where as case 2, applied to TmdValidation.
		case 10: /* TmdValidation: one instance */
			table = "TmdValidation";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		// Unmatched URIs, including the -1 produced when attachInfo had no context, stop here
		// before anything is deleted.
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		final int deleteCount = db.delete(table, where, selectionArgs);

		final Context context = getContext();
		// Observers are told only when rows were actually removed, and they receive the URI passed
		// in, so a row delete notifies the row URI rather than the table URI.
		if (deleteCount > 0 && context != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return deleteCount;
	}

	@Override
	public String getType(final Uri uri) {
		// Whole-table codes get a "vnd.android.cursor.dir" type and row codes a
		// "vnd.android.cursor.item" type, each followed by a suffix naming the table.
		switch (this.uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.fi.belroza.tenderloin.google.activity";

		case 2:
			return "vnd.android.cursor.item/vnd.fi.belroza.tenderloin.google.activity";

		case 3:
			return "vnd.android.cursor.dir/vnd.fi.belroza.tenderloin.google.location";

		case 4:
			return "vnd.android.cursor.item/vnd.fi.belroza.tenderloin.google.location";

		case 5:
			return "vnd.android.cursor.dir/vnd.fi.belroza.tenderloin.tmd.mode";

		case 6:
			return "vnd.android.cursor.item/vnd.fi.belroza.tenderloin.tmd.mode";

		case 7:
			return "vnd.android.cursor.dir/vnd.fi.belroza.tenderloin.tracking";

		case 8:
			return "vnd.android.cursor.item/vnd.fi.belroza.tenderloin.tracking";

		case 9:
			return "vnd.android.cursor.dir/vnd.fi.belroza.tenderloin.tmd.validation";

		case 10:
			return "vnd.android.cursor.item/vnd.fi.belroza.tenderloin.tmd.validation";

		}
		// An unknown URI is logged and reported as having no type, not treated as an error.
		Log.w(TenderloinContentProvider.TAG, "Unknown MIME type for URI " + uri.toString());
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// Only the odd whole-table codes accept inserts. A row URI such as ".../tracking/3" and
		// any unmatched URI fall through to the exception below.
		switch (this.uriMatcher.match(uri)) {
		case 1:
			return insertGoogleActivity(values);

		case 3:
			return insertGoogleLocation(values);

		case 5:
			return insertTmdMode(values);

		case 7:
			return insertTrackingStatus(values);

		case 9:
			return insertTmdValidation(values);

		}
		throw new UnsupportedOperationException("insert not implemented for uri " + uri.toString());
	}

	/**
	 * db.insert returns -1 when the insert fails, which becomes a null result. On success the
	 * table URI is notified and the row URI is returned, for example row 42 as
	 * ".../google/activity/42". With no context the row still stays inserted, but null is
	 * returned.
	 */
	private Uri insertGoogleActivity(final ContentValues values) {
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// The empty nullColumnHack is passed to SQLiteDatabase.insert as the column name it uses
		// when values is empty.
		final long rowId = db.insert("GoogleActivity", "", values);

		if (rowId < 0) {
			Log.e(TenderloinContentProvider.TAG, "Could not add the Google activity");
			return null;
		} else if (getContext() != null) {
			getContext().getContentResolver().notifyChange(TenderloinContentProvider.getGoogleActivityUri(getContext()), null);
			return ContentUris.withAppendedId(TenderloinContentProvider.getGoogleActivityUri(getContext()), rowId);
		} else {
			Log.w(TenderloinContentProvider.TAG, "Context is null while adding the Google activity");
			return null;
		}
	}

	/**
	 * Follows the same insert, notify and row-URI steps as insertGoogleActivity, against the
	 * GoogleLocation table.
	 */
	private Uri insertGoogleLocation(final ContentValues values) {
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final long rowId = db.insert("GoogleLocation", "", values);

		if (rowId < 0) {
			Log.e(TenderloinContentProvider.TAG, "Could not add the Google location");
			return null;
		} else if (getContext() != null) {
			getContext().getContentResolver().notifyChange(TenderloinContentProvider.getGoogleLocationUri(getContext()), null);
			return ContentUris.withAppendedId(TenderloinContentProvider.getGoogleLocationUri(getContext()), rowId);
		} else {
			Log.w(TenderloinContentProvider.TAG, "Context is null while adding the Google location");
			return null;
		}
	}

	/**
	 * Follows the same insert, notify and row-URI steps as insertGoogleActivity, against the
	 * TmdMode table.
	 */
	private Uri insertTmdMode(final ContentValues values) {
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final long rowId = db.insert("TmdMode", "", values);

		if (rowId < 0) {
			Log.e(TenderloinContentProvider.TAG, "Could not add the tmd mode");
			return null;
		} else if (getContext() != null) {
			getContext().getContentResolver().notifyChange(TenderloinContentProvider.getTmdModeUri(getContext()), null);
			return ContentUris.withAppendedId(TenderloinContentProvider.getTmdModeUri(getContext()), rowId);
		} else {
			Log.w(TenderloinContentProvider.TAG, "Context is null while adding the tmd mode");
			return null;
		}
	}

	/**
	 * Follows the same insert, notify and row-URI steps as insertGoogleActivity, against the
	 * TmdValidation table.
	 */
	private Uri insertTmdValidation(final ContentValues values) {
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final long rowId = db.insert("TmdValidation", "", values);

		if (rowId < 0) {
			Log.e(TenderloinContentProvider.TAG, "Could not add the tmd validation");
			return null;
		} else if (getContext() != null) {
			getContext().getContentResolver().notifyChange(TenderloinContentProvider.getTmdValidationUri(getContext()), null);
			return ContentUris.withAppendedId(TenderloinContentProvider.getTmdValidationUri(getContext()), rowId);
		} else {
			Log.w(TenderloinContentProvider.TAG, "Context is null while adding the tmd validation");
			return null;
		}
	}

	/**
	 * Follows the same insert, notify and row-URI steps as insertGoogleActivity, against the
	 * TrackingStatus table and its "/tracking" URI.
	 */
	private Uri insertTrackingStatus(final ContentValues values) {
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		final long rowId = db.insert("TrackingStatus", "", values);

		if (rowId < 0) {
			Log.e(TenderloinContentProvider.TAG, "Could not add the tracking status");
			return null;
		} else if (getContext() != null) {
			getContext().getContentResolver().notifyChange(TenderloinContentProvider.getTrackingUri(getContext()), null);
			return ContentUris.withAppendedId(TenderloinContentProvider.getTrackingUri(getContext()), rowId);
		} else {
			Log.w(TenderloinContentProvider.TAG, "Context is null while adding the tracking status");
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		// Runs during attachInfo and gives dbHelper the provider's context. Returning true reports
		// the provider as loaded.
		this.dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
		final String sortOrder) {
		Cursor cursor;

		// Row codes pass the last path segment as the id, and the helper methods inline it into an
		// _ID condition of their own.
		switch (this.uriMatcher.match(uri)) {
		case 1:
			cursor = queryGoogleActivity(projection, selection, selectionArgs, sortOrder);
			break;

		case 2:
			cursor =
				queryGoogleActivityById(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			break;

		case 3:
			cursor = queryGoogleLocation(projection, selection, selectionArgs, sortOrder);
			break;

		case 4:
			cursor =
				queryGoogleLocationById(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			break;

		case 5:
			cursor = queryTmdMode(projection, selection, selectionArgs, sortOrder);
			break;

		case 6:
			cursor = queryTmdModeById(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			break;

		case 7:
			cursor = queryTrackingStatus(projection, selection, selectionArgs, sortOrder);
			break;

		case 8:
			cursor =
				queryTrackingStatusById(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			break;

		case 9:
			cursor = queryTmdValidation(projection, selection, selectionArgs, sortOrder);
			break;

		case 10:
			cursor =
				queryTmdValidationById(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			break;

		default:
			// Logs the match code, which is -1 here, before rejecting the URI.
			Log.d(TenderloinContentProvider.TAG, "Match of the uri: " + this.uriMatcher.match(uri));
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		final Context context = getContext();
		// Tying the cursor to the request URI lets the notifyChange calls made by inserts, updates
		// and deletes reach the holders of this cursor.
		if (cursor != null && context != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	private Cursor queryGoogleActivity(final String[] projection, final String selection, final String[] selectionArgs,
		final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("GoogleActivity");

		// A null or empty sortOrder falls back to oldest timestamp first; any other value is
		// passed through unchanged.
		final String order = TextUtils.isEmpty(sortOrder) ? "timestamp ASC" : sortOrder;

		// Strict mode has the builder check the caller's selection on its own before running the
		// combined query.
		query.setStrict(true);
		return query.query(db, projection, selection, selectionArgs, null, null, order);
	}

	private Cursor queryGoogleActivityById(final String id, final String[] projection, final String selection,
		final String[] selectionArgs, final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("GoogleActivity");
		// The builder ANDs this inlined condition with the caller's selection, giving "_ID = 5"
		// plus whatever selection was passed. Row queries apply no default order.
		query.appendWhere("_ID = " + id);
		query.setStrict(true);

		return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private Cursor queryGoogleLocation(final String[] projection, final String selection, final String[] selectionArgs,
		final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("GoogleLocation");

		// Same default as the GoogleActivity table: timestamp ascending when no order is given.
		final String order = TextUtils.isEmpty(sortOrder) ? "timestamp ASC" : sortOrder;

		query.setStrict(true);
		return query.query(db, projection, selection, selectionArgs, null, null, order);
	}

	private Cursor queryGoogleLocationById(final String id, final String[] projection, final String selection,
		final String[] selectionArgs, final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("GoogleLocation");
		// Same inlined _ID condition as queryGoogleActivityById, on GoogleLocation.
		query.appendWhere("_ID = " + id);
		query.setStrict(true);

		return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private Cursor queryTmdMode(final String[] projection, final String selection, final String[] selectionArgs,
		final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TmdMode");

		// TmdMode rows are ordered by timestampStart when the caller gives no order.
		final String order = TextUtils.isEmpty(sortOrder) ? "timestampStart ASC" : sortOrder;

		query.setStrict(true);
		return query.query(db, projection, selection, selectionArgs, null, null, order);
	}

	private Cursor queryTmdModeById(final String id, final String[] projection, final String selection,
		final String[] selectionArgs, final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TmdMode");
		// Same inlined _ID condition as queryGoogleActivityById, on TmdMode.
		query.appendWhere("_ID = " + id);
		query.setStrict(true);

		return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private Cursor queryTmdValidation(final String[] projection, final String selection, final String[] selectionArgs,
		final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TmdValidation");

		// TmdValidation also defaults to timestampStart ascending.
		final String order = TextUtils.isEmpty(sortOrder) ? "timestampStart ASC" : sortOrder;

		query.setStrict(true);
		return query.query(db, projection, selection, selectionArgs, null, null, order);
	}

	private Cursor queryTmdValidationById(final String id, final String[] projection, final String selection,
		final String[] selectionArgs, final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TmdValidation");
		// Same inlined _ID condition as queryGoogleActivityById, on TmdValidation.
		query.appendWhere("_ID = " + id);
		query.setStrict(true);

		return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private Cursor queryTrackingStatus(final String[] projection, final String selection,
		final String[] selectionArgs, final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TrackingStatus");

		// TrackingStatus uses the column timestamp_ for its default order, not timestamp.
		final String order = TextUtils.isEmpty(sortOrder) ? "timestamp_ ASC" : sortOrder;

		query.setStrict(true);
		return query.query(db, projection, selection, selectionArgs, null, null, order);
	}

	private Cursor queryTrackingStatusById(final String id, final String[] projection, final String selection,
		final String[] selectionArgs, final String sortOrder) {
		final SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		final SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		query.setTables("TrackingStatus");
		// Same inlined _ID condition as queryGoogleActivityById, on TrackingStatus.
		query.appendWhere("_ID = " + id);
		query.setStrict(true);

		return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		// Maps URIs to tables and where clauses exactly as delete does, so a change to one switch
		// usually needs the same change in the other.
		final SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		String table;
		// Whole-table cases keep the caller's selection, so a null selection updates every row of
		// the table.
		String where = selection;

		switch (this.uriMatcher.match(uri)) {
		case 1: /* GoogleActivity: all */
			table = "GoogleActivity";
			break;

		// For ".../google/activity/7" with selection "state = ?" the where becomes "_ID = 7 AND
		// (state = ?)".
		case 2: /* GoogleActivity: one instance */
			table = "GoogleActivity";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 3: /* GoogleLocation: all */
			table = "GoogleLocation";
			break;

		case 4: /* GoogleLocation: one instance */
			table = "GoogleLocation";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 5: /* TmdMode: all */
			table = "TmdMode";
			break;

		case 6: /* TmdMode: one instance */
			table = "TmdMode";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 7: /* TrackingStatus: all */
			table = "TrackingStatus";
			break;

		// Takes the id from path segment 1, which for "tracking/5" is the same "5" that
		// getLastPathSegment would return.
		case 8: /* TrackingStatus: one instance */
			table = "TrackingStatus";
			where =
				"_ID = " + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		case 9: /* TmdValidation: all */
			table = "TmdValidation";
			break;

		case 10: /* TmdValidation: one instance */
			table = "TmdValidation";
			where =
				"_ID = " + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ')');
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// db.update returns the number of rows changed, and that count is also the method's
		// result.
		final int updateCount = db.update(table, values, where, selectionArgs);

		final Context context = getContext();
		// As in delete, notification happens only on a positive count and uses the URI that was
		// passed in.
		if (updateCount > 0 && context != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updateCount;
	}

}
