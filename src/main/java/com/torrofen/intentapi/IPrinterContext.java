/*
 * Gives client and service one Binder IPC contract for reading a printer's image area (a Rect),
 * paper width and height, and horizontal and vertical resolution. On the service side, Stub
 * receives each incoming transaction code in onTransact, checks the interface token, calls the
 * matching abstract getter and writes an exception-free header followed by the result. On the
 * client side, the private proxy does the reverse: it writes the token, sends the code through the
 * remote binder, rethrows any reported exception and reads the result in the same order.
 * asInterface decides which path a caller gets, returning the local object in-process or a proxy
 * otherwise.
 */
package com.torrofen.intentapi;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPrinterContext extends IInterface {
	
	public Rect getImageArea() throws RemoteException; 

	public int getPaperWidth() throws RemoteException;

	public int getPaperHeight() throws RemoteException;

	public int getHResolution() throws RemoteException;

	public int getVResolution() throws RemoteException;

	public static abstract class Stub extends Binder implements IPrinterContext {
	    
		/**
		 * Interface token that the proxy writes first and enforceInterface checks on arrival;
		 * client and service must use the same string or every call is rejected.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrinterContext";
		/**
		 * Codes run from FIRST_CALL_TRANSACTION up by one per method; the proxy and this Stub must
		 * agree on each number, so reordering or inserting one shifts all calls after it.
		 */
		static final int TRANSACTION_getImageArea = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getPaperWidth = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPaperHeight = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getHResolution = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getVResolution = IBinder.FIRST_CALL_TRANSACTION + 4;
		
		public Stub() {
	        // Registering under DESCRIPTOR lets queryLocalInterface find this object, which is how
	        // asInterface skips the proxy in the same process.
	        attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Null yields null; a binder whose owner lives in this process yields that object
		 * directly, so calls skip parceling; anything else is wrapped in a proxy that sends
		 * transactions.
		 */
		public static IPrinterContext asInterface(IBinder obj) {
	        if (obj == null) {
	            return null;
	        }
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IPrinterContext) {
	            return (IPrinterContext) iin;
	        }
	        return new PrinterContextProxy(obj);
		}

		@Override
	    public IBinder asBinder() {
	        return this;
		}

		@Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers a query for the interface name without checking a token.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getImageArea: {
				// Throws SecurityException if the caller's token differs from DESCRIPTOR, before
				// the getter runs.
				data.enforceInterface(DESCRIPTOR);
				Rect res = getImageArea();
				// The header must precede the result because the proxy calls readException before
				// reading anything else.
				reply.writeNoException();
				// A Rect is sent as a flag, 1 then its fields or 0 alone for null; flag 1 passed
				// to writeToParcel marks it as a return value.
				if (res != null) {
					reply.writeInt(1);
					res.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getPaperWidth: {
				data.enforceInterface(DESCRIPTOR);
				int res = getPaperWidth();
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_getPaperHeight: {
				data.enforceInterface(DESCRIPTOR);
				int res = getPaperHeight();
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_getHResolution: {
				data.enforceInterface(DESCRIPTOR);
				int res = getHResolution();
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_getVResolution: {
				data.enforceInterface(DESCRIPTOR);
				int res = getVResolution();
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
	        }
	        // Unknown codes fall through to Binder, which reports them as not handled.
	        return super.onTransact(code, data, reply, flags);
		}
		
	    private static class PrinterContextProxy implements IPrinterContext {
			private IBinder mRemote;

			PrinterContextProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public Rect getImageArea() throws RemoteException {
				// Both parcels come from a pool and go back in finally even when transact or
				// readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Rect _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getImageArea, data, reply, 0);
					// Rethrows any exception the service wrote in place of the no-exception
					// header.
					reply.readException();
					// Reads the presence flag written by the Stub, so a null Rect from the service
					// arrives as null here.
					if (0 != reply.readInt()) {
						_result = Rect.CREATOR.createFromParcel(reply);
					} else {
						_result = null;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public int getPaperWidth() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPaperWidth, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public int getPaperHeight() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPaperHeight, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public int getHResolution() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getHResolution, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public int getVResolution() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getVResolution, data, reply, 0);
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

	    }
		
	}

}
