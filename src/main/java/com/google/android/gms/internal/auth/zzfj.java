package com.google.android.gms.internal.auth;

/**
 * Value holder pairing a nullable zzet (zza) with a zzhx (zzb). equals, hashCode and toString are
 * all derived from these two fields.
 */
final class zzfj extends zzhu {
    private final zzet zza;
    private final zzhx zzb;

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof zzhu) {
            zzhu that = (zzhu) other;
            zzet blob = this.zza;
            // Compares through the other object's accessors, so any zzhx with the same pair counts
            // as equal; a null zzet matches only a null one.
            if ((blob == null ? that.zza() == null : blob.equals(that.zza())) && this.zzb.equals(that.zzb())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        zzet blob = this.zza;
        // A null zzet contributes 0, so the hash becomes (0 ^ 1000003) * 1000003 ^ the result's
        // hash.
        return (((blob == null ? 0 : blob.hashCode()) ^ 1000003) * 1000003) ^ this.zzb.hashCode();
    }

    @Override
    public final String toString() {
        zzhx result = this.zzb;
        String blobText = String.valueOf(this.zza);
        String resultText = result.toString();
        // 52 is the combined length of the two literal prefixes, 35 plus 17, and the trailing 1 is
        // for the closing brace.
        StringBuilder sb = new StringBuilder(blobText.length() + 52 + resultText.length() + 1);
        sb.append("SnapshotBlobAndResult{snapshotBlob=");
        sb.append(blobText);
        sb.append(", snapshotResult=");
        sb.append(resultText);
        sb.append("}");
        return sb.toString();
    }

    zzfj(zzet blob, zzhx result) {
        this.zza = blob;
        this.zzb = result;
    }

    @Override
    final zzet zza() {
        return this.zza;
    }

    @Override
    final zzhx zzb() {
        return this.zzb;
    }
}
