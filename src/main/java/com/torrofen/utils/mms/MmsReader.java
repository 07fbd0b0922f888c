/*
 * Loads one MMS message from the telephony provider by id and flattens it into an MmsResult. The
 * caller's message type decides how the loaded PDU is read. A notification yields its sender, its
 * content location as text and its expiry. Any other type is read as a multimedia PDU whose
 * slideshow is walked for text and images. An MmsException is stored in the result's error field
 * rather than thrown, so callers must check that field.
 */
package com.torrofen.utils.mms;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import java.util.ArrayList;
import java.util.List;

import model.ImageMedia;
import model.Slide;
import model.Slideshow;
import model.TextMedia;

public class MmsReader {

	public static MmsResult readMessage(Context context, long messageId, String subject, int charset, int messageType) {
		MmsResult result = new MmsResult();
		try {
			// The subject is decoded before loading, so it is kept even when the load fails.
			result.subject = encodeString(subject, charset);
			PduPersister pduPersister = PduPersister.getPduPersister(context);
			GenericPdu header = pduPersister.load(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId));
			if(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND == messageType) {
				NotificationInd ind = (NotificationInd)header;
				EncodedStringValue from = ind.getFrom();
				if (from != null) {
					result.sender = from.getString();
				}
				result.text = new String(ind.getContentLocation());
				result.timestamp = ind.getExpiry();
			} else {
				MultimediaMessagePdu data = (MultimediaMessagePdu)header;

				if (PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF == messageType) {
					RetrieveConf rConf = (RetrieveConf)data;
					EncodedStringValue from = rConf.getFrom();
					if (from != null) {
						result.sender = from.getString();
					}
				} else {
					// Types other than retrieve-confirmation get this fixed marker as sender
					// instead of a from address.
					result.sender = "__!!M_E!!__";
				}
				result.timestamp = data.getDate();

				Slideshow show = Slideshow.create(context, data.getBody());
				if (!show.isEmpty()) {
					for (int slideNumber = 0; slideNumber < show.size(); slideNumber++) {
						Slide slide = show.get(slideNumber);
						if (null != slide) {
							if (slide.hasText()) {
								TextMedia textMedia = slide.getTextMedia(); 
								// Each slide's text is appended with a trailing space, so slides
								// "Hi" and "there" give "Hi there ". DRM-protected text is
								// replaced by a marker.
								result.text += (textMedia.isDrmProtected() ? "__!!D_R_M!!__" : textMedia.getText()) + " ";
							}
							if (slide.hasImage()) {
								ImageMedia image = slide.getImageMedia();
								if (!image.isDrmProtected()) {
									// The list is created only on the first unprotected image, so
									// attachments stays null when there are none.
									if (result.attachments == null) {
										result.attachments = new ArrayList<Uri>();
									}
									result.attachments.add(image.getUri());
								}
							}
						}
					} 
				}
			}
		} catch (MmsException e) {
			result.error = new MmsReaderException(e);
		}
		return result;
	}

	/**
	 * Text starts empty so appending works, while sender and attachments stay null when nothing is
	 * found.
	 */
	public static class MmsResult {
		public String subject = "";
		public long timestamp = 0;
		public String sender = null;
		public String text = "";
		public List<Uri> attachments = null;
		public MmsReaderException error = null;
	}

	public static class MmsReaderException extends Exception {

		MmsReaderException(Throwable th) {
			super(th);
		}

	}

    @SuppressWarnings("deprecation")
	public static String encodeString(String s, int charset) {
        // A null or empty subject becomes null here, replacing the result's empty-string default.
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        EncodedStringValue v = new EncodedStringValue(
                    charset, PduPersister.getBytes(s));
        return v.getString();
    }
    
}
