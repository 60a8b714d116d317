/*
 * Runnable that reads a deadline from its zzl owner and, once the clock's current time is past it,
 * runs the owner's static zze step.
 */
package com.google.android.gms.internal.appset;

import com.mibevia.beep.Clock;

final class zzj implements Runnable {
    final zzl zza;

    public zzj(zzl ownerInstance, zzi marker) {
        this.zza = ownerInstance;
    }

    @Override
    public final void run() {
        long timeout = this.zza.zza();
        // A deadline of -1 means none is set, so the run does nothing.
        if (timeout != -1 && Clock.getInstance().now() > timeout) {
            zzl.zze(zzl.zzb(this.zza));
        }
    }
}
