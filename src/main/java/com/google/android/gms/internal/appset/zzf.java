/*
 * Callback interface for a remote call that returns a Status together with a response object,
 * which may be null.
 */
package com.google.android.gms.internal.appset;

import android.os.IInterface;
import android.os.RemoteException;

import com.mibevia.beep.BlockResult;
import com.google.android.gms.common.api.Status;

public interface zzf extends IInterface {

    public void zzb(Status status, @BlockResult com.google.android.gms.appset.zzc response) throws RemoteException;
}
