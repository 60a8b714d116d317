package com.mibevia.beep;

/**
 * One contact of a group of duplicates; contacts of one group share groupIndex. Selected ones are
 * merged into the first selected contact of their group.
 */
public class DuplicateContact {
    private ContactEntity contact;
    private int groupIndex;
    private boolean selected = true;

    public ContactEntity getContact() { return contact; }
    public void setContact(ContactEntity contact) { this.contact = contact; }
    public int getGroupIndex() { return groupIndex; }
    public void setGroupIndex(int groupIndex) { this.groupIndex = groupIndex; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
