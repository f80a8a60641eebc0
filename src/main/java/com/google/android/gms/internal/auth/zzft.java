package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * zzfp implementation that records each message's serialized bytes under its key in zzb, and for
 * every name in the set keeps the key's entries in zzc. Each zzc value is an AtomicReference
 * holding either one zzfs or an array of zzfs sorted by key. Every update builds a new holder and
 * publishes it with compareAndSet, so no lock is taken. The first call with a non-empty set also
 * registers a zzfr with zzbf.
 */
public final class zzft implements zzfp {
    private final AtomicBoolean zza = new AtomicBoolean(false);
    private final ConcurrentMap<String, byte[]> zzb;
    private final ConcurrentMap<String, AtomicReference<Object>> zzc;

    public zzft() {
        new ConcurrentHashMap<>();
        this.zzb = new ConcurrentHashMap<>();
        new ConcurrentHashMap<>();
        this.zzc = new ConcurrentHashMap<>();
    }

    @Override
    public final void zza(zzaaa message, Set set, String key) {
        // getAndSet(true) returns false only for the first caller, so the registration happens at
        // most once, and only when a non-empty set arrives.
        if (!set.isEmpty() && !this.zza.getAndSet(true)) {
            zzbf.zza().zzb(new zzfr(this, null));
        }
        // Serialized once; the same array goes into zzb and into every new zzfs.
        byte[] bytes = message.zzm();
        // With zzfq, a stored array with equal contents is kept rather than replaced.
        this.zzb.compute(key, new zzfq(bytes));
        for (String name : (Set<String>) set) {
            AtomicReference<Object> reference = this.zzc.putIfAbsent(name, new AtomicReference<>(new zzfs(key, bytes, null)));
            // putIfAbsent returns null when the new reference was inserted, and then nothing more
            // is needed for this name.
            if (reference != null) {
                // Entries per name are kept as a single entry or a key-sorted array.
                Object current;
                zzfs[] updated;
                do {
                    current = reference.get();
                    if (current instanceof zzfs) {
                        zzfs entry = (zzfs) current;
                        // Same key: the bytes are added to the existing entry, which does its own
                        // compareAndSet, and break skips the outer publish.
                        if (key.equals(entry.zza())) {
                            entry.zzb(bytes, false);
                            break;
                        }
                        zzfs added = new zzfs(key, bytes, null);
                        // With an existing "b" and a new key "a", the result is {a, b}.
                        if (key.compareTo(entry.zza()) < 0) {
                            updated = new zzfs[]{added, entry};
                        } else {
                            updated = new zzfs[]{entry, added};
                        }
                    } else {
                        zzfs[] entries = (zzfs[]) current;
                        // The search uses zzfs.compareTo against the String key; a miss returns
                        // -(insertion point) - 1, so for [a, c] and key "b" it returns -2, and
                        // ~index gives insertAt = 1 with tail = 1.
                        int index = Arrays.binarySearch(entries, key);
                        if (index >= 0) {
                            entries[index].zzb(bytes, false);
                            break;
                        }
                        int insertAt = ~index;
                        int length = entries.length;
                        int newLength = length + 1;
                        int tail = length - insertAt;
                        // A tail of 0 means the key sorts last, so a plain copy one slot longer
                        // leaves the final slot to fill.
                        if (tail == 0) {
                            updated = Arrays.copyOf(entries, newLength);
                        } else {
                            updated = new zzfs[newLength];
                            System.arraycopy(entries, 0, updated, 0, insertAt);
                            System.arraycopy(entries, insertAt, updated, insertAt + 1, tail);
                        }
                        // The existing array is never changed in place; the new sorted array is
                        // published only through the compareAndSet below.
                        updated[insertAt] = new zzfs(key, bytes, null);
                    }
                } while (!reference.compareAndSet(current, updated));
            }
        }
    }
}
