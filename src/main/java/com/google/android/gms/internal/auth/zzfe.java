package com.google.android.gms.internal.auth;

import java.util.Collections;
import java.util.List;

/**
 * Builder for zzff; zza exposes the wrapped message's list as a read-only view, and zzb and zzc
 * each call zzi before forwarding to zzff's zzc and zze.
 */
public final class zzfe extends zzaay implements zzacm {
    zzfe(byte[] unused) {
        super(zzff.zzg);
    }

    public final List zza() {
        return Collections.unmodifiableList(((zzff) this.zza).zza());
    }

    public final zzfe zzb(String value) {
        zzi();
        ((zzff) this.zza).zzc("");
        return this;
    }

    public final zzfe zzc(String value) {
        zzi();
        ((zzff) this.zza).zze("");
        return this;
    }

    private zzfe() {
        super(null);
        throw null;
    }
}
