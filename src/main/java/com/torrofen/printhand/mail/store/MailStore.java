/*
 * Wraps a Jakarta Mail store for one account and turns its checked exceptions into the app's own
 * MessagingException. open chooses the protocol and the security properties and builds the store
 * without connecting it. Every later call goes through connected(), which connects on first use,
 * so callers need no separate connect step. The folders it hands out carry this store so they can
 * reach the connection, and close disconnects and only logs a failure.
 */
package com.torrofen.printhand.mail.store;

import com.torrofen.printhand.mail.MessagingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import mailclient.Account;
import mailclient.Folder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3Store;

/**
 * The mail server of an account of the older e-mail screens, through Jakarta Mail (Angus): the
 * store is made the way the e-mail picker makes its own (an IMAPStore or POP3Store over a session
 * with "mail.&lt;protocol&gt;.ssl.enable" or ".starttls.required" set by the security), and is
 * connected on first use. POP3 accounts get a {@link Pop3Store}.
 */
public class MailStore {

	/**
	 * Protected so Pop3Store works over the same single connection.
	 */
	protected final Store store;

	protected MailStore(Store store) {
		this.store = store;
	}

	/** The store of the account (not connected yet). */
	public static MailStore open(Account account) throws MessagingException {
		// Any protocol other than pop3, null included, is treated as IMAP.
		boolean pop3 = "pop3".equalsIgnoreCase(account.getProtocol());
		String scheme = pop3 ? "pop3" : "imap";
		Properties properties = new Properties();
		// Matched without regard to case. A null or unrecognised value sets neither property.
		String security = account.getSecurity() != null ? account.getSecurity().toLowerCase() : "";
		if (security.equals("ssl") || security.equals("ssl/tls")) {
			properties.setProperty("mail." + scheme + ".ssl.enable", "true");
		} else if (security.equals("starttls") || security.equals("tls")) {
			properties.setProperty("mail." + scheme + ".starttls.required", "true");
		}
		// Checked after the properties are set but before any session or store is made.
		if (account.getHost() == null || account.getHost().length() == 0) {
			throw new MessagingException("No mail server is set for the account", true);
		}
		// A new session for each open, not the shared default session.
		Session session = Session.getInstance(properties);
		// There is no file part. The user name and password travel in the URLName, so the
		// argument-less connect() below uses them.
		URLName url = new URLName(scheme, account.getHost(), account.getPort(), null, account.getUsername(), account.getPassword());
		return pop3 ? new Pop3Store(new POP3Store(session, url)) : new MailStore(new IMAPStore(session, url));
	}

	/** Connects when not connected. */
	protected synchronized Store connected() throws MessagingException {
		try {
			if (!store.isConnected()) {
				store.connect();
			}
		} catch (jakarta.mail.MessagingException e) {
			// Some Jakarta Mail exceptions carry no message, and toString then still gives at
			// least the class name.
			throw new MessagingException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
		return store;
	}

	/**
	 * The folders that hold messages; with {@code includeSubfolders} those of every level,
	 * otherwise the top level only.
	 */
	public List<Folder> listFolders(boolean includeSubfolders) throws MessagingException {
		List<Folder> folders = new ArrayList<>();
		try {
			// In a folder list pattern, "%" matches one level and "*" every level below the
			// default folder.
			for (jakarta.mail.Folder folder : connected().getDefaultFolder().list(includeSubfolders ? "*" : "%")) {
				// Folders that only hold other folders are left out.
				if ((folder.getType() & jakarta.mail.Folder.HOLDS_MESSAGES) != 0) {
					folders.add(new Folder(this, folder));
				}
			}
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
		return folders;
	}

	/** The folder of that full name (not opened yet). */
	public Folder openFolder(String name) throws MessagingException {
		try {
			// getFolder does not check that the folder exists, so an unknown name fails only when
			// the folder is used.
			return new Folder(this, connected().getFolder(name));
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}

	/** Whether the server keeps message flags (seen, flagged ...). */
	public boolean isFlagsSupported() {
		return true;
	}

	/** Disconnects. */
	public synchronized void close() {
		try {
			store.close();
		} catch (jakarta.mail.MessagingException e) {
			// A failure to close is logged rather than thrown, so cleanup code can call this
			// without handling it.
			logging.ErrorLogger.log(e);
		}
	}
}
