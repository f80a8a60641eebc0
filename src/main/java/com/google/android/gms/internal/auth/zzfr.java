package com.google.android.gms.internal.auth;

/**
 * zzbe implementation with no members, built from a zzfp and a byte array it does not keep.
 */
final class zzfr implements zzbe {
    zzfr(zzfp listener, byte[] unused) {
    }
}
