package com.google.android.gms.internal.auth;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder stub base: zzb turns an IBinder into a zzh. A null binder yields null, a local object
 * that already implements zzh is returned as is, and any other binder is wrapped in a zzf proxy.
 */
public abstract class zzg extends zzb implements zzh {
    public static zzh zzb(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.auth.IAuthManagerService");
        if (local instanceof zzh) {
            return (zzh) local;
        }
        return new zzf(binder);
    }

    protected zzg() {
        super(null);
    }
}
