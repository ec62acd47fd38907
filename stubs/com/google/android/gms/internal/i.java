/*
 * Stand-in for Play services' internal binder proxy base (obfuscated name
 * com.google.android.gms.internal.i): not the real library; a small working replacement.
 */
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Base of a proxy that calls a remote interface through its binder. */
public class i implements IInterface {
    /** The remote binder. */
    private final IBinder remote;

    /** The interface descriptor written ahead of each call. */
    private final String descriptor;

    /**
     * Makes a proxy.
     *
     * @param remote     the remote binder
     * @param descriptor the interface descriptor
     */
    protected i(final IBinder remote, final String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Gives the remote binder.
     *
     * @return the binder
     */
    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Gives a new parcel with the interface token written.
     *
     * @return the parcel
     */
    protected Parcel z() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends a one-way call and recycles the parcel.
     *
     * @param code the call code
     * @param data the parcel from z()
     * @throws RemoteException when the call fails
     */
    protected void b(final int code, final Parcel data) throws RemoteException {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
