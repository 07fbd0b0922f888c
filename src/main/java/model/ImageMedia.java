/*
 * Holds one slide picture as its stored PDU part plus the DRM flag that Slideshow found; callers
 * reach the bytes through the part's data uri.
 */
package model;

import android.net.Uri;

import com.google.android.mms.pdu.PduPart;

/**
 * The picture of a slide: where its stored part can be read from.
 */
public class ImageMedia {

	private final PduPart part;
	private final boolean drmProtected;

	ImageMedia(PduPart part, boolean drmProtected) {
		this.part = part;
		this.drmProtected = drmProtected;
	}

	/** Whether the picture is locked by DRM (it can't be shown or printed). */
	public boolean isDrmProtected() {
		return drmProtected;
	}

	/** The stored part's content uri (content://mms/part/&lt;id&gt;). */
	public Uri getUri() {
		return part.getDataUri();
	}
}
