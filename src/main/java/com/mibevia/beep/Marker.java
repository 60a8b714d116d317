package com.mibevia.beep;

/**
 * Declares no members, so implementing it adds no behaviour.
 */
public interface Marker {
}
