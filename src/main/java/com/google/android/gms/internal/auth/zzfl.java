package com.google.android.gms.internal.auth;

/**
 * zzfm subclass whose zzb always returns 0.0001, whatever default value the constructor receives.
 */
final class zzfl extends zzfm {
    zzfl(String packageName, String name, zzgo store, double defaultValue) {
        super("com.google.android.gms.auth_account_client", "", store);
    }

    @Override
    public final Object zzb() {
        return Double.valueOf(0.0001d);
    }
}
