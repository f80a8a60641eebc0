package com.google.android.gms.internal.auth;

/**
 * Abstract zzfd that implements zzfk: it keeps an int and a zzgy set through zzi and zzj, and zzc
 * passes itself and the source to zzV.
 */
abstract class zzfn extends zzfd implements zzfk {
    /**
     * Stays -1 until zzi stores a value; volatile so other threads see the write.
     */
    private volatile int zza = -1;
    private zzgy zzb;

    zzfn(String packageName, String name, zzgo store) {
        super("com.google.android.gms.auth_account_client", "", store);
    }

    @Override
    protected final Object zzc(zzdi source) {
        return zzV(this, source, "");
    }

    @Override
    public final int zzf() {
        return this.zza;
    }

    @Override
    public final zzgy zzg() {
        return this.zzb;
    }

    @Override
    public final void zzi(int value) {
        this.zza = value;
    }

    @Override
    public final void zzj(zzgy value) {
        this.zzb = value;
    }
}
