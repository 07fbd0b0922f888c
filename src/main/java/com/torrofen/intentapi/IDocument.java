/*
 * Declares, as a hand-written binder interface, the calls a print screen makes on another app's
 * document, and carries those calls between processes. Stub runs on the document's side:
 * onTransact checks the interface token, reads the arguments in the order the proxy wrote them,
 * calls the implementation and writes the result. DocumentProxy runs on the calling side and is
 * created by asInterface when the binder lives in another process. Each proxy method writes the
 * token and arguments, makes the transaction, reads back any exception and then reads the value.
 * Both sides must agree on each transaction code and on the order in which each call's arguments
 * are written.
 */
package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A document another app hands in through the Intent API to be printed here. The other app draws
 * its pages: the print screen first tells it the printer's geometry (initDeviceContext), then asks
 * for page thumbnails for the preview and for page fragments, in printer pixels, while printing.
 */
public interface IDocument extends IInterface {

	/** Number of pages of the document. */
	public int getTotalPages() throws RemoteException;

	/** Shown name of the document. */
	public String getDescription() throws RemoteException;

	/** A small picture of page {@code page} (0-based) for the preview, at the size given to initDeviceContext. */
	public Bitmap getPageThumbnail(int page) throws RemoteException;

	/** The part {@code clip} of page {@code page}, in printer pixels, as a bitmap of the clip's size. */
	public Bitmap renderPageFragment(int page, Rect clip) throws RemoteException;

	/**
	 * Gives the document the printer it will be printed on (paper, printable area, resolutions)
	 * and the size in pixels its thumbnails should have.
	 */
	public void initDeviceContext(IPrinterContext context, int width, int height) throws RemoteException;

	/** The side that owns the document: onTransact decodes each incoming call into one of the methods. */
	public static abstract class Stub extends Binder implements IDocument {

		/**
		 * Every call writes this as its token and enforceInterface checks it, throwing on a
		 * mismatch, so both processes must use the same string.
		 */
		private static final String DESCRIPTOR = "com.torrofen.intentapi.IDocument";
		/** The wire contract with the other process: new calls are appended, never renumbered. */
		static final int TRANSACTION_getTotalPages = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getDescription = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPageThumbnail = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_renderPageFragment = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_initDeviceContext = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface finds it and
			// asInterface gives in-process callers the object itself.
			attachInterface(this, DESCRIPTOR);
		}

		/** A null binder gives null; a local object is returned directly, a remote one gets a proxy. */
		public static IDocument asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process, calls go straight to the implementation with no parceling at
			// all.
			if (iin != null && iin instanceof IDocument) {
				return (IDocument) iin;
			}
			return new DocumentProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static void writeBitmap(Parcel reply, Bitmap res) {
			// A 1 or 0 marker says whether a bitmap follows; the proxy returns null on 0.
			if (res != null) {
				reply.writeInt(1);
				// Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, since the bitmap is written
				// here as a return value.
				res.writeToParcel(reply, 1);
			} else {
				reply.writeInt(0);
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers the query for which interface this binder implements; no token is read
				// for this transaction.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getTotalPages: {
				data.enforceInterface(DESCRIPTOR);
				int res = getTotalPages();
				// writeNoException must come before the value, because the proxy calls
				// readException first and only then reads the result.
				reply.writeNoException();
				reply.writeInt(res);
				return true;
			}
			case TRANSACTION_getDescription: {
				data.enforceInterface(DESCRIPTOR);
				String res = getDescription();
				reply.writeNoException();
				reply.writeString(res);
				return true;
			}
			case TRANSACTION_getPageThumbnail: {
				data.enforceInterface(DESCRIPTOR);
				int page = data.readInt();
				Bitmap res = getPageThumbnail(page);
				reply.writeNoException();
				writeBitmap(reply, res);
				return true;
			}
			case TRANSACTION_renderPageFragment: {
				data.enforceInterface(DESCRIPTOR);
				int page = data.readInt();
				// The clip arrives behind the same 1 or 0 marker the proxy writes, so a null clip
				// comes through as null and not as an empty Rect.
				Rect clip = (0 != data.readInt()) ? Rect.CREATOR.createFromParcel(data) : null;
				Bitmap res = renderPageFragment(page, clip);
				reply.writeNoException();
				writeBitmap(reply, res);
				return true;
			}
			case TRANSACTION_initDeviceContext: {
				data.enforceInterface(DESCRIPTOR);
				// The printer context comes as a live binder: the document calls back into it.
				IPrinterContext context = IPrinterContext.Stub.asInterface(data.readStrongBinder());
				int width = data.readInt();
				int height = data.readInt();
				initDeviceContext(context, width, height);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above go to Binder, which deals with its own system transactions
			// and returns false for anything else.
			return super.onTransact(code, data, reply, flags);
		}

		/** The calling side: each method packs its arguments, makes a blocking transact and unpacks the reply. */
		private static class DocumentProxy implements IDocument {
			/**
			 * The binder of the document in the other process; every proxy call goes through it.
			 */
			private IBinder mRemote;

			DocumentProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public int getTotalPages() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a two-way call, so this thread waits until the other
					// process has written its reply.
					mRemote.transact(TRANSACTION_getTotalPages, data, reply, 0);
					// Rethrows on this side any exception the document's side wrote into the
					// reply, before any value is read.
					reply.readException();
					return reply.readInt();
				} finally {
					// Both parcels go back to the pool even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getDescription() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDescription, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Bitmap getPageThumbnail(int page) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(page);
					mRemote.transact(TRANSACTION_getPageThumbnail, data, reply, 0);
					reply.readException();
					return (0 != reply.readInt()) ? Bitmap.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Bitmap renderPageFragment(int page, Rect clip) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(page);
					if (clip != null) {
						data.writeInt(1);
						// Flags 0 is used here because the Rect is an argument and not a return
						// value.
						clip.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_renderPageFragment, data, reply, 0);
					reply.readException();
					return (0 != reply.readInt()) ? Bitmap.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void initDeviceContext(IPrinterContext context, int width, int height) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null context is sent as a null binder, and the Stub's asInterface turns it
					// back into null.
					data.writeStrongBinder((context != null) ? context.asBinder() : null);
					data.writeInt(width);
					data.writeInt(height);
					mRemote.transact(TRANSACTION_initDeviceContext, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
