/*
 * RemoteCall that fetches the connected service from the client and issues its zzc call with a new
 * request and a zzo callback, so the reply later completes the supplied task.
 */
package com.google.android.gms.internal.appset;

import android.os.RemoteException;

import com.mibevia.beep.GmsClient;
import com.mibevia.beep.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzm implements RemoteCall {
    public final zzp zza;

    public zzm(zzp callbacks) {
        this.zza = callbacks;
    }

    @Override
    public final void accept(Object gmsClient, Object taskSource) throws RemoteException {
        zzp callbacks = this.zza;
        // Both arguments arrive as Object, so a client of the wrong type fails here with
        // ClassCastException.
        GmsClient client = (zzd) gmsClient;
        TaskCompletionSource source = (TaskCompletionSource) taskSource;
        ((zzg) client.getService()).zzc(new com.google.android.gms.appset.zza(null, null), new zzo(callbacks, source));
    }
}
