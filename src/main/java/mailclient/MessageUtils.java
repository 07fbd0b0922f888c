package mailclient;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrofen.printhand.PrintCapabilities;
import com.torrofen.printhand.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParameterList;

/**
 * The parts of a {@link Message2} for the e-mail screens, the way the e-mail picker reads its
 * messages: the tree of multiparts is walked (each one read from its data source), the first
 * text/html part (else the first text/plain part) without a file name is the body, and the other
 * leaf parts are attachments (those with a Content-ID are inline pictures of the body).
 */
public final class MessageUtils {

	private static final Pattern UNSAFE_FILE_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]");

	private MessageUtils() {
	}

	/** A message's body made ready for a web view. */
	public static class Body {
		/** The body as HTML (the inside of an HTML body, or the plain text with line breaks). */
		public final String text;

		Body(String text) {
			this.text = text;
		}
	}

	/**
	 * Keeps the original exception as the cause and uses its message, or its toString when the
	 * message is null, so the wrapped exception always has text.
	 */
	static MessagingException wrap(Exception e) {
		return new MessagingException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}

	/** The leaf parts of the message in order (multiparts walked; a message/rfc822 part is a leaf). */
	static List<MessagePart> collectParts(jakarta.mail.Message message) throws MessagingException {
		List<MessagePart> parts = new ArrayList<>();
		try {
			// An empty path stands for the message itself, which becomes the single leaf when it
			// is not a multipart.
			walk(message, new int[0], parts);
		} catch (jakarta.mail.MessagingException | IOException e) {
			throw wrap(e);
		}
		return parts;
	}

	private static void walk(Part part, int[] path, List<MessagePart> parts) throws jakarta.mail.MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			// The multipart is parsed from the part's data source, the same way partAt parses it,
			// so an index path recorded here leads partAt back to the same part.
			MimeMultipart multipart = new MimeMultipart(part.getDataHandler().getDataSource());
			for (int i = 0; i < multipart.getCount(); i++) {
				// Each child gets its own copy of the path with its index appended, so siblings
				// never share an array. For example, child 2 under path {0} gets {0, 2}.
				int[] childPath = new int[path.length + 1];
				System.arraycopy(path, 0, childPath, 0, path.length);
				childPath[path.length] = i;
				walk(multipart.getBodyPart(i), childPath, parts);
			}
		} else {
			// Every non-multipart becomes a leaf, nested message/rfc822 parts included; those are
			// not opened.
			parts.add(new MessagePart(part, path));
		}
	}

	/** The part at {@code path} in {@code message} (the same structure walked again). */
	static Part partAt(jakarta.mail.Message message, int[] path) throws MessagingException {
		try {
			// An empty path returns the message itself. Otherwise each index picks a body part of
			// the multipart parsed from the current part.
			Part part = message;
			for (int index : path) {
				MimeMultipart multipart = new MimeMultipart(part.getDataHandler().getDataSource());
				part = multipart.getBodyPart(index);
			}
			return part;
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/** Whether the part is a text of the body (text/plain or text/html without a file name, not an attachment). */
	private static boolean isViewable(MessagePart part) throws MessagingException {
		try {
			Part p = part.getPart();
			// Any other type, such as an image or a nested message, goes to the attachments.
			if (!p.isMimeType("text/plain") && !p.isMimeType("text/html")) {
				return false;
			}
			String fileName = p.getFileName();
			// A text part with a file name counts as an attachment even when it has no attachment
			// disposition.
			if (fileName != null && fileName.length() > 0) {
				return false;
			}
			// The disposition is compared without regard to case; a part without one (null) stays
			// viewable.
			return !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition());
		} catch (jakarta.mail.MessagingException e) {
			throw wrap(e);
		}
	}

	/** The texts the body is made of (text/plain and text/html parts without a file name). */
	public static List<MessagePart> getInlineParts(Message2 message) throws MessagingException {
		List<MessagePart> inline = new ArrayList<>();
		// Keeps the order of getParts. Together with getAttachments, which uses the opposite test,
		// every leaf lands in exactly one of the two lists.
		for (MessagePart part : message.getParts()) {
			if (isViewable(part)) {
				inline.add(part);
			}
		}
		return inline;
	}

	/** Every other leaf part: the attachments, inline pictures among them. */
	public static List<MessagePart> getAttachments(Message2 message) throws MessagingException {
		List<MessagePart> attachments = new ArrayList<>();
		for (MessagePart part : message.getParts()) {
			if (!isViewable(part)) {
				attachments.add(part);
			}
		}
		return attachments;
	}

	/**
	 * The body for showing: the inside of the first HTML text, else the first plain text escaped
	 * with line breaks as &lt;br /&gt;; "" without either.
	 */
	public static Body getBody(Context context, Message2 message) throws MessagingException {
		String html = null;
		String text = null;
		for (MessagePart part : getInlineParts(message)) {
			Part p = part.getPart();
			try {
				// Each variable stays null until its first matching part and is never replaced, so
				// later HTML or plain texts are not read at all.
				if (html == null && p.isMimeType("text/html")) {
					html = readText(part);
				} else if (text == null && p.isMimeType("text/plain")) {
					text = readText(part);
				}
			} catch (jakarta.mail.MessagingException | IOException e) {
				throw wrap(e);
			}
		}
		// HTML that is only whitespace falls through to the plain text.
		if (html != null && html.trim().length() > 0) {
			// Characters are lowered one by one so the copy keeps the original length; that lets
			// indexes found in lower be used on html.
			char[] lowerChars = html.toCharArray();
			for (int i = 0; i < lowerChars.length; i++) {
				lowerChars[i] = Character.toLowerCase(lowerChars[i]);
			}
			String lower = new String(lowerChars);
			int bodyStart = lower.indexOf("<body");
			if (bodyStart >= 0) {
				// For example, "<html><BODY class=x>Hi</body></html>" finds bodyTagEnd at the '>'
				// after x and bodyEnd at "</body>", which gives "Hi".
				int bodyTagEnd = lower.indexOf('>', bodyStart);
				int bodyEnd = lower.lastIndexOf("</body>");
				if (bodyTagEnd > 0) {
					// Without a closing tag after the opening one, everything after the opening
					// tag is kept. Without "<body" at all, the HTML is returned unchanged.
					html = html.substring(bodyTagEnd + 1, bodyEnd > bodyTagEnd ? bodyEnd : html.length());
				}
			}
			return new Body(html);
		}
		if (text != null) {
			// The text is escaped before line breaks are added, and both CRLF and LF become <br
			// />. For example, "a<b\r\nc" gives "a&lt;b<br />c"; a lone CR is left as it is.
			return new Body(TextUtils.htmlEncode(text).replaceAll("(\r\n|\n)", "<br />"));
		}
		return new Body("");
	}

	/** The text of a text part in its charset (UTF-8 when it names none or an unknown one). */
	private static String readText(MessagePart part) throws jakarta.mail.MessagingException, IOException {
		Charset charset = StandardCharsets.UTF_8;
		String charsetName = getParameter(part.getPart().getContentType(), "charset");
		if (charsetName != null) {
			try {
				// MimeUtility.javaCharset maps the MIME charset name to its Java name.
				// UnsupportedCharsetException and IllegalCharsetNameException both extend
				// IllegalArgumentException, so either one leaves UTF-8.
				charset = Charset.forName(MimeUtility.javaCharset(charsetName));
			} catch (IllegalArgumentException e) {
				// keep UTF-8
			}
		}
		MessageBody body = part.getBody();
		// A body that has already been fetched is read first; otherwise the part's own stream is
		// read.
		InputStream in = body != null ? body.getInputStream() : part.getPart().getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// The whole text is buffered before decoding, so multi-byte characters split across
			// reads still decode correctly.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), charset);
		} finally {
			// The stream is closed even when reading or decoding fails.
			in.close();
		}
	}

	/** The header with its encoded words ("=?charset?B?...?=") decoded; null for null. */
	public static String decodeHeader(String header) {
		if (header == null) {
			return null;
		}
		try {
			// Folded header lines are joined before decoding. An encoded word in an unsupported
			// charset makes the whole header come back unchanged.
			return MimeUtility.decodeText(MimeUtility.unfold(header));
		} catch (UnsupportedEncodingException e) {
			return header;
		}
	}

	/**
	 * The parameter {@code name} of a header like "text/plain; charset=utf-8" or "attachment;
	 * filename=a.pdf" (RFC 2231 forms included); null when absent.
	 */
	public static String getParameter(String header, String name) {
		if (header == null) {
			return null;
		}
		// Parsing starts at the first semicolon, so the value before it (the type or the
		// disposition) is skipped. A header without any semicolon has no parameters. For example,
		// "inline; size=120" with the name "size" gives "120".
		int semicolon = header.indexOf(';');
		if (semicolon < 0) {
			return null;
		}
		try {
			return new ParameterList(header.substring(semicolon)).get(name);
		} catch (jakarta.mail.internet.ParseException e) {
			// A malformed parameter list gives null instead of failing.
			return null;
		}
	}

	/**
	 * The file name made safe to be a file of the cache folder (no folders, no characters file
	 * systems refuse); null when nothing is left.
	 */
	public static String sanitizeFileName(String fileName, Message2 message) {
		if (fileName == null) {
			return null;
		}
		// Encoded words are decoded first, so a slash or backslash hidden inside one is still
		// found.
		String name = decodeHeader(fileName);
		// Only the text after the last slash or backslash is kept. For example, "..\docs\a.pdf"
		// becomes "a.pdf".
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (slash >= 0) {
			name = name.substring(slash + 1);
		}
		// Trimming comes after the replacement, so leading and trailing spaces are dropped. "."
		// and ".." are refused afterwards because they name folders.
		name = UNSAFE_FILE_NAME_CHARS.matcher(name).replaceAll("_").trim();
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			return null;
		}
		return name;
	}

	/** The usual file extension of the header's mime type (without the dot); null when unknown. */
	public static String getFileExtension(String contentType) {
		if (contentType == null) {
			return null;
		}
		String mimeType;
		try {
			// ContentType parsing drops the parameters. For example, "IMAGE/PNG; name=x" is looked
			// up as "image/png" in Android's MimeTypeMap, which gives "png".
			mimeType = new ContentType(contentType).getBaseType().toLowerCase(Locale.ROOT);
		} catch (jakarta.mail.internet.ParseException e) {
			return null;
		}
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}

	/**
	 * The part's mime type, or, when it is a generic one (application/octet-stream or none), the
	 * type its file name's extension stands for, the way the e-mail picker finds it.
	 */
	public static String resolveMimeType(String mimeType, String fileName) {
		// startsWith also treats "application/octet-stream; name=..." as generic.
		if (mimeType != null && mimeType.length() > 0 && !mimeType.startsWith("application/octet-stream")) {
			return mimeType;
		}
		if (fileName != null) {
			int dot = fileName.lastIndexOf('.');
			// The extension is passed on in its own case, for example "PDF" for "scan.PDF". A name
			// without a dot is looked up with an empty extension.
			String byExtension = PrintCapabilities.mimeHelper.getMimeTypeForExtension(dot >= 0 ? fileName.substring(dot + 1) : "");
			if (byExtension != null && byExtension.length() > 0) {
				return byExtension;
			}
		}
		// When the extension gives nothing, the original type is kept; a null or empty one becomes
		// application/octet-stream.
		return mimeType != null && mimeType.length() > 0 ? mimeType : "application/octet-stream";
	}
}
