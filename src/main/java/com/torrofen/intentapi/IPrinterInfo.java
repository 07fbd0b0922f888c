/*
 * Defines a Binder IPC contract for describing a printer and configuring its options: type, owner,
 * name, description, a nested printer context object, the list of options, each option's current
 * value and allowed values, and a setter. Stub unpacks each transaction code on the service side,
 * rebuilds Parcelable arguments from presence flags, calls the matching abstract method and writes
 * the result after a no-exception header. The private proxy mirrors this on the client, writing
 * the interface token and arguments in the exact order the Stub reads them. The context is passed
 * as a live binder reference rather than a copy and is turned back into an IPrinterContext through
 * that interface's asInterface.
 */
package com.torrofen.intentapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPrinterInfo extends IInterface {
	
	public int getType() throws RemoteException; 

	public String getOwner() throws RemoteException;

	/**
	 * Printer name
	 */
	public String getName() throws RemoteException;

	/**
	 * Printer description
	 */
	public String getDescription() throws RemoteException;

	/**
	 * Returned as a binder reference, so the caller talks to the service's object through
	 * IPrinterContext calls instead of receiving a snapshot.
	 */
	public IPrinterContext getPrinterContext() throws RemoteException;

	/**
	 * List of available options
	 */
	public List<PrinterOption> getOptions() throws RemoteException;

	/**
	 * option current value 
	 */
	public PrinterOptionValue getOptionValue(PrinterOption option) throws RemoteException;
	
	/**
	 * option values list/variants 
	 */
	public List<PrinterOptionValue> getOptionValueList(PrinterOption option) throws RemoteException;

	/**
	 * The service's boolean travels back as an int, 1 or 0.
	 */
	public boolean setOption(PrinterOption option, PrinterOptionValue value) throws RemoteException;
	

	public static abstract class Stub extends Binder implements IPrinterInfo {
		
		/**
		 * Token written first by the proxy and checked by enforceInterface; both sides must use
		 * the same string.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IPrinterInfo";
		/**
		 * Nine codes at offsets 0 through 8 from FIRST_CALL_TRANSACTION; each must match the
		 * proxy's number for the same method, or calls reach the wrong handler.
		 */
		static final int TRANSACTION_getType = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getOwner = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getName = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getDescription = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getPrinterContext = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getOptions = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getOptionValue = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getOptionValueList = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_setOption = IBinder.FIRST_CALL_TRANSACTION + 8;

		public Stub() {
	        attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Null returns null, a binder owned by this process returns its local object, and any
		 * other binder gets a PrinterInfoProxy.
		 */
		public static IPrinterInfo asInterface(IBinder obj) {
	        if (obj == null) {
	            return null;
	        }
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IPrinterInfo) {
	            return (IPrinterInfo) iin;
	        }
	        return new PrinterInfoProxy(obj);
		}

		@Override
	    public IBinder asBinder() {
	        return this;
		}

		@Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	        switch (code) {
			case INTERFACE_TRANSACTION: {
				// Replies with the interface name without checking a token.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getType: {
				// Throws SecurityException before the method runs if the caller's token differs.
				data.enforceInterface(DESCRIPTOR);
				int res = getType();
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_getOwner: {
				data.enforceInterface(DESCRIPTOR);
				String res = getOwner();
				reply.writeNoException();
				reply.writeString(res);
				return true;
			}
			case TRANSACTION_getName: {
				data.enforceInterface(DESCRIPTOR);
				String res = getName();
				reply.writeNoException();
				reply.writeString(res);
				return true;
			}
			case TRANSACTION_getDescription: {
				data.enforceInterface(DESCRIPTOR);
				String res = getDescription();
				reply.writeNoException();
				reply.writeString(res);
				return true;
			}
			case TRANSACTION_getPrinterContext: {
				data.enforceInterface(DESCRIPTOR);
				IPrinterContext res = getPrinterContext();
				reply.writeNoException();
				// Sends a reference to the live object rather than its data; a null context
				// travels as a null binder and reads back as null.
				reply.writeStrongBinder((res != null) ? res.asBinder() : null);
				return true;
			}
			case TRANSACTION_getOptions: {
				data.enforceInterface(DESCRIPTOR);
				List<PrinterOption> res = getOptions();
				reply.writeNoException();
				// Writes the element count and then each element; a null list is sent as count -1,
				// which createTypedArrayList on the client reads back as null.
				reply.writeTypedList(res);
				return true;
			}
			case TRANSACTION_getOptionValue: {
				data.enforceInterface(DESCRIPTOR);
				PrinterOption _arg0;
				// A leading 1 means an option's fields follow, while 0 means null; this must
				// mirror what the proxy writes.
				if (0 != data.readInt()) {
					_arg0 = PrinterOption.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				PrinterOptionValue res = getOptionValue(_arg0);
				reply.writeNoException();
				if (res != null) {
					reply.writeInt(1);
					// Flag 1 marks the value as a return value when it is written.
					res.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getOptionValueList: {
				data.enforceInterface(DESCRIPTOR);
				PrinterOption _arg0;
				if (0 != data.readInt()) {
					_arg0 = PrinterOption.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				List<PrinterOptionValue> res = getOptionValueList(_arg0);
				reply.writeNoException();
				reply.writeTypedList(res);
				return true;
			}
			case TRANSACTION_setOption: {
				data.enforceInterface(DESCRIPTOR);
				PrinterOption _arg0;
				// The option is read before the value because the proxy writes them in that order;
				// swapping either side would misread every field after the first.
				if (0 != data.readInt()) {
					_arg0 = PrinterOption.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				PrinterOptionValue _arg1;
				if (0 != data.readInt()) {
					_arg1 = PrinterOptionValue.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				boolean res = setOption(_arg0, _arg1);
				reply.writeNoException();
				// Encodes true as 1 and false as 0, matching the proxy's nonzero test.
				reply.writeInt(((res) ? 1 : 0));
				return true;
			}
	        }
	        // Codes not listed here go to Binder's default handling, which reports them as not
	        // handled.
	        return super.onTransact(code, data, reply, flags);
		}
		
	    private static class PrinterInfoProxy implements IPrinterInfo {
			/**
			 * Binder of the remote Stub; every call goes through its transact.
			 */
			private IBinder mRemote;

			PrinterInfoProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public int getType() throws RemoteException {
				// Parcels come from a pool and are returned in finally, even if transact or
				// readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getType, data, reply, 0);
					// Rethrows any exception the service wrote instead of the no-exception header,
					// before the int is read.
					reply.readException();
					_result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getOwner() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getOwner, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getName() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getName, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getDescription() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDescription, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public IPrinterContext getPrinterContext() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IPrinterContext _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPrinterContext, data, reply, 0);
					reply.readException();
					// A null binder becomes null; a binder owned by this process becomes the local
					// context object; otherwise the client gets an IPrinterContext proxy.
					_result = IPrinterContext.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public List<PrinterOption> getOptions() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<PrinterOption> _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getOptions, data, reply, 0);
					reply.readException();
					// Rebuilds each element through PrinterOption.CREATOR; a count of -1 from a
					// null list gives null, not an empty list.
					_result = reply.createTypedArrayList(PrinterOption.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public PrinterOptionValue getOptionValue(PrinterOption option) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				PrinterOptionValue _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes a presence flag and then the fields, matching the Stub's readInt
					// check; flags 0 marks the option as an argument rather than a return value.
					if (option != null) {
						data.writeInt(1);
						option.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_getOptionValue, data, reply, 0);
					reply.readException();
					// 0 means the service returned null, so no fields follow.
					if (0 != reply.readInt()) {
						_result = PrinterOptionValue.CREATOR.createFromParcel(reply);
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
			public List<PrinterOptionValue> getOptionValueList(PrinterOption option) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<PrinterOptionValue> _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (option != null) {
						data.writeInt(1);
						option.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_getOptionValueList, data, reply, 0);
					reply.readException();
					// Elements are rebuilt with PrinterOptionValue.CREATOR; a null list from the
					// service comes back as null.
					_result = reply.createTypedArrayList(PrinterOptionValue.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public boolean setOption(PrinterOption option, PrinterOptionValue value) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (option != null) {
						data.writeInt(1);
						option.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The value goes after the option, each behind its own presence flag, because
					// the Stub reads them in that order.
					if (value != null) {
						data.writeInt(1);
						value.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_setOption, data, reply, 0);
					reply.readException();
					// Any nonzero int counts as true, so only an exact 0 gives false.
					_result = 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
			
	    }	
	    
	}

}
