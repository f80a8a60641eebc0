package com.google.android.gms.internal.auth;

import java.util.Map;

/**
 * Message with one map field zzb, of type zzacf, from string keys to zzff messages. zza reads an
 * entry with a caller-supplied fallback, and zzc hands the zzfh builder a map it can write to. The
 * default instance zze is created and registered in the static initializer and returned by zzb.
 */
public final class zzfi extends zzabd implements zzacm {
    static final zzfi zze;
    private zzacf zzb = zzacf.zza();

    private static volatile zzacs zzf;

    private zzfi() {}

    public final zzff zza(String key, zzff defaultValue) {
        // A null key throws a NullPointerException here, before the map is searched.
        key.getClass();
        zzff value = (zzff) this.zzb.get(key);
        // A missing key returns the caller's fallback, so zza("k", zzff.zzb()) yields the zzff
        // default instance when "k" is absent.
        return value == null ? defaultValue : value;
    }

    final Map zzc() {
        // When zze() on the current map returns false, the field is replaced by its zzc() copy
        // first, so the puts made by zzfh go into that copy.
        if (!this.zzb.zze()) {
            this.zzb = this.zzb.zzc();
        }
        return this.zzb;
    }

    // Generated-message dispatch: the method index selects the requested operation.
    @Override
    protected final Object zzd(int method, Object firstArg, Object secondArg) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // The map entry descriptor from zzfg sits in the field info next to the string.
                Object[] fieldInfo = {"", zzfg.zza};
                return zzH(zze, "", fieldInfo);
            case 3:
                return new zzfi();
            case 4:
                return new zzfh(null);
            case 5:
                return zze;
            case 6:
                zzacs parser = zzf;
                if (parser == null) {
                    synchronized (zzfi.class) {
                        parser = zzf;
                        if (parser == null) {
                            parser = new zzaaz(zze);
                            zzf = parser;
                        }
                    }
                }
                return parser;
        }
        throw null;
    }

    public static zzfi zzb() {
        return zze;
    }

    static {
        zzfi instance = new zzfi();
        zze = instance;
        zzabd.zzG(zzfi.class, instance);
    }
}
