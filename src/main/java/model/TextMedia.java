/*
 * Decodes one slide text on demand. The first getText call takes the part's in-memory data, or
 * else reads its stored content through the ContentResolver, decodes it with the part's MMS
 * charset code and keeps the result. A failed read is logged and gives an empty text.
 */
package model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import logging.ErrorLogger;

/**
 * The text of a slide, decoded with the part's charset (UTF-8 when it names none). The text is
 * the part's data as the PDU was loaded with, else read from the part's stored content.
 */
public class TextMedia {

	private final Context context;
	private final PduPart part;
	private final boolean drmProtected;
	/**
	 * Null until the first getText call. After that it is never computed again, even when a failed
	 * read left it as "".
	 */
	private String text;

	TextMedia(Context context, PduPart part, boolean drmProtected) {
		this.context = context;
		this.part = part;
		this.drmProtected = drmProtected;
	}

	/** Whether the text is locked by DRM (its content can't be shown). */
	public boolean isDrmProtected() {
		return drmProtected;
	}

	/** The text; "" when it can't be read. */
	public synchronized String getText() {
		// Synchronized, so concurrent callers read and decode the part only once.
		if (text == null) {
			byte[] data = part.getData();
			if (data == null) {
				data = read(part.getDataUri());
			}
			text = data != null ? decode(data, part.getCharset()) : "";
		}
		return text;
	}

	private byte[] read(Uri uri) {
		// Without a uri or a context there is nothing to read, and getText then gives "".
		if (uri == null || context == null) {
			return null;
		}
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			// A provider may return a null stream; it is handled like a failed read.
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException | SecurityException e) {
			ErrorLogger.log(e);
			return null;
		}
	}

	private static String decode(byte[] data, int charset) {
		// ANY_CHARSET and a zero code skip the lookup and decode as UTF-8. A code whose name Java
		// does not support also falls back to UTF-8.
		if (charset != CharacterSets.ANY_CHARSET && charset != 0) {
			try {
				return new String(data, CharacterSets.getMimeName(charset));
			} catch (UnsupportedEncodingException e) {
				// fall back to UTF-8
			}
		}
		return new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}
}
