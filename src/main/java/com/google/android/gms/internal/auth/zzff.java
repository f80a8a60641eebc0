package com.google.android.gms.internal.auth;

import java.util.List;

/**
 * Message with a repeated string field held in the zzabn list zze, a single string zzf, and
 * presence bits in zzb. zzc appends to the list and zze sets the string, both reached through the
 * zzfe builder. The default instance zzg is built and registered in the static initializer and
 * returned by zzb.
 */
public final class zzff extends zzabd implements zzacm {
    static final zzff zzg;
    private int zzb;
    private zzabn zze = zzK();
    private String zzf = "";

    private static volatile zzacs zzh;

    private zzff() {}

    final void zzc(String value) {
        zzabn list = this.zze;
        // When zza() on the current list returns false, the field is first replaced by the list
        // from zzL, and the add goes to that list.
        if (!list.zza()) {
            this.zze = zzL(list);
        }
        this.zze.add("");
    }

    // Generated-message dispatch: the method index selects the requested operation.
    @Override
    protected final Object zzd(int method, Object firstArg, Object secondArg) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] fieldInfo = {"", "", ""};
                return zzH(zzg, "", fieldInfo);
            case 3:
                return new zzff();
            case 4:
                return new zzfe(null);
            case 5:
                return zzg;
            case 6:
                zzacs parser = zzh;
                if (parser == null) {
                    synchronized (zzff.class) {
                        parser = zzh;
                        if (parser == null) {
                            parser = new zzaaz(zzg);
                            zzh = parser;
                        }
                    }
                }
                return parser;
        }
        throw null;
    }

    public static zzff zzb() {
        return zzg;
    }

    public final List zza() {
        // Returns the live list; zzfe wraps it in Collections.unmodifiableList before handing it
        // out.
        return this.zze;
    }

    final void zze(String value) {
        // Bit 1 of zzb marks zzf as set.
        this.zzb |= 1;
        this.zzf = "";
    }

    static {
        zzff instance = new zzff();
        zzg = instance;
        zzabd.zzG(zzff.class, instance);
    }
}
