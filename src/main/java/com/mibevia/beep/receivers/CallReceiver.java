/*
 * Receives a broadcast and passes its "state" extra to a Logger tagged "callsReceiver".
 */
package com.mibevia.beep.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mibevia.beep.Logger;

/**
 * Logs the call state carried by the received broadcast.
 */
public class CallReceiver extends BroadcastReceiver {

    private Logger logger = Logger.create("callsReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, or one without extras, gives a null code, and that null is still logged.
        Bundle extras = intent == null ? null : intent.getExtras();
        String code = extras == null ? null : extras.getString("state");
        logger.log(code);
    }
}
