/*
 * Builds slides from an MMS. create(Context, Uri) loads the PDU through PduPersister and passes
 * its body to create(Context, PduBody), which walks the parts once, in order. Each part is sorted
 * into text or image by its content type, or by its name when it is DRM-protected.
 */
package model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The slides of a stored MMS, made from the parts of its PDU body in their order: each slide holds
 * at most one text and one image (the usual "picture with a caption" slide); a part of a kind the
 * slide already has starts the next slide. The presentation part (SMIL) and parts that are neither
 * text nor image (audio, video, vCard ...) are left out.
 */
public class Slideshow extends ArrayList<Slide> {

	private Slideshow() {
	}

	/** The slides of a PDU body. */
	public static Slideshow create(Context context, PduBody body) {
		Slideshow show = new Slideshow();
		// A null body gives an empty slideshow instead of failing.
		if (body == null) {
			return show;
		}
		Slide slide = null;
		for (int i = 0; i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			if (part == null) {
				continue;
			}
			// The content type bytes are turned into a String with the platform charset and
			// lowered, so the type tests below ignore case; a missing type becomes the empty
			// string.
			String type = part.getContentType() != null ? new String(part.getContentType()).toLowerCase(Locale.ROOT) : "";
			boolean drm = ContentType.isDrmType(type);
			boolean text;
			if (drm) {
				// A protected part does not say what it holds: its name tells.
				String name = partName(part);
				// A protected part that is not named like a picture, including one with no name at
				// all, is taken as text.
				text = name == null || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
						|| name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".wbmp"));
			} else if (ContentType.isTextType(type)) {
				text = true;
			} else if (ContentType.isImageType(type)) {
				text = false;
			} else {
				continue;
			}
			// For example, the parts text, image, image, text give two slides: text with image,
			// then image with text.
			if (slide == null || (text ? slide.hasText() : slide.hasImage())) {
				slide = new Slide();
				show.add(slide);
			}
			if (text) {
				slide.setTextMedia(new TextMedia(context, part, drm));
			} else {
				slide.setImageMedia(new ImageMedia(part, drm));
			}
		}
		return show;
	}

	/** The slides of the stored message at {@code uri} (content://mms/&lt;id&gt;). */
	public static Slideshow create(Context context, Uri uri) throws MmsException {
		GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
		// Any other result, including null, is refused with MmsException.
		if (!(pdu instanceof MultimediaMessagePdu)) {
			throw new MmsException("No multimedia message at " + uri);
		}
		return create(context, ((MultimediaMessagePdu) pdu).getBody());
	}

	/** The part's file name, else its name, else its content location, in lower case; null without one. */
	private static String partName(PduPart part) {
		byte[] name = part.getFilename();
		if (name == null) {
			name = part.getName();
		}
		if (name == null) {
			name = part.getContentLocation();
		}
		// For example, a part with only the content location "IMG_1.JPG" gives "img_1.jpg".
		return name != null ? new String(name).toLowerCase(Locale.ROOT) : null;
	}
}
