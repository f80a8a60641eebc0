package com.google.android.gms.internal.auth;

/**
 * Holds a zzgo store and creates zzfl values bound to it through zza.
 */
public final class zzfo {
    private final String zza = "com.google.android.gms.auth_account_client";
    private final zzgo zzb;

    public zzfo(String packageName, zzgo store) {
        this.zzb = store;
    }

    public final zzfu zza(String name, double defaultValue) {
        zzgo store = this.zzb;
        return new zzfl(this.zza, "", store, 0.0001);
    }
}
