/*
 * Component owner that also exposes an AndroidX SavedStateRegistry.
 */
package com.mibevia.beep;

import androidx.savedstate.SavedStateRegistry;

public interface SavedStateOwner extends ComponentOwner {
    SavedStateRegistry getSavedStateRegistry();
}
