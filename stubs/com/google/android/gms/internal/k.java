/*
 * Stand-in for Play services' internal parcel helper (obfuscated name
 * com.google.android.gms.internal.k): not the real library; a small working replacement.
 */
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcel helpers. */
public class k {
    /** Not instantiated. */
    private k() {
    }

    /**
     * Writes a parcelable that may be null: 0 for null, else 1 and the value.
     *
     * @param p     the parcel
     * @param value the value, or null
     */
    public static void a(final Parcel p, final Parcelable value) {
        if (value == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            value.writeToParcel(p, 0);
        }
    }
}
