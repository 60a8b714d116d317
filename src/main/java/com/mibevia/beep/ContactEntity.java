package com.mibevia.beep;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One contact, or one call row shown as a contact, as the lists, the profile and the call screens
 * use it. An id of 0 or -1 means a number that is not stored as a contact; a callDate of -1 means
 * the row is not a call. Parcelable for intent extras, and plain fields for JSON.
 */
public class ContactEntity implements Parcelable {
    /** contacts.id; -1 when the number is not a stored contact. */
    private long id = -1;
    /** The stored contact a row belongs to (contacts.id); -1 when none. */
    private long contactId = -1;
    private String name;
    private String phone;
    private String email;
    /** emails.id of the contact's main email (contacts.email_id). */
    private long emailId;
    /** Image key of the contact's photo (contacts.image); 0 when none. */
    private long photoId;
    private long callDate = -1;
    /** SIM slot chosen for this contact (contacts.slot); -1 when none. */
    private int slot = -1;
    /** What the row's action button does (contacts.default_action): 1 call, 2 message. */
    private int defaultAction = 1;
    /** 1 marks a header row in the contact lists. */
    private int type;
    /** Row kind of the notifications list (message_type: 1 contact, 2 title). */
    private int itemType;
    private boolean flagged;
    private boolean hasLookupKey;

    public ContactEntity() {
    }

    public ContactEntity(ContactEntity other) {
        id = other.id;
        contactId = other.contactId;
        name = other.name;
        phone = other.phone;
        email = other.email;
        emailId = other.emailId;
        photoId = other.photoId;
        callDate = other.callDate;
        slot = other.slot;
        defaultAction = other.defaultAction;
        type = other.type;
        itemType = other.itemType;
        flagged = other.flagged;
        hasLookupKey = other.hasLookupKey;
    }

    protected ContactEntity(Parcel in) {
        id = in.readLong();
        contactId = in.readLong();
        name = in.readString();
        phone = in.readString();
        email = in.readString();
        emailId = in.readLong();
        photoId = in.readLong();
        callDate = in.readLong();
        slot = in.readInt();
        defaultAction = in.readInt();
        type = in.readInt();
        itemType = in.readInt();
        flagged = in.readInt() == 1;
        hasLookupKey = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(contactId);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeLong(emailId);
        dest.writeLong(photoId);
        dest.writeLong(callDate);
        dest.writeInt(slot);
        dest.writeInt(defaultAction);
        dest.writeInt(type);
        dest.writeInt(itemType);
        dest.writeInt(flagged ? 1 : 0);
        dest.writeInt(hasLookupKey ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactEntity> CREATOR = new Creator<ContactEntity>() {
        @Override
        public ContactEntity createFromParcel(Parcel in) {
            return new ContactEntity(in);
        }

        @Override
        public ContactEntity[] newArray(int size) {
            return new ContactEntity[size];
        }
    };

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getContactId() { return contactId; }
    public void setContactId(long contactId) { this.contactId = contactId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public long getEmailId() { return emailId; }
    public void setEmailId(long emailId) { this.emailId = emailId; }
    public long getPhotoId() { return photoId; }
    public void setPhotoId(long photoId) { this.photoId = photoId; }
    public long getCallDate() { return callDate; }
    public void setCallDate(long callDate) { this.callDate = callDate; }
    public int getSlot() { return slot; }
    public void setSlot(int slot) { this.slot = slot; }
    public int getDefaultAction() { return defaultAction; }
    public void setDefaultAction(int defaultAction) { this.defaultAction = defaultAction; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int itemType() { return itemType; }
    public void setItemType(int itemType) { this.itemType = itemType; }
    public boolean getFlagged() { return flagged; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }
    public boolean getHasLookupKey() { return hasLookupKey; }
    public void setHasLookupKey(boolean hasLookupKey) { this.hasLookupKey = hasLookupKey; }

    @Override
    public String toString() {
        return "ContactEntity{id=" + id + ", contactId=" + contactId + ", name=" + name + ", phone=" + phone + ", callDate=" + callDate + "}";
    }
}
