/*
 * Builder for zzfc that starts from the zzfc default instance; zza calls zzi and then stores the
 * built zzev in the wrapped zzfc.
 */
package com.google.android.gms.internal.auth;

public final class zzfb extends zzaay implements zzacm {
    zzfb(byte[] unused) {
        super(zzfc.zzg);
    }

    public final zzfb zza(zzev builder) {
        zzi();
        ((zzfc) this.zza).zzf((zzew) builder.zzn());
        return this;
    }

    private zzfb() {
        super(null);
        throw null;
    }
}
