/*
 * Callback that turns a remote reply into an AppSetIdInfo and completes the waiting task through
 * TaskResults with the reply's status.
 */
package com.google.android.gms.internal.appset;

import com.mibevia.beep.BlockResult;
import com.mibevia.beep.TaskResults;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzo extends zze {
    final TaskCompletionSource zza;

    public zzo(zzp owner, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, @BlockResult com.google.android.gms.appset.zzc response) {
        // A null response yields a null info, and the status alone decides how the task ends.
        AppSetIdInfo idInfo = response != null ? new AppSetIdInfo(response.zzb(), response.zza()) : null;
        TaskResults.setResult(status, idInfo, zza);
    }
}
