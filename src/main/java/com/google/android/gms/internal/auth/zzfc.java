package com.google.android.gms.internal.auth;

/**
 * Message with two message fields, zze of type zzew and zzf of type zzey, and presence bits in
 * zzb. zzc parses one from bytes with a registry, and zze starts a zzfb builder from the default
 * instance zzg. The getters never return null: an unset field yields that type's default.
 */
public final class zzfc extends zzabd implements zzacm {
    static final zzfc zzg;
    private zzew zze;
    private zzey zzf;
    private int zzb;

    private static volatile zzacs zzh;

    private zzfc() {}

    public static zzfc zzc(byte[] data, zzaao registry) throws zzabq {
        return (zzfc) zzM(zzg, data, registry);
    }

    public static zzfb zze() {
        // Case 4 of zzd constructs a zzfb, which matches this cast.
        return (zzfb) zzg.zzB();
    }

    public final zzew zza() {
        zzew value = this.zze;
        // An unset field returns zzew.zzo(), so callers never see null.
        return value == null ? zzew.zzo() : value;
    }

    public final zzey zzb() {
        zzey value = this.zzf;
        return value == null ? zzey.zza() : value;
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
                return new zzfc();
            case 4:
                return new zzfb(null);
            case 5:
                return zzg;
            case 6:
                zzacs parser = zzh;
                if (parser == null) {
                    synchronized (zzfc.class) {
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

    final void zzf(zzew value) {
        // getClass() throws a NullPointerException for a null argument before any field is
        // changed.
        value.getClass();
        this.zze = value;
        // Bit 1 of zzb records that zze has been set.
        this.zzb |= 1;
    }

    static {
        zzfc instance = new zzfc();
        zzg = instance;
        zzabd.zzG(zzfc.class, instance);
    }
}
