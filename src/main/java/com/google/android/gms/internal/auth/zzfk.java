package com.google.android.gms.internal.auth;

/**
 * Accessors for an object value, an int and a zzgy, with matching setters zzh, zzi and zzj.
 */
interface zzfk {
    Object zza();

    int zzf();

    zzgy zzg();

    void zzh(Object value);

    void zzi(int value);

    void zzj(zzgy value);
}
