/*
 * Wraps one Jakarta Mail message for the e-mail screens. The uid is read once, in the constructor.
 * Every other getter asks the wrapped message afresh, logs any MessagingException through
 * ErrorLogger and returns a neutral value (null, empty or a flag default) instead of throwing. The
 * leaf parts are collected by MessageUtils.collectParts on the first getParts call and kept in the
 * parts field from then on.
 */
package mailclient;

import java.util.Date;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;
import org.eclipse.angus.mail.pop3.POP3Folder;

import logging.ErrorLogger;

/**
 * A message of a {@link Folder}, over the Jakarta Mail message: its uid in the folder (IMAP's
 * numeric UID, POP3's UIDL), subject, sender, date and flags.
 */
public class Message2 {

	public enum RecipientType {
		TO,
		CC,
		BCC
	}

	private final Message message;
	private final String uid;

	Message2(Message message) {
		this.message = message;
		this.uid = readUid(message);
	}

	/**
	 * A UIDFolder gives a numeric UID, written here as decimal text. A POP3Folder gives its UIDL
	 * string as is. Any other folder, or a failed read, gives null, and getId then falls back to
	 * the message number.
	 */
	private static String readUid(Message message) {
		try {
			jakarta.mail.Folder folder = message.getFolder();
			if (folder instanceof UIDFolder) {
				return Long.toString(((UIDFolder) folder).getUID(message));
			}
			if (folder instanceof POP3Folder) {
				return ((POP3Folder) folder).getUID(message);
			}
		} catch (MessagingException e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	/** The Jakarta Mail message. */
	public Message getMessage() {
		return message;
	}

	/** The message's uid in its folder; null when the server gives none. */
	public String getUid() {
		return uid;
	}

	/**
	 * A failed read gives null, which getHeaderHtml turns into an empty header.
	 */
	public String getSubject() {
		try {
			return message.getSubject();
		} catch (MessagingException e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	public Address[] getFrom() {
		try {
			return message.getFrom();
		} catch (MessagingException e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/** The sender for showing: the first sender's personal name, else its address; "" without one. */
	public String getFromText() {
		// Only the first sender is used. An InternetAddress with an empty personal name falls back
		// to its address. Any other Address kind is decoded from its toString, and the raw text is
		// returned when decoding fails.
		Address[] from = getFrom();
		if (from == null || from.length == 0) {
			return "";
		}
		if (from[0] instanceof InternetAddress) {
			InternetAddress address = (InternetAddress) from[0];
			if (address.getPersonal() != null && address.getPersonal().length() > 0) {
				return address.getPersonal();
			}
			return address.getAddress() != null ? address.getAddress() : "";
		}
		try {
			return MimeUtility.decodeText(from[0].toString());
		} catch (Exception e) {
			return from[0].toString();
		}
	}

	/**
	 * Any type other than CC or BCC, which here can only be TO, reads the To recipients. A failed
	 * read gives null.
	 */
	public Address[] getRecipients(RecipientType type) {
		try {
			switch (type) {
				case CC:
					return message.getRecipients(Message.RecipientType.CC);
				case BCC:
					return message.getRecipients(Message.RecipientType.BCC);
				default:
					return message.getRecipients(Message.RecipientType.TO);
			}
		} catch (MessagingException e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/** The date sent, else the date received; null without either. */
	public Date getDate() {
		try {
			Date date = message.getSentDate();
			// The received date is asked for only when the sent date is null. A failure at either
			// step gives null.
			return date != null ? date : message.getReceivedDate();
		} catch (MessagingException e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * A failed read counts as seen (true), while a failed FLAGGED read in isFlagged counts as not
	 * flagged (false).
	 */
	public boolean isSeen() {
		try {
			return message.isSet(Flags.Flag.SEEN);
		} catch (MessagingException e) {
			ErrorLogger.log(e);
			return true;
		}
	}

	public boolean isFlagged() {
		try {
			return message.isSet(Flags.Flag.FLAGGED);
		} catch (MessagingException e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	/**
	 * Null until the first getParts call, and only set inside that synchronized method, so two
	 * threads never walk the same message at once.
	 */
	private java.util.List<MessagePart> parts;

	/** The message's uid, for naming it in pages and links (its number in the folder without a uid). */
	public String getId() {
		// For example, a message without a uid at position 7 in its folder gets the id "7".
		return uid != null ? uid : Integer.toString(message.getMessageNumber());
	}

	/** The conversation's header for the e-mail page: the subject, HTML-escaped. */
	public String getHeaderHtml() {
		String subject = getSubject();
		// Characters such as < and & are escaped, so a subject like "a < b" shows as text in the
		// page instead of being read as markup.
		return subject != null ? android.text.TextUtils.htmlEncode(subject) : "";
	}

	/**
	 * Maps the app's flags onto the Jakarta Mail flag checks; any other constant gives false.
	 */
	public boolean hasFlag(MessageFlag flag) {
		switch (flag) {
			case SEEN:
				return isSeen();
			case FLAGGED:
				return isFlagged();
			default:
				return false;
		}
	}

	/** The message's whole content as sent (headers and body). */
	public MessageBody getBody() {
		return new MessageBody() {
			@Override
			public java.io.InputStream getInputStream() throws java.io.IOException {
				try {
					// Each getInputStream call asks the message for a new stream. A
					// MessagingException is wrapped in an IOException to fit the MessageBody
					// contract.
					return message.getInputStream();
				} catch (MessagingException e) {
					throw new java.io.IOException(e);
				}
			}
		};
	}

	/** The leaf parts of the message (read once, then kept with their loaded bodies). */
	synchronized java.util.List<MessagePart> getParts() throws com.torrofen.printhand.mail.MessagingException {
		// The tree is walked only once; later calls return the same list, so a body set on one of
		// its parts stays there.
		if (parts == null) {
			parts = MessageUtils.collectParts(message);
		}
		return parts;
	}
}
