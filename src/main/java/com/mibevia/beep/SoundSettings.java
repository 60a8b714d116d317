package com.mibevia.beep;

import android.content.Context;

public final class SoundSettings implements DataStore {

    /**
     * Reads App.context when the object is built, so the application must already exist.
     */
    public final SyncState soundSetting = new SyncState("key_sound",
            App.context.getSharedPreferences("settings", Context.MODE_PRIVATE), true);

    public final boolean isSoundEnabled() {
        return soundSetting.get();
    }

    public final void toggleSound() {
        soundSetting.toggle();
    }
}
