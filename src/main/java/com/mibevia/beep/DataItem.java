package com.mibevia.beep;

import android.text.TextUtils;

import com.mibevia.beep.users.model.DetailItem.MimeType;

/**
 * One stored name, phone or email of a contact (a row of names, phones or emails), or the
 * contact's own value of that kind (id -1).
 */
public class DataItem {
    private final String value;
    private final MimeType mimeType;
    private final int id;

    public DataItem(String value, MimeType mimeType, int id) {
        this.value = value;
        this.mimeType = mimeType;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public int getId() {
        return id;
    }

    /** Whether this is the value the contact row holds for its kind (its default). */
    public boolean isDefaultFor(ContactEntity contact) {
        if (contact == null) {
            return false;
        }
        switch (mimeType) {
            case NAME:
                return TextUtils.equals(value, contact.getName());
            case PHONE:
                return value != null && contact.getPhone() != null
                        && PhoneFormatter.INSTANCE.normalize(value).equals(PhoneFormatter.INSTANCE.normalize(contact.getPhone()));
            default:
                return contact.getEmailId() == id;
        }
    }

    /** The same kind and text; the row id does not count, so one value stored twice is one item. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataItem)) {
            return false;
        }
        DataItem other = (DataItem) o;
        return mimeType == other.mimeType && TextUtils.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return 31 * mimeType.hashCode() + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return mimeType + ":" + value;
    }
}
