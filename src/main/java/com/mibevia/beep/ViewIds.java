/*
 * Holds two fixed int constants as public static fields.
 */
package com.mibevia.beep;

public final class ViewIds {
    public final static int statusBoxId = 2131362417;
    public final static int mainContainerId = 2131362600;
}
