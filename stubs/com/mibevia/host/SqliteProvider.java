/* Stand-in support: what the host's provider stand-ins (ContactsProvider, CallLogProvider) share: an
 * in-memory SQLite database made from a schema, the permission check a device's provider makes, change
 * notification and the match of a URI against the provider's table of URIs. */
package com.mibevia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

abstract class SqliteProvider extends ContentProvider {
    private final String[] schema;
    protected SQLiteOpenHelper helper;

    SqliteProvider(String... schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        // No name: an in-memory database, new for every provider instance (every test, every run).
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Closes the database (ContentProvider's hook for tests; HostProviders calls it on the old pair). */
    @Override
    public void shutdown() {
        helper.close();
    }

    protected void enforce(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    protected void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    protected static int match(UriMatcher matcher, Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The selection, plus "_id = N" when the URI ends in a row id. */
    protected static String withId(Uri uri, boolean row, String selection) {
        if (!row) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? id : id + " and (" + selection + ")";
    }
}
