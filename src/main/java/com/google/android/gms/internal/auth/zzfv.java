package com.google.android.gms.internal.auth;

import android.content.Context;

/**
 * Lazily computes a String from a Context through the zzoq provider and caches it in the volatile
 * zzc; zzb returns the zzqf given at construction.
 */
final class zzfv {
    private final zzqf zzb;
    private volatile String zzc = null;
    private final zzoq zza;

    final String zza(Context context) {
        String cached = this.zzc;
        // If two threads get here at the same time, both may call the provider, and the last write
        // stays in the cache.
        if (cached == null) {
            return this.zzc = (String) this.zza.zza(context);
        }
        return cached;
    }

    zzfv(zzoq provider, boolean flag1, boolean flag2, boolean flag3, boolean flag4, zzqf flags) {
        this.zza = provider;
        this.zzb = flags;
    }

    final zzqf zzb() {
        return this.zzb;
    }
}
