package com.google.android.gms.internal.auth;

/**
 * zzho implementation with no members of its own, built from a zzgl.
 */
final class zzgh implements zzho {
    zzgh(zzgl owner) {
    }
}
