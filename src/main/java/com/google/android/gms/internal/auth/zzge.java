package com.google.android.gms.internal.auth;

import android.content.Context;

/**
 * Singleton zzoq whose zza casts its input to Context, reads zzgn.zzb, and returns a constant
 * string.
 */
final class zzge implements zzoq {
    static final zzge zza = new zzge();

    private zzge() {
    }

    @Override
    public final Object zza(Object input) {
        Context context = (Context) input;
        int value = zzgn.zzb;
        return "";
    }
}
