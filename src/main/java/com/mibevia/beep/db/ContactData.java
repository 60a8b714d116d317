package com.mibevia.beep.db;

import com.mibevia.beep.DataSource;

public class ContactData {
    public String name;
    public String phoneNumber;
    public Type type;
    public DataSource dataSource;
    public String email;
    public String photoUrl;
    public String signature;
    /**
     * groupId stays -1 until it is assigned. New entries start out selected.
     */
    public int groupId = -1;
    public boolean selected = true;

    public enum Type {
        DEFAULT, FACEBOOK, LOCAL, GOOGLE
    }
}
