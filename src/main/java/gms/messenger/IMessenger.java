package gms.messenger;

import android.os.IInterface;

public interface IMessenger extends IInterface {
}
