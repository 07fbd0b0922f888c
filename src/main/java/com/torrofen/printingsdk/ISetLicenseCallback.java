/*
 * Binder interface through which a licence check reports to its caller. It calls start, then
 * serverCheck when the server is asked, then finish with the result. Each call can fail with a
 * RemoteException.
 */
package com.torrofen.printingsdk;

import android.os.IInterface;
import android.os.RemoteException;

import com.torrofen.intentapi.Result;

/** Binder callback of a licence check: its start, the asking of the licence server, and its result. */
public interface ISetLicenseCallback extends IInterface {

	void start() throws RemoteException;

	/** The licence server is being asked (no stored result decides it). */
	void serverCheck() throws RemoteException;

	void finish(Result result) throws RemoteException;
}
