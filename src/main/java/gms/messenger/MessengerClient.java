package gms.messenger;

import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.i;
import com.google.android.gms.internal.k;

public final class MessengerClient extends i implements IMessenger {
  public final void send(Message msg) throws RemoteException {
    Parcel out = z();
    k.a(out, msg);
    b(1, out);
  }

  protected MessengerClient() {
    super(null, null);
  }
}
