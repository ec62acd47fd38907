package gms.messenger;

import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzc;

public final class MessengerClient extends zza implements IMessenger {
  public final void send(Message msg) throws RemoteException {
    Parcel out = zza();
    zzc.zza(out, msg);
    zzc(1, out);
  }

  protected MessengerClient() {
    super(null, null);
  }
}
