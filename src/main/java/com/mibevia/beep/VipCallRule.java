package com.mibevia.beep;

/**
 * A VIP rule of one contact (table vip): of type 1 (ring) or 2 (broadcast), it applies after
 * missedCalls missed calls within minutes minutes.
 */
public class VipCallRule {
    private int contactId;
    private int minutes;
    private int missedCalls;
    private int type;

    public VipCallRule() {
    }

    public VipCallRule(VipCallRule other) {
        contactId = other.contactId;
        minutes = other.minutes;
        missedCalls = other.missedCalls;
        type = other.type;
    }

    public int getContactId() { return contactId; }
    public void setContactId(int contactId) { this.contactId = contactId; }
    public int getMinutes() { return minutes; }
    public void setMinutes(int minutes) { this.minutes = minutes; }
    public int getMissedCalls() { return missedCalls; }
    public void setMissedCalls(int missedCalls) { this.missedCalls = missedCalls; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    /** True when the other rule sets the same ring for the same contact. */
    public boolean matches(VipCallRule other) {
        return other != null && contactId == other.contactId && minutes == other.minutes
                && missedCalls == other.missedCalls && type == other.type;
    }

    @Override
    public String toString() {
        return "VipCallRule{contactId=" + contactId + ", minutes=" + minutes + ", missedCalls=" + missedCalls + ", type=" + type + "}";
    }
}
