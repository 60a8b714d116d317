/*
 * Stand-in for the Tapjoy SDK (an ad SDK, not served): connect only writes to the log.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class Tapjoy {
    public static boolean connect(Context context, String sdkKey) {
        Log.d("Tapjoy", "connect " + context.getPackageName());
        return true;
    }
}
