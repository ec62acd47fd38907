package gms.dynamic;

import android.os.IInterface;

/**
 * Binder interface of a wrapped object (com.google.android.gms.dynamic.IObjectWrapper).
 */
public interface IObjectWrapper extends IInterface {
}
