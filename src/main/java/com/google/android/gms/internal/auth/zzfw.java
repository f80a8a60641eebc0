package com.google.android.gms.internal.auth;

/**
 * Wraps one zzgn: zza returns it whatever arguments it gets, and zzb calls its zzm for each event.
 */
final class zzfw {
    private final zzgn zza;

    public final zzgn zza(zzdi source, String name) {
        return this.zza;
    }

    public final void zzb(zzgj event) {
        this.zza.zzm();
    }

    zzfw(zzgn client, byte[] unused) {
        this.zza = client;
    }
}
