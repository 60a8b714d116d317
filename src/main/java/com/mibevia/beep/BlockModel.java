package com.mibevia.beep;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The blocking settings that are not rows: block calls from numbers that are no contact
 * (unknownCalls) and from private numbers (privateCalls). Kept in preferences.
 */
public class BlockModel implements DataStore {
    private final SharedPreferences prefs = App.getContext().getSharedPreferences("block", Context.MODE_PRIVATE);

    public boolean getUnknownCalls() {
        return prefs.getBoolean("unknown_calls", false);
    }

    public void setUnknownCalls(boolean block) {
        prefs.edit().putBoolean("unknown_calls", block).apply();
    }

    public boolean getPrivateCalls() {
        return prefs.getBoolean("private_calls", false);
    }

    public void setPrivateCalls(boolean block) {
        prefs.edit().putBoolean("private_calls", block).apply();
    }
}
