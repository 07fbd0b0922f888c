/*
 * Binder interface with one call, getInstallReferrer, to the service named by the descriptor
 * string. Stub.asInterface returns the same-process implementation when queryLocalInterface finds
 * one. Otherwise it wraps the binder in a Proxy that marshals the call and its Bundle through
 * parcels.
 */
package referrer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallReferrerService extends IInterface {
  Bundle getInstallReferrer(Bundle bundle) throws RemoteException;
  
  public static abstract class Stub extends Binder implements InstallReferrerService {
    public static InstallReferrerService asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
      return (iInterface != null && iInterface instanceof InstallReferrerService) ? (InstallReferrerService)iInterface : new Proxy(binder);
    }
    
    private static class Proxy implements InstallReferrerService {
      private IBinder remote;
      
      Proxy(IBinder remote) {
        this.remote = remote;
      }
      
      public IBinder asBinder() {
        return this.remote;
      }
      
      public Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
          // A 1 or 0 flag comes before the bundle so the receiver knows whether a bundle follows.
          if (bundle != null) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          } 
          // Transaction code 1 with flags 0 makes a blocking call that fills reply.
          this.remote.transact(1, data, reply, 0);
          // Rethrows any exception that the remote side wrote into the reply.
          reply.readException();
          if (reply.readInt() != 0) {
            bundle = (Bundle)Bundle.CREATOR.createFromParcel(reply);
            return bundle;
          } 
        } finally {
          // Both parcels are recycled on every path, including a null result or a thrown
          // exception.
          reply.recycle();
          data.recycle();
        } 
        return null;
      }
    }
  }
}
