package com.google.android.gms.internal.auth;

import java.util.Set;

/**
 * Callback that receives a zzaaa message together with a set of names and a key; zzft implements
 * it.
 */
public interface zzfp {
    void zza(zzaaa message, Set names, String key);
}
