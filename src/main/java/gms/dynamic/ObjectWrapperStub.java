package gms.dynamic;

import android.os.IBinder;

import com.google.android.gms.internal.i;

public final class ObjectWrapperStub extends i implements IObjectWrapper {
    ObjectWrapperStub(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
