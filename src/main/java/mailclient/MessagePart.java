/*
 * Holds one leaf Jakarta Mail part together with the multipart index path that MessageUtils.walk
 * recorded for it. The header getters read the part directly and turn Jakarta Mail failures into
 * the app's MessagingException through MessageUtils.wrap. The body field starts null and is set by
 * setBody once the content has been stored; MessageUtils.readText then prefers it to the part's
 * own stream.
 */
package mailclient;

import com.torrofen.printhand.mail.MessagingException;

import java.util.Locale;

import jakarta.mail.Part;
import jakarta.mail.internet.MimePart;

/**
 * A leaf part of a {@link Message2} (a text to show, an inline picture or an attachment), over the
 * Jakarta Mail part. Its place in the message's structure ({@link #getPath()}) lets a folder find
 * it again in the same message opened later; its content is at hand once {@link Folder#fetchPart}
 * has written it to a file ({@link #getBody()}).
 */
public class MessagePart {

	private final Part part;
	/**
	 * Kept as given by the walker. For example, {1, 0} is the first part inside the second entry
	 * of the top multipart.
	 */
	private final int[] path;
	private MessageBody body;

	MessagePart(Part part, int[] path) {
		this.part = part;
		this.path = path;
	}

	Part getPart() {
		return part;
	}

	/** The indexes of the part in the multiparts from the message down (empty: the message itself). */
	int[] getPath() {
		return path;
	}

	/** The Content-Type header as sent (may be encoded); null without one. */
	public String getContentType() throws MessagingException {
		try {
			return part.getContentType();
		} catch (jakarta.mail.MessagingException e) {
			throw MessageUtils.wrap(e);
		}
	}

	/** The Content-Disposition header as sent; null without one. */
	public String getDisposition() throws MessagingException {
		try {
			String[] headers = part.getHeader("Content-Disposition");
			// When several Content-Disposition headers are present, only the first is returned.
			return headers != null && headers.length > 0 ? headers[0] : null;
		} catch (jakarta.mail.MessagingException e) {
			throw MessageUtils.wrap(e);
		}
	}

	/** The part's mime type in lower case, without parameters ("application/octet-stream" without one). */
	public String getMimeType() throws MessagingException {
		String contentType = getContentType();
		if (contentType == null) {
			return "application/octet-stream";
		}
		int semicolon = contentType.indexOf(';');
		// For example, "Text/HTML; charset=utf-8" gives "text/html".
		return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
	}

	/** The size of the part's content as sent in bytes; -1 when unknown. */
	public int getSize() throws MessagingException {
		try {
			return part.getSize();
		} catch (jakarta.mail.MessagingException e) {
			throw MessageUtils.wrap(e);
		}
	}

	/** The Content-ID without its angle brackets (as "cid:" links name it); null without one. */
	public String getContentId() throws MessagingException {
		if (!(part instanceof MimePart)) {
			return null;
		}
		try {
			String contentId = ((MimePart) part).getContentID();
			if (contentId == null) {
				return null;
			}
			contentId = contentId.trim();
			// Brackets are removed only when both are there: "<img1>" becomes "img1", while "img1"
			// is kept as it is.
			if (contentId.startsWith("<") && contentId.endsWith(">") && contentId.length() >= 2) {
				contentId = contentId.substring(1, contentId.length() - 1);
			}
			return contentId;
		} catch (jakarta.mail.MessagingException e) {
			throw MessageUtils.wrap(e);
		}
	}

	/** The loaded content; null until the part is fetched. */
	public MessageBody getBody() {
		return body;
	}

	void setBody(MessageBody body) {
		this.body = body;
	}
}
