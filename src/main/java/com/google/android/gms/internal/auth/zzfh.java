package com.google.android.gms.internal.auth;

/**
 * Builder for zzfi; zza null-checks key and value, calls zzi, then puts the pair into the map from
 * zzfi.zzc.
 */
public final class zzfh extends zzaay implements zzacm {
    zzfh(byte[] unused) {
        super(zzfi.zze);
    }

    public final zzfh zza(String key, zzff value) {
        key.getClass();
        value.getClass();
        zzi();
        ((zzfi) this.zza).zzc().put(key, value);
        return this;
    }

    private zzfh() {
        super(null);
        throw null;
    }
}
