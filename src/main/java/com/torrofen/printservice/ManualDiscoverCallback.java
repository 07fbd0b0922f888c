package com.torrofen.printservice;

import java.util.List;

/** Receives the result of a search by address; the address may offer accounts or ask for a login. */
public interface ManualDiscoverCallback extends DiscoverCallback {

	/** Accounts offered at the address, for the user to pick one. */
	void onAccountsFound(List<Account> accounts);

	/** The address asks for a login; returns the password to use, or null to give up. */
	String onAuthRequired();
}
