package com.google.android.gms.internal.auth;

import java.io.IOException;

/**
 * Double-valued zzfn: zzd parses text into a Double, zze casts an object to Double, zzh stores the
 * unboxed value in the volatile zza, and zza returns it boxed.
 */
class zzfm extends zzfn {
    private volatile double zza;

    zzfm(String packageName, String name, zzgo store) {
        super("com.google.android.gms.auth_account_client", "", store);
    }

    @Override
    public final Object zza() {
        return Double.valueOf(this.zza);
    }

    @Override
    protected final Object zzd(String text) throws IOException {
        // Text that is not a number makes Double.parseDouble throw a NumberFormatException.
        return Double.valueOf(Double.parseDouble(text));
    }

    @Override
    protected final Object zze(Object value) throws IOException {
        return (Double) value;
    }

    @Override
    public final void zzh(Object value) {
        // A null argument throws a NullPointerException, and a non-Double throws a
        // ClassCastException.
        this.zza = ((Double) value).doubleValue();
    }
}
