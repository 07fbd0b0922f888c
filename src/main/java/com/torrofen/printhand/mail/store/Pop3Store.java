/*
 * Adapts the shared store logic to POP3, which exposes only INBOX and keeps no flags.
 */
package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.MessagingException;

import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Store;
import mailclient.Folder;

/**
 * A POP3 account's store: it has one folder, INBOX, and keeps no message flags.
 */
public class Pop3Store extends MailStore {

	/**
	 * Package-private, so only MailStore.open creates it.
	 */
	Pop3Store(Store store) {
		super(store);
	}

	@Override
	public List<Folder> listFolders(boolean includeSubfolders) throws MessagingException {
		List<Folder> folders = new ArrayList<>();
		// includeSubfolders is ignored. openFolder connects on first use and may throw.
		folders.add(openFolder("INBOX"));
		return folders;
	}

	@Override
	public boolean isFlagsSupported() {
		return false;
	}
}
