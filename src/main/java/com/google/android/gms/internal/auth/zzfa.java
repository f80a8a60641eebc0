/*
 * Message type holding a string in zze and a long in zzf, read through zza and zzb, with an int
 * field zzb for presence bits. The static initializer builds one default instance, stores it in
 * zzg and registers it with zzabd.zzG, and zzc returns that same object. zzd answers numbered
 * requests: a fresh instance, a zzez builder, the default instance, or a shared parser.
 */
package com.google.android.gms.internal.auth;

public final class zzfa extends zzabd implements zzacm {
    static final zzfa zzg;
    private int zzb;
    private String zze = "";
    private long zzf;

    private static volatile zzacs zzh;

    private zzfa() {}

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
                return new zzfa();
            case 4:
                return new zzez(null);
            case 5:
                return zzg;
            case 6:
                // Double-checked locking: the volatile zzh is read once, then read again under the
                // class lock, so only one zzaaz parser is ever created and published.
                zzacs parser = zzh;
                if (parser == null) {
                    synchronized (zzfa.class) {
                        parser = zzh;
                        if (parser == null) {
                            parser = new zzaaz(zzg);
                            zzh = parser;
                        }
                    }
                }
                return parser;
        }
        // Any index not handled above reaches throw null, which throws a NullPointerException.
        throw null;
    }

    public static zzfa zzc() {
        return zzg;
    }

    public final String zza() {
        return this.zze;
    }

    public final long zzb() {
        return this.zzf;
    }

    static {
        zzfa instance = new zzfa();
        zzg = instance;
        zzabd.zzG(zzfa.class, instance);
    }
}
