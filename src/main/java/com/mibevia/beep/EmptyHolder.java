/*
 * Declares a final class with no members and no state.
 */
package com.mibevia.beep;

public final class EmptyHolder {
}
