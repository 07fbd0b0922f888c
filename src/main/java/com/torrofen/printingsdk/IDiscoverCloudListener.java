/*
 * Binder callback interface with four calls: start, showAuthorization with an Intent, printerFound
 * with a list of printers, and finish with a Result. Stub is the receiving side: it maps each
 * incoming transaction code to the matching method on the implementation. CloudListenerProxy is
 * the sending side: each call packs its arguments into a Parcel in the order Stub reads them and
 * blocks in transact until the reply arrives.
 */
package com.torrofen.printingsdk;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import com.torrofen.intentapi.Result;
import com.torrofen.printservice.core.Printer;

public interface IDiscoverCloudListener extends IInterface {
	void start() throws RemoteException;
	void showAuthorization(Intent intent) throws RemoteException;
	void printerFound(List<Printer> list) throws RemoteException;
	void finish(Result result) throws RemoteException;

	public static abstract class Stub extends Binder implements IDiscoverCloudListener {
		
		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverCloudListener";
		
		/**
		 * Codes are matched by value on both sides, so reordering or renumbering them breaks any
		 * caller built with the old values.
		 */
		static final int TRANSACTION_start                    = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_showAuthorization        = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_printerFound             = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_finish                   = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		public Stub() {
    		// Registering the descriptor lets queryLocalInterface hand back this very object when
    		// caller and callee share a process.
    		this.attachInterface(this, DESCRIPTOR);
    	}
		
		/**
		 * Returns the local Stub directly when it is in this process, so calls skip marshalling;
		 * any other binder is wrapped in a proxy, and null stays null.
		 */
		public static IDiscoverCloudListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IDiscoverCloudListener)) {
				return (IDiscoverCloudListener) iin;
			}
			return new CloudListenerProxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				
				case TRANSACTION_start: {
					// enforceInterface rejects a parcel whose interface token is not this
					// descriptor.
					data.enforceInterface(DESCRIPTOR);
					start();
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_showAuthorization: {
					data.enforceInterface(DESCRIPTOR);
					Intent intent = null;
					// A leading int flags whether a parcelable follows: 0 means null, anything
					// else means the object's own data comes next.
					if (0 != data.readInt()) {
						intent = Intent.CREATOR.createFromParcel(data);
					}
					showAuthorization(intent);
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_printerFound: {
					data.enforceInterface(DESCRIPTOR);
					// createTypedArrayList gives null when the sender wrote a null list.
					// core.Printer is Serializable, so the list travels as one serialized ArrayList.
					printerFound((List<Printer>) data.readSerializable());
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_finish: {
					data.enforceInterface(DESCRIPTOR);
					Result result = null;
					if (0 != data.readInt()) {
						result = Result.CREATOR.createFromParcel(data);
					}
					finish(result);
					reply.writeNoException();
					return true;
				}
				
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		private static class CloudListenerProxy implements IDiscoverCloudListener {
			
			private IBinder remote;
			
			CloudListenerProxy(IBinder remote) {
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
					// readException rethrows any exception the remote side wrote in place of
					// writeNoException.
					_reply.readException();
				} finally {
					// Parcels from obtain() go back to the pool in finally, even when transact
					// throws.
					_reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void showAuthorization(Intent intent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_showAuthorization, data, _reply, 0);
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
					// Copying into an ArrayList gives a Serializable container whatever List type
					// the caller passes; a null list is written as null.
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
