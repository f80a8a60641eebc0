package com.google.android.gms.internal.auth;

/**
 * Holds the map-entry descriptor, string keys to zzff messages, passed to zzfi's field info.
 */
final class zzfg {
    static final zzace zza = zzace.zza(zzadv.STRING, "", zzadv.MESSAGE, zzff.zzb());
}
