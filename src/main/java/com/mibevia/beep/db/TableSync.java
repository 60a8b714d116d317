/*
 * Copies rows from a content provider URI into a local table of the same layout inside one
 * database transaction. run reads the table's column names, drops the ones covered by value
 * readers and the ones the provider lacks, then queries the provider with the rest as the
 * projection, ordered by _id. Each provider row's values are stored as strings, with blobs
 * replaced by their SHA-1 hex. Each value reader then sets or removes its key, and each row
 * handler may edit the values before an insert that ignores conflicts. Configure readers,
 * handlers, the where clause and clearFirst before calling run.
 */
package com.mibevia.beep.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mibevia.beep.App;
import com.mibevia.beep.Database;
import com.mibevia.beep.ErrorReporter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TableSync {

    public static final Companion Companion = new Companion(null);
    /**
     * Called in the order they were added, after the value readers, with the ContentValues that
     * are about to be inserted.
     */
    public final ArrayList<RowHandler> rowHandlers;
    public final Database database;
    public final String tableName;
    public final Uri uri;
    /**
     * Keys are table columns whose values come from the reader instead of from a provider column
     * of the same name.
     */
    public final HashMap<String, ValueReader> valueReaders = new HashMap<>();
    /**
     * When true, every existing row is deleted inside the transaction before inserting. This
     * happens only after the provider returned a cursor, so a null cursor leaves the table
     * untouched.
     */
    public boolean clearFirst;
    /**
     * Passed as the provider query's selection, with no selection arguments.
     */
    public String whereClause;

    public interface RowHandler {
        void applyRow(Cursor cursor, ContentValues contentValues);
    }

    public interface ValueReader {
        String readValue(Cursor cursor);
    }

    public TableSync(Database db, String tableName, Uri uri) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.database = db;
        this.tableName = tableName;
        this.uri = uri;
        this.rowHandlers = new ArrayList<>();
    }

    /**
     * Putting a second reader under the same key replaces the first.
     */
    public final TableSync putValueReader(String key, ValueReader costumeValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(costumeValue, "costumeValue");
        this.valueReaders.put(key, costumeValue);
        return this;
    }

    public final TableSync addRowHandler(RowHandler handler) {
        this.rowHandlers.add(handler);
        return this;
    }

    // Copies the provider rows into the table; returns the row count, or -1 on failure.
    public final int run() {
        String[] columnNames;
        // "limit 0" returns no rows, but the cursor still carries the table's column names.
        try (Cursor cursor = this.database.rawQuery("select * from " + this.tableName + " limit 0", null)) {
            columnNames = cursor.getColumnNames();
        }
        // filterColumns queries the provider once more, before and outside the transaction.
        String[] projection = filterColumns(columnNames);
        try {
            this.database.beginTransaction();
            try (Cursor cursor = App.context.getContentResolver().query(this.uri, projection, this.whereClause, null, "_id")) {
                // One ContentValues object is reused across rows, so a key not set again would
                // keep the previous row's value. A reader that returns null therefore removes its
                // key.
                ContentValues values = new ContentValues();
                if (cursor == null) {
                    // No changes have been made yet; without setTransactionSuccessful,
                    // endTransaction in finally rolls the transaction back.
                    return -1;
                }
                if (this.clearFirst) {
                    this.database.delete(this.tableName, null, null);
                }
                int count = 0;
                while (cursor.moveToNext()) {
                    count++;
                    int length = projection.length;
                    for (int i = 0; i < length; i++) {
                        // Index i matches projection[i] because the provider was queried with that
                        // projection. A blob is stored as its 40-character SHA-1 hex string rather
                        // than its raw bytes.
                        String value = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                                ? Companion.sha1(cursor.getBlob(i))
                                : cursor.getString(i);
                        values.put(projection[i], value);
                    }
                    for (String key : this.valueReaders.keySet()) {
                        ValueReader reader = this.valueReaders.get(key);
                        String value;
                        if (reader != null) {
                            value = reader.readValue(cursor);
                        } else {
                            value = null;
                        }
                        if (value != null) {
                            values.put(key, value);
                            continue;
                        }
                        values.remove(key);
                    }
                    for (RowHandler handler : this.rowHandlers) {
                        if (handler != null) {
                            handler.applyRow(cursor, values);
                        }
                    }
                    // CONFLICT_IGNORE skips a row that breaks a constraint, but that row was
                    // already counted. For example, 10 provider rows with 2 conflicting keys
                    // return 10 but insert 8.
                    this.database.insertWithOnConflict(this.tableName, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                this.database.setTransactionSuccessful();
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Runs on every path after beginTransaction and commits only when
            // setTransactionSuccessful was reached.
            this.database.endTransaction();
        }
    }

    public final TableSync where(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    /**
     * Keeps the table columns that have no value reader and that the provider also exposes. If the
     * provider query returns null, the provider check is skipped. Walking the list from the end
     * lets remove(index) run without shifting entries not yet visited.
     */
    public final String[] filterColumns(String[] columnNames) {
        List list = new ArrayList();
        for (String columnName : columnNames) {
            if (!this.valueReaders.containsKey(columnName)) {
                list.add(columnName);
            }
        }
        // Null projection and selection; the cursor is used only for its column names and closed
        // at once.
        Cursor cursor = App.context.getContentResolver().query(this.uri, null, null, null, null);
        if (cursor != null) {
            String[] columnNames2 = cursor.getColumnNames();
            cursor.close();
            List oldColumnNames = new ArrayList();
            Collections.addAll(oldColumnNames, Arrays.copyOf(columnNames2, columnNames2.length));
            int i = list.size() - 1;
            while (true) {
                int index = i;
                if (index < 0) {
                    break;
                }
                int i2 = index - 1;
                Object obj = list.get(index);
                Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
                String columnName2 = (String) obj;
                if (!oldColumnNames.contains(columnName2)) {
                    // A missing "column_13" is dropped from the projection without a report; any
                    // other missing column is reported.
                    if (!Intrinsics.areEqual(columnName2, "column_13")) {
                        ErrorReporter.INSTANCE.report(new Error(this.tableName + "." + columnName2 + " not found"));
                    }
                    list.remove(index);
                }
                i = i2;
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns 40 lowercase hex characters for the 20-byte digest.
         */
        public final String sha1(byte[] input) throws NoSuchAlgorithmException {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(input);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            return toHex(digest);
        }

        public final String toHex(byte[] bytes) {
            Formatter formatter = new Formatter();
            for (byte it : bytes) {
                // %x on a negative Byte adds 256, so byte -1 prints as "ff" and byte 10 as "0a".
                formatter.format("%02x", Byte.valueOf(it));
            }
            String string = formatter.toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            return string;
        }
    }
}
