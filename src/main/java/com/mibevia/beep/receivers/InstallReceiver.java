/*
 * Declares a broadcast receiver whose onReceive ignores the context and intent it gets.
 */
package com.mibevia.beep.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
