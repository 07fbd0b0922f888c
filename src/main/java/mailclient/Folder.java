/*
 * Wraps a Jakarta Mail folder in the app's own types: Jakarta Mail exceptions become the app's
 * MessagingException, and messages come back as Message2. A caller opens the folder, lists
 * messages by number, prefetches what it needs with fetch and loads single parts into cache files
 * with fetchPart. getMessage and fetchPart find messages again by uid, by direct lookup in UID
 * folders or by scanning a POP3 folder. close logs errors rather than throwing them.
 */
package mailclient;

import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.MailStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.Message;

/**
 * A folder of a {@link MailStore}, over the Jakarta Mail folder. Messages are numbered from 1
 * (the oldest) to {@link #getMessageCount()} (the newest).
 */
public class Folder {

	public enum OpenMode {
		READ_ONLY,
		READ_WRITE
	}

	/** Hears each message as it is loaded. */
	public interface MessageRetrievalListener {
		void messageFinished(Message2 message, int number, int ofTotal);
	}

	private final MailStore store;
	private final jakarta.mail.Folder folder;

	public Folder(MailStore store, jakarta.mail.Folder folder) {
		this.store = store;
		this.folder = folder;
	}

	private static MessagingException wrap(jakarta.mail.MessagingException e) {
		// Keeps the cause, and falls back to the exception's text when it has no message.
		return new MessagingException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}

	/** The folder's full name, the one {@link MailStore#openFolder} takes. */
	public String getName() {
		return folder.getFullName();
	}

	public void open(OpenMode mode) throws MessagingException {
		try {
			// An open folder is left as it is, even when it was opened in the other mode.
			if (folder.isOpen()) {
				return;
			}
			folder.open(mode == OpenMode.READ_WRITE ? jakarta.mail.Folder.READ_WRITE : jakarta.mail.Folder.READ_ONLY);
		} catch (jakarta.mail.MessagingException e) {
			// A folder that can't be written is read only.
			if (mode == OpenMode.READ_WRITE) {
				try {
					// A failed read-write open is retried read only; if that fails too, its error
					// is thrown instead of the first one.
					folder.open(jakarta.mail.Folder.READ_ONLY);
					return;
				} catch (jakarta.mail.MessagingException e2) {
					throw wrap(e2);
				}
			}
			throw wrap(e);
		}
	}

	/** Closes the folder when open (keeping deleted messages). */
	public void close() {
		try {
			if (folder.isOpen()) {
				// false keeps messages marked deleted instead of expunging them.
				folder.close(false);
			}
		} catch (jakarta.mail.MessagingException e) {
			// Errors here are logged and swallowed, so a failed close does not throw a
			// MessagingException.
			logging.ErrorLogger.log(e);
		}
	}

	public int getMessageCount() throws MessagingException {
		try {
			return folder.getMessageCount();
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/**
	 * The messages numbered {@code start} to {@code end} (both included, from 1), leaving out those
	 * sent before {@code earliest} (null: none left out); {@code listener} (may be null) hears each.
	 */
	public Message2[] getMessages(int start, int end, Date earliest, MessageRetrievalListener listener) throws MessagingException {
		if (start < 1 || end < start) {
			// A range starting below 1 or ending before its start gives an empty array without
			// touching the folder.
			return new Message2[0];
		}
		try {
			Message[] messages = folder.getMessages(start, end);
			List<Message2> result = new ArrayList<>();
			// number counts every message in the range, skipped ones too. For 1 to 3 with the
			// second message too old, the listener hears 1 of 3 and 3 of 3, and the result holds
			// two messages.
			int number = 0;
			for (Message message : messages) {
				Message2 message2 = new Message2(message);
				number++;
				if (earliest != null) {
					Date date = message2.getDate();
					// A message with no date is kept.
					if (date != null && date.before(earliest)) {
						continue;
					}
				}
				result.add(message2);
				if (listener != null) {
					listener.messageFinished(message2, number, messages.length);
				}
			}
			return result.toArray(new Message2[0]);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/** Whether the folder's server keeps message flags (POP3 does not). */
	public boolean isFlagsSupported() {
		return store.isFlagsSupported();
	}

	/** Loads what {@code profile} names of the messages in one go; {@code listener} (may be null) hears each. */
	public void fetch(Message2[] messages, FetchProfile profile, MessageRetrievalListener listener) throws MessagingException {
		if (messages == null || messages.length == 0) {
			return;
		}
		jakarta.mail.FetchProfile fetchProfile = new jakarta.mail.FetchProfile();
		// The envelope is always fetched, so an empty profile still loads it.
		fetchProfile.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
		if (profile.contains(FetchProfile.Item.FLAGS)) {
			fetchProfile.add(jakarta.mail.FetchProfile.Item.FLAGS);
		}
		// Structure and both body items all map to content info, the only content item added here.
		if (profile.contains(FetchProfile.Item.STRUCTURE) || profile.contains(FetchProfile.Item.BODY_SANE)
				|| profile.contains(FetchProfile.Item.BODY)) {
			fetchProfile.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
		}
		Message[] list = new Message[messages.length];
		for (int i = 0; i < messages.length; i++) {
			list[i] = messages[i].getMessage();
		}
		try {
			folder.fetch(list, fetchProfile);
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
		if (listener != null) {
			for (int i = 0; i < messages.length; i++) {
				// The listener hears each message only after the whole batch has been fetched,
				// numbered from 1 to the array's length.
				listener.messageFinished(messages[i], i + 1, messages.length);
			}
		}
	}

	/** The message of that uid (as {@link Message2#getUid()} gives it) in the open folder. */
	public Message2 getMessage(String uid) throws MessagingException {
		Message message = findMessage(uid);
		if (message == null) {
			throw new MessagingException("No message " + uid + " in " + getName());
		}
		return new Message2(message);
	}

	private Message findMessage(String uid) throws MessagingException {
		if (uid == null) {
			return null;
		}
		try {
			// Folders with UIDs look messages up by numeric uid; a uid that is not a number finds
			// nothing instead of throwing.
			if (folder instanceof jakarta.mail.UIDFolder) {
				try {
					return ((jakarta.mail.UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			// A POP3 folder is scanned message by message, comparing each uid; any other folder
			// type finds nothing.
			if (folder instanceof org.eclipse.angus.mail.pop3.POP3Folder) {
				org.eclipse.angus.mail.pop3.POP3Folder pop3Folder = (org.eclipse.angus.mail.pop3.POP3Folder) folder;
				for (Message message : folder.getMessages()) {
					if (uid.equals(pop3Folder.getUID(message))) {
						return message;
					}
				}
			}
			return null;
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/**
	 * Loads the part's content (decoded) into a file of the cache folder ({@link FileBody}) and
	 * gives it to the part. The message may come from this folder opened before: it is then found
	 * again here by its uid. {@code listener} (may be null) hears when it is done.
	 */
	public void fetchPart(Message2 message, MessagePart part, MessageRetrievalListener listener) throws MessagingException {
		jakarta.mail.Part source = part.getPart();
		jakarta.mail.Folder messageFolder = message.getMessage().getFolder();
		// Parts inside a multipart were read with it and stay readable; the message itself is
		// read from its folder, so it is found again here when that folder has been closed.
		if (part.getPath().length == 0 && (messageFolder == null || !messageFolder.isOpen())) {
			Message again = findMessage(message.getUid());
			if (again == null) {
				throw new MessagingException("No message " + message.getUid() + " in " + getName());
			}
			source = MessageUtils.partAt(again, part.getPath());
		}
		java.io.File dir = FileBody.getCacheDir();
		if (dir == null) {
			// When no cache folder is set, files go to the system's temporary folder.
			dir = new java.io.File(System.getProperty("java.io.tmpdir"));
		}
		dir.mkdirs();
		StringBuilder name = new StringBuilder("part_");
		// Characters other than letters, digits, dot, underscore and dash become underscores. The
		// hash of the raw folder name keeps names that sanitize alike, such as a/b and a_b, apart.
		name.append(getName().replaceAll("[^A-Za-z0-9._-]", "_")).append('_')
				.append(Integer.toHexString(getName().hashCode())).append('_');
		name.append(message.getId().replaceAll("[^A-Za-z0-9._-]", "_"));
		// The part's path ends the name, so path 0, 1 adds _0_1, and fetching the same part again
		// overwrites the same file.
		for (int index : part.getPath()) {
			name.append('_').append(index);
		}
		java.io.File file = new java.io.File(dir, name.toString());
		try (java.io.InputStream in = source.getInputStream();
				java.io.OutputStream out = new java.io.FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (jakarta.mail.MessagingException | java.io.IOException e) {
			// Stream errors and mail errors alike surface as the app's MessagingException.
			throw new MessagingException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
		// The body is set only after the whole content has been copied.
		part.setBody(new FileBody(file));
		if (listener != null) {
			// The listener hears this as one message of one.
			listener.messageFinished(message, 1, 1);
		}
	}
}
