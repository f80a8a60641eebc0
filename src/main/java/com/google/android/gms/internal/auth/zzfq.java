package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.function.BiFunction;

/**
 * Remapping function for Map.compute: it keeps the stored array when its contents equal the
 * replacement and otherwise returns the replacement, so an absent entry (null) gets the
 * replacement.
 */
final class zzfq implements BiFunction {
    private final byte[] zza;

    @Override
    public final Object apply(Object key, Object current) {
        byte[] existing = (byte[]) current;
        byte[] replacement = this.zza;
        return Arrays.equals(existing, replacement) ? existing : replacement;
    }

    zzfq(byte[] replacement) {
        this.zza = replacement;
    }
}
