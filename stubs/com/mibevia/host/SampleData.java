/* Sample contacts and calls for the device stand-ins (ContactsProvider, CallLogProvider), read from a small
 * JSON file with Gson and written through the ContentResolver as a phone would hold them. Format:
 * {
 *   "countryiso": "US",                         optional default country of the calls (else "US")
 *   "contacts": [
 *     { "name": "Ada Lovelace",                 StructuredName row (data1 = display name)
 *       "phones": ["+1 650-555-0101"],          Phone rows, type mobile
 *       "emails": ["ada@example.com"],          Email rows, type home
 *       "starred": true,                        optional
 *       "photo": "iVBORw0KGgo..." }             optional: base64 image bytes (Photo row, data15)
 *   ],
 *   "calls": [
 *     { "number": "+1 650-555-0101",            "" for a private number
 *       "type": 3,                              CallLog.Calls type: 1 in, 2 out, 3 missed, 4 voicemail,
 *                                               5 rejected, 6 blocked (default 1)
 *       "minutesAgo": 5,                        or "date": epoch millis (default now)
 *       "duration": 0,                          seconds (default 0)
 *       "name": "Ada Lovelace",                 optional cached name
 *       "new": 1,                               optional; default 1 for missed calls, else 0
 *       "countryiso": "US" }                    optional; default the file's countryiso
 *   ]
 * }
 * Calls are inserted in file order, so the first call gets the lowest _id. */
package com.mibevia.host;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public final class SampleData {
    public String countryiso;
    public List<Contact> contacts = new ArrayList<>();
    public List<Call> calls = new ArrayList<>();

    public static final class Contact {
        public String name;
        public List<String> phones = new ArrayList<>();
        public List<String> emails = new ArrayList<>();
        public boolean starred;
        public String photo;
    }

    public static final class Call {
        public String number = "";
        public int type = CallLog.Calls.INCOMING_TYPE;
        public Long date;
        public Long minutesAgo;
        public long duration;
        public String name;
        @SerializedName("new")
        public Integer isNew;
        public String countryiso;
    }

    /** Reads the JSON and inserts its contacts and calls; returns what was read. */
    public static SampleData load(ContentResolver resolver, Reader json) {
        SampleData sample = new Gson().fromJson(json, SampleData.class);
        long now = System.currentTimeMillis();
        for (Contact contact : sample.contacts) {
            ContentValues raw = new ContentValues();
            raw.put(ContactsContract.RawContacts.STARRED, contact.starred ? 1 : 0);
            long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
            if (contact.name != null) {
                insertData(resolver, rawId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact.name, null);
            }
            for (String phone : contact.phones) {
                insertData(resolver, rawId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone,
                        CommonDataKinds.Phone.TYPE_MOBILE);
            }
            for (String email : contact.emails) {
                insertData(resolver, rawId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email,
                        CommonDataKinds.Email.TYPE_HOME);
            }
            if (contact.photo != null) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                values.put(CommonDataKinds.Photo.PHOTO, Base64.decode(contact.photo, Base64.DEFAULT));
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        for (Call call : sample.calls) {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, call.number);
            values.put(CallLog.Calls.NUMBER_PRESENTATION, call.number.isEmpty()
                    ? CallLog.Calls.PRESENTATION_RESTRICTED : CallLog.Calls.PRESENTATION_ALLOWED);
            values.put(CallLog.Calls.TYPE, call.type);
            values.put(CallLog.Calls.DATE, call.date != null ? call.date
                    : now - (call.minutesAgo != null ? call.minutesAgo : 0) * 60_000);
            values.put(CallLog.Calls.DURATION, call.duration);
            values.put(CallLog.Calls.CACHED_NAME, call.name);
            values.put(CallLog.Calls.NEW, call.isNew != null ? call.isNew
                    : call.type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
            values.put(CallLog.Calls.COUNTRY_ISO, call.countryiso != null ? call.countryiso
                    : sample.countryiso != null ? sample.countryiso : "US");
            resolver.insert(CallLog.Calls.CONTENT_URI, values);
        }
        return sample;
    }

    private static void insertData(ContentResolver resolver, long rawId, String mimetype, String data1, Integer type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        if (type != null) {
            values.put(ContactsContract.Data.DATA2, type);
        }
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
