package com.mibevia.beep;

/** Counts the changes of the contacts and calls, so a screen can tell whether it must reload. */
public class UsersModel implements DataStore {
    private volatile int version;

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
}
