package com.google.android.gms.internal.auth;

/**
 * zzpg subtype that redeclares zzU with an Object result.
 */
public interface zzfu extends zzpg {
    @Override
    Object zzU();
}
