package com.mibevia.beep.db;

public class ContactData {
    public String name;
    public String phone;
    public Type type;
    public String email;
    public String photoUrl;
    public String signature;
    /** Id of a stored image (images.data); -1 when the image is a file at path. */
    public long contactId = -1;
    public String path;
    /**
     * groupId stays -1 until it is assigned. New entries start out selected.
     */
    public int groupId = -1;
    public boolean selected = true;

    public enum Type {
        DEFAULT, FACEBOOK, LOCAL, GOOGLE
    }
}
