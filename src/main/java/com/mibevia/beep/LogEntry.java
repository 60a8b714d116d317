package com.mibevia.beep;

/**
 * One call of the call log: in a contact's history (number, name, duration, ...) and in the recent
 * calls a VIP rule counts (date and type, CallLog.Calls types).
 */
public class LogEntry {
    private String phoneNumber;
    private String displayName;
    private int image;
    private int duration;
    private long date;
    private int type;
    private boolean faceZoom;
    private long contactId = -1;

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public int getImage() { return image; }
    public void setImage(int image) { this.image = image; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public void setFaceZoom(boolean faceZoom) { this.faceZoom = faceZoom; }
    /** 0 for a call that did not connect (no duration), 1 for one that did. */
    public int getStatus() { return duration > 0 ? 1 : 0; }
    public long getContactId() { return contactId; }
    public void setContactId(long contactId) { this.contactId = contactId; }
}
