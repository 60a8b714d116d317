/* Stand-in for the device's call-log provider (CallLog.Calls, authority call_log), which Robolectric does
 * not have. Tests and the start command register it (src/test/.../host/HostProviders). One in-memory
 * SQLite table with the real CallLog.Calls column names serves query / insert / update / delete on
 * calls and calls/#; selection, selectionArgs and sortOrder are honoured, with "date DESC" when no order is
 * given, as on a device. Reads need READ_CALL_LOG and writes WRITE_CALL_LOG. */
package com.mibevia.host;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

public class CallLogProvider extends SqliteProvider {
    private static final int CALLS = 1, CALL = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);
    }

    // type: CallLog.Calls.INCOMING_TYPE 1, OUTGOING_TYPE 2, MISSED_TYPE 3, ...; presentation 1 = allowed.
    private static final String SCHEMA = "create table calls(_id integer primary key autoincrement, number text,"
            + " presentation integer not null default 1, date integer, duration integer, type integer,"
            + " new integer, is_read integer, name text, numbertype integer, numberlabel text, countryiso text,"
            + " geocoded_location text, normalized_number text, formatted_number text, photo_uri text,"
            + " subscription_component_name text, subscription_id text, features integer not null default 0)";

    public CallLogProvider() {
        super(SCHEMA);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CALL_LOG);
        Cursor cursor = helper.getReadableDatabase().query("calls", projection, where(uri, selection), selectionArgs,
                null, null, TextUtils.isEmpty(sortOrder) ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CALL_LOG);
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow("calls", null, values);
        changed(uri);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALL_LOG);
        int count = helper.getWritableDatabase().update("calls", values, where(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALL_LOG);
        int count = helper.getWritableDatabase().delete("calls", where(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    /** The selection, plus "_id = N" for calls/N. */
    private static String where(Uri uri, String selection) {
        return withId(uri, match(MATCHER, uri) == CALL, selection);
    }
}
