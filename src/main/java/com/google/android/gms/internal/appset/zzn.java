/*
 * Client builder whose buildClient creates a new zzd from the supplied context, looper, client
 * settings and connection listeners, with one fresh client on each call.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;
import android.os.Looper;

import com.mibevia.beep.ClientSettings;
import com.mibevia.beep.ConnectionCallbacks;
import com.mibevia.beep.ConnectionFailedListener;
import com.google.android.gms.common.api.a;

final class zzn extends a.a_2 {
    public zzn() {
    }

    @Override
    public final a.f buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        a.d.c apiOptions = (a.d.c) options;
        return new zzd(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
