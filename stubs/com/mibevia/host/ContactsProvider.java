/* Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts), which
 * Robolectric does not have. Tests and the start command register it (src/test/.../host/HostProviders).
 * Over one in-memory SQLite database it serves what the app uses, with the real URIs and column names:
 * - raw_contacts[/#]: query, insert, update, delete (deleting a raw contact deletes its data rows).
 *   Each raw contact is its own contact (contact_id = _id; no aggregation).
 * - data[/#]: query, insert, update, delete; rows carry their raw contact's contact_id, display_name,
 *   starred and the contact's photo_id / photo_uri / photo_thumb_uri, as the real Data view does.
 * - contacts[/#]: query, delete (deletes the contact's raw contacts).
 * - contacts/#/photo and contacts/#/display_photo (the photo URIs above): the photo row's data15 bytes.
 * display_name is the structured name, else the first phone, else the first email. Reads need
 * READ_CONTACTS and writes WRITE_CONTACTS, as on a device. applyBatch is ContentProvider's own. */
package com.mibevia.host;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsProvider extends SqliteProvider {
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, DATA_ROW = 4, CONTACTS = 5, CONTACT = 6,
            CONTACT_PHOTO = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        // Both photo URIs give the same data15 bytes here, whereas a device gives the thumbnail
        // for photo and the full-size image, kept apart from data15, for display_photo.
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/display_photo", CONTACT_PHOTO);
    }

    private static final String PHOTO = "'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
    private static final String[] SCHEMA = {
            "create table raw_contacts(_id integer primary key autoincrement, contact_id integer,"
                    + " account_name text, account_type text, starred integer not null default 0,"
                    + " deleted integer not null default 0, display_name text)",
            "create table data(_id integer primary key autoincrement, raw_contact_id integer not null,"
                    + " mimetype text not null, is_primary integer not null default 0,"
                    + " is_super_primary integer not null default 0, data_version integer not null default 0,"
                    + " data1 text, data2 text, data3 text, data4 text, data5 text, data6 text, data7 text,"
                    + " data8 text, data9 text, data10 text, data11 text, data12 text, data13 text,"
                    + " data14 text, data15 blob)",
            "create trigger raw_contact_deleted after delete on raw_contacts begin"
                    + " delete from data where raw_contact_id = old._id; end",
            "create view view_contacts as select _id, display_name, starred, lookup, photo_id,"
                    + " case when photo_id is null then null"
                    + " else 'content://com.android.contacts/contacts/' || _id || '/display_photo' end as photo_uri,"
                    + " case when photo_id is null then null"
                    + " else 'content://com.android.contacts/contacts/' || _id || '/photo' end as photo_thumb_uri,"
                    + " has_phone_number"
                    + " from (select r.contact_id as _id, r.display_name, r.starred, cast(r.contact_id as text) as lookup,"
                    + " (select d._id from data d where d.raw_contact_id = r._id and d.mimetype = " + PHOTO
                    + " and d.data15 is not null order by d.is_super_primary desc, d._id limit 1) as photo_id,"
                    + " exists(select 1 from data d where d.raw_contact_id = r._id"
                    + " and d.mimetype = 'vnd.android.cursor.item/phone_v2') as has_phone_number"
                    + " from raw_contacts r)",
            "create view view_data as select d.*, r.contact_id as contact_id, r.account_name as account_name,"
                    + " r.account_type as account_type, c.display_name as display_name, c.starred as starred,"
                    + " c.lookup as lookup, c.photo_id as photo_id, c.photo_uri as photo_uri,"
                    + " c.photo_thumb_uri as photo_thumb_uri, c.has_phone_number as has_phone_number"
                    + " from data d join raw_contacts r on r._id = d.raw_contact_id join view_contacts c on c._id = r.contact_id",
    };
    // The real provider ranks name sources; here: structured name, then phone, then email.
    private static final String UPDATE_NAMES = "update raw_contacts set display_name = coalesce("
            + "(select coalesce(data1, nullif(trim(coalesce(data2, '') || ' ' || coalesce(data3, '')), ''))"
            + " from data where raw_contact_id = raw_contacts._id and mimetype = 'vnd.android.cursor.item/name'"
            + " order by is_primary desc, _id limit 1),"
            + "(select data1 from data where raw_contact_id = raw_contacts._id"
            + " and mimetype = 'vnd.android.cursor.item/phone_v2' order by is_primary desc, _id limit 1),"
            + "(select data1 from data where raw_contact_id = raw_contacts._id"
            + " and mimetype = 'vnd.android.cursor.item/email_v2' order by is_primary desc, _id limit 1))";

    public ContactsProvider() {
        super(SCHEMA);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CONTACTS);
        int match = match(uri);
        String view = match == RAW_CONTACTS || match == RAW_CONTACT ? "raw_contacts"
                : match == DATA || match == DATA_ROW ? "view_data" : "view_contacts";
        Cursor cursor = helper.getReadableDatabase().query(view, projection, withId(uri, match, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = match(uri);
        long id;
        if (match == RAW_CONTACTS) {
            ContentValues row = new ContentValues(values);
            row.remove(ContactsContract.RawContacts.CONTACT_ID);
            id = db.insertOrThrow("raw_contacts", "account_name", row); // values may be empty
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.RawContacts.CONTACT_ID, id);
            db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
            db.execSQL(UPDATE_NAMES);
        } else if (match == DATA) {
            id = db.insertOrThrow("data", null, values);
            db.execSQL(UPDATE_NAMES);
        } else {
            throw new UnsupportedOperationException("insert not supported on " + uri);
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        int match = match(uri);
        String where = withId(uri, match, selection);
        int count;
        // Updates to data rows leave data_version as it is here, whereas a device raises it on
        // each change to a row.
        if (match == RAW_CONTACTS || match == RAW_CONTACT) {
            count = helper.getWritableDatabase().update("raw_contacts", values, where, selectionArgs);
        } else if (match == DATA || match == DATA_ROW) {
            // The selection may name the joined columns, so it picks rows from the view.
            count = helper.getWritableDatabase().update("data", values, inView("view_data", where), selectionArgs);
        } else {
            throw new UnsupportedOperationException("update not supported on " + uri);
        }
        helper.getWritableDatabase().execSQL(UPDATE_NAMES);
        // Only the URI written to is notified here, so an observer of contacts misses a change
        // made through data or raw_contacts; a device notifies the whole authority, which reaches
        // observers of every contacts URI.
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CONTACTS);
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = match(uri);
        String where = withId(uri, match, selection);
        int count;
        if (match == RAW_CONTACTS || match == RAW_CONTACT) {
            // Rows are removed outright here; a device, unless the caller is a sync adapter, only
            // sets deleted = 1 and leaves the removal to the sync.
            count = db.delete("raw_contacts", where, selectionArgs);
        } else if (match == DATA || match == DATA_ROW) {
            count = db.delete("data", inView("view_data", where), selectionArgs);
        } else if (match == CONTACTS || match == CONTACT) {
            count = db.delete("raw_contacts", "contact_id in (select _id from view_contacts"
                    + (where == null ? "" : " where " + where) + ")", selectionArgs);
        } else {
            throw new UnsupportedOperationException("delete not supported on " + uri);
        }
        db.execSQL(UPDATE_NAMES);
        changed(uri);
        return count;
    }

    /** contacts/#/photo and contacts/#/display_photo: the bytes of the contact's photo row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        enforce(Manifest.permission.READ_CONTACTS);
        if (match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo = null;
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select data15 from view_data where _id = (select photo_id from view_contacts where _id = ?)",
                new String[]{uri.getPathSegments().get(1)})) {
            if (cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("no photo: " + uri);
        }
        try {
            // A private temp copy, unlinked once open, so concurrent readers never share a file.
            File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private int match(Uri uri) {
        return match(MATCHER, uri);
    }

    /** Adds "_id = N" for the URIs that end in a row id. */
    private static String withId(Uri uri, int match, String selection) {
        return withId(uri, match == RAW_CONTACT || match == DATA_ROW || match == CONTACT, selection);
    }

    private static String inView(String view, String where) {
        return "_id in (select _id from " + view + (TextUtils.isEmpty(where) ? "" : " where " + where) + ")";
    }
}
