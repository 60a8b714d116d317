package com.mibevia.beep;

/**
 * Marks the app-wide singletons that ServiceLocator serves. Declares no members, so implementing it adds no behaviour.
 */
public interface DataStore {
}
