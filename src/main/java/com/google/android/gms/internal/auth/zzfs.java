package com.google.android.gms.internal.auth;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Entry keyed by a String whose value, in the volatile zzb, is either one byte array or an array
 * of byte arrays. zzb adds a value without locking by building a new holder and publishing it with
 * compareAndSet through the field updater zzc. compareTo compares against a String key so that
 * Arrays.binarySearch can find an entry by name.
 */
final class zzfs implements Comparable {
    private static final AtomicReferenceFieldUpdater zzc = AtomicReferenceFieldUpdater.newUpdater(zzfs.class, Object.class, "");
    private final String zza;
    private volatile Object zzb;

    // Compared against a plain key so that entry arrays can be searched by name.
    @Override
    public final int compareTo(Object other) {
        return this.zza.compareTo((String) other);
    }

    // Holds either a single byte array or an array of them; adds the value unless already present.
    final void zzb(byte[] value, boolean flag) {
        // i carries over between retries: the entries below it were already compared, and this
        // method only ever grows the array by appending.
        int i = 0;
        Object current;
        byte[][] updated;
        do {
            current = this.zzb;
            if (!(current instanceof byte[])) {
                byte[][] existing = (byte[][]) current;
                int length;
                while (true) {
                    length = existing.length;
                    if (i >= length) {
                        break;
                    }
                    if (Arrays.equals(value, existing[i])) {
                        return;
                    }
                    i++;
                }
                // Copies into an array one slot longer and puts the new value last, so two stored
                // arrays become three.
                updated = Arrays.copyOf(existing, length + 1);
                updated[length] = value;
            } else {
                byte[] existing = (byte[]) current;
                if (Arrays.equals(value, existing)) {
                    return;
                }
                // A single stored array becomes a two-element array, with the old value at index
                // 0; i = 1 keeps that index from being compared again on a retry.
                updated = new byte[2][];
                updated[0] = existing;
                i = 1;
                updated[1] = value;
            }
        } while (!zzc.compareAndSet(this, current, updated));
    }

    zzfs(String key, byte[] value, byte[] unused) {
        this.zza = key;
        this.zzb = value;
    }

    final String zza() {
        return this.zza;
    }
}
