/*
 * Parcelable with no fields: create() returns a new instance and writeToParcel writes only an
 * empty header.
 */
package com.mibevia.beep;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelablePayload extends ParcelableBase {

    public static ParcelablePayload create() {
        return new ParcelablePayload();
    }

    /**
     * The platform uses this creator to rebuild instances when reading them from a Parcel.
     */
    public static final Parcelable.Creator<ParcelablePayload> CREATOR = new ParcelablePayloadCreator();

    // Writes an empty object header; this payload carries no fields.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHeaderWriter.finish(dest, ParcelHeaderWriter.begin(dest));
    }
}
