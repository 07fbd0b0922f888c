/*
 * Binder callback interface with three calls: start, printerFound with a list of printers, and
 * finish with a Result. Stub turns incoming transactions into calls on the implementation, and
 * ListenerProxy marshals each call for a remote Stub and waits for its reply. It matches
 * IDiscoverCloudListener without showAuthorization, but has its own descriptor and codes, so
 * binders of the two are not interchangeable.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.core.Printer;

public interface IDiscoverListener extends IInterface {
	void start() throws RemoteException;
	void printerFound(List<Printer> list) throws RemoteException;
	void finish(Result result) throws RemoteException;

	public static abstract class Stub extends Binder implements IDiscoverListener {
		
		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverListener";
		
		static final int TRANSACTION_start                    = IBinder.FIRST_CALL_TRANSACTION + 0;
		/**
		 * printerFound is FIRST_CALL_TRANSACTION + 1 here but + 2 in the cloud listener; each
		 * interface's proxy and stub must share its own table.
		 */
		static final int TRANSACTION_printerFound             = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_finish                   = IBinder.FIRST_CALL_TRANSACTION + 2;
		
		public Stub() {
    		this.attachInterface(this, DESCRIPTOR);
    	}
		
		/**
		 * An in-process Stub is returned as is; any other binder gets a ListenerProxy, and null
		 * stays null.
		 */
		public static IDiscoverListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IDiscoverListener)) {
				return (IDiscoverListener) iin;
			}
			return new ListenerProxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					// Answers the framework's descriptor query; no interface token is checked for
					// this code.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				
				case TRANSACTION_start: {
					data.enforceInterface(DESCRIPTOR);
					start();
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_printerFound: {
					data.enforceInterface(DESCRIPTOR);
					// A null list sent by the proxy arrives as null.
					// core.Printer is Serializable, so the list travels as one serialized ArrayList.
					printerFound((List<Printer>) data.readSerializable());
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_finish: {
					data.enforceInterface(DESCRIPTOR);
					Result result = null;
					// The Result is optional: the flag int is 0 for null, otherwise Result's own
					// parcel data follows.
					if (0 != data.readInt()) {
						result = Result.CREATOR.createFromParcel(data);
					}
					finish(result);
					reply.writeNoException();
					return true;
				}
				
			}
			// Codes this stub does not know fall through to Binder, which handles framework codes
			// and returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}
		private static class ListenerProxy implements IDiscoverListener {
			
			private IBinder remote;
			
			ListenerProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			@Override
			public void start() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_start, data, _reply, 0);
					// Flags 0 makes the call synchronous, so the caller waits until the listener's
					// start() returns or throws.
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void printerFound(List<Printer> list) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Must write exactly one serialized object, because the stub reads the list
					// back with a single readSerializable.
					data.writeSerializable(list == null ? null : new ArrayList<Printer>(list));
					remote.transact(TRANSACTION_printerFound, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void finish(Result result) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (result != null) {
						data.writeInt(1);
						result.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_finish, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
			}
			
		}
	}
	
}
