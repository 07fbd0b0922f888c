/*
 * Binder interface with four remote calls: login with two strings, move with an SmbFile, moveUp,
 * and getPathFilesName returning a list of strings. Stub decodes each transaction and calls the
 * implementation; SmbProxy encodes the arguments in the same order, blocks in transact and reads
 * any result from the reply. Nothing here checks the order in which callers use login, move and
 * moveUp; that is left to the implementation.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.net.MalformedURLException;
import java.util.List;

import jcifs.smb.SmbFile;

public interface IDiscoverSmb extends IInterface {
	void login(String name, String password) throws RemoteException;
	void move(SmbFile smbFile) throws RemoteException;
	void moveUp() throws RemoteException;
	List<String> getPathFilesName() throws RemoteException;

	public static abstract class Stub extends Binder implements IDiscoverSmb {
		
		private static final String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmb";
		
		static final int TRANSACTION_login             = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_move              = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_moveUp            = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPathFilesName  = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		public Stub() {
    		this.attachInterface(this, DESCRIPTOR);
    	}
		
		public static IDiscoverSmb asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IDiscoverSmb)) {
				return (IDiscoverSmb) iin;
			}
			return new SmbProxy(obj);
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
				
				case TRANSACTION_login: {
					data.enforceInterface(DESCRIPTOR);
					// The two strings are read in the order the proxy wrote them, name then
					// password; changing the order on one side only swaps the values.
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					login(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_move: {
					data.enforceInterface(DESCRIPTOR);
					SmbFile smbFile = null;
					// The flag int comes first: 0 leaves smbFile null and nothing more is read.
					if (0 != data.readInt()) {
						// jcifs-ng's SmbFile travels as its URL and is opened again here.
						try {
							smbFile = new SmbFile(data.readString());
						} catch (MalformedURLException e) {
							// A malformed URL surfaces as IllegalArgumentException; for this
							// synchronous call Binder writes it into the reply and the proxy's
							// readException rethrows it.
							throw new IllegalArgumentException(e);
						}
					}
					move(smbFile);
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_moveUp: {
					data.enforceInterface(DESCRIPTOR);
					moveUp();
					reply.writeNoException();
					return true;
				}
				
				case TRANSACTION_getPathFilesName: {
					data.enforceInterface(DESCRIPTOR);
					List<String> _result = getPathFilesName();
					// writeNoException must come before the list, because the proxy calls
					// readException first and only then reads the list.
					reply.writeNoException();
					// A null list is written as length -1 and comes back as null from
					// createStringArrayList, not as an empty list.
					reply.writeStringList(_result);
					return true;
				}
				
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class SmbProxy implements IDiscoverSmb {
			
			private IBinder remote;
			
			SmbProxy(IBinder remote) {
				this.remote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}
			
			@Override
			public void login(String name, String password) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(name);
					data.writeString(password);
					remote.transact(TRANSACTION_login, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void move(SmbFile smbFile) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (smbFile != null) {
						data.writeInt(1);
						// Sent after the flag int 1; only the URL string travels, so the
						// receiver's SmbFile is rebuilt from it and has none of this object's
						// other state.
						data.writeString(smbFile.getURL().toString());
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_move, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void moveUp() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_moveUp, data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public List<String> getPathFilesName() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getPathFilesName, data, _reply, 0);
					_reply.readException();
					// Builds a new ArrayList from the reply, or returns null when the remote side
					// returned null.
					List<String> _result = _reply.createStringArrayList();
					return _result;
				} finally {
					_reply.recycle();
					data.recycle();
				}
			}
			
		}
	}
}
