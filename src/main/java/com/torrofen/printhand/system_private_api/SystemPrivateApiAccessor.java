package com.torrofen.printhand.system_private_api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.Telephony;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.util.SqliteWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import model.ImageMedia;
import model.Slide;
import model.Slideshow;
import model.TextMedia;

/**
 * Static bridge over hidden platform MMS APIs; each method wraps a call so the rest of the app
 * does not depend on those classes directly.
 */
public class SystemPrivateApiAccessor {

    /**
     * Wraps MmsException so callers can handle failures without importing the platform MMS
     * exception type.
     */
    public static class MmsExceptionWrapper extends Exception {
        MmsExceptionWrapper(Throwable t) {
            super(t);
        }
    }

    /**
     * Plain result holder; every field keeps its default (null or 0) when the matching data is
     * absent.
     */
    public static class MessageInfo {
        public String subject = null;
        public long date = 0;
        public String from = null;
        public String contentLocation = null;
        public List<Uri> attachmentUris = null;

        /**
         * Set instead of throwing when loading the PDU fails; subject may still be filled in
         * because it is decoded before loading.
         */
        public MmsExceptionWrapper error = null;
    }

    public static void setFilePermissions(String file, int mode, int uid, int gid) {
        FileUtils.setPermissions(file, mode, uid, gid);
    }

    public static String getCharsetMimeName(int code) {
        try {
            return CharacterSets.getMimeName(code);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static Cursor querySqlite(Context context, ContentResolver resolver, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return SqliteWrapper.query(context, resolver, uri, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * The index arguments are column positions in the cursor, which must already be on the row to
     * read.
     */
    public static MessageInfo readMessageInfo(Context context, Cursor cursor,
            int idIndex, int subjectIndex, int subjectCsIndex, int messageTypeIndex) {
        MessageInfo messageInfo = new MessageInfo();

        String subject = cursor.getString(subjectIndex);

        // An empty or null subject column leaves subject null rather than decoding an empty value.
        if (!TextUtils.isEmpty(subject)) {
            int subjectCs = cursor.getInt(subjectCsIndex);
            // The column text is turned back into bytes and re-decoded with the stored charset
            // code, so subjects in non-default charsets come out correctly.
            messageInfo.subject = new EncodedStringValue(subjectCs, PduPersister.getBytes(subject)).getString();
        }

        PduPersister persister = PduPersister.getPduPersister(context);

        try {
            long id = cursor.getLong(idIndex);
            Uri uriMessageItem = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id);

            int messageType = cursor.getInt(messageTypeIndex);

            // A notification has no body yet, so only sender, download location and expiry are
            // read, and date holds the expiry.
            if (MESSAGE_TYPE_NOTIFICATION_IND == messageType) {
                NotificationInd notificationInd = (NotificationInd) persister.load(uriMessageItem);
                EncodedStringValue temp = notificationInd.getFrom();
                if (temp != null) {
                    messageInfo.from = temp.getString();
                }
                // Throws if the notification has no content location, since the byte array is
                // passed straight to the String constructor.
                messageInfo.contentLocation = new String(notificationInd.getContentLocation());
                messageInfo.date = notificationInd.getExpiry();
            } else {
                MultimediaMessagePdu multimediaMessagePdu = (MultimediaMessagePdu) persister
                        .load(uriMessageItem);
                Slideshow parts = Slideshow.create(context,
                        multimediaMessagePdu.getBody());
                // Only a retrieved message has a sender; any other stored type is reported with
                // the placeholder sender.
                if (messageType == MESSAGE_TYPE_RETRIEVE_CONF) {
                    RetrieveConf retrieveConf = (RetrieveConf) multimediaMessagePdu;
                    EncodedStringValue temp = retrieveConf.getFrom();
                    if (null != temp) {
                        messageInfo.from = temp.getString();
                    }
                    messageInfo.date = retrieveConf.getDate();
                } else {
                    messageInfo.from = MMS_UNKNOWN_SENDER;
                    messageInfo.date = multimediaMessagePdu.getDate();
                }
                // contentLocation is overwritten on each matching part, so the last such part
                // wins.
                for (int i = 0; i < parts.size(); ++i) {
                    Slide part = parts.get(i);
                    if (part != null && part.hasText()) {
                        TextMedia drmContent = part.getTextMedia();
                        if (drmContent.isDrmProtected()) {
                            // The marker string replaces the real location when the part is
                            // DRM-locked.
                            messageInfo.contentLocation = MMS_PART_DRM_LOCK_MESSAGE;
                        } else {
                            messageInfo.contentLocation = drmContent.getText();
                        }
                    }
                    if (part != null && part.hasImage()) {
                        ImageMedia mediaContent = part.getImageMedia();
                        if (!mediaContent.isDrmProtected()) {
                            Uri uri = mediaContent.getUri();
                            // The list is created lazily, so a message with no qualifying
                            // attachments keeps attachmentUris null, not empty.
                            if (messageInfo.attachmentUris == null) {
                                messageInfo.attachmentUris = new ArrayList<Uri>();
                            }
                            messageInfo.attachmentUris.add(uri);
                        }
                    }
                }
            }
        } catch (MmsException e) {
            messageInfo.error = new MmsExceptionWrapper(e);
        }
        return messageInfo;
    }

    /**
     * Returns null, not an empty list, when no part qualifies.
     */
    public static List<Uri> getAttachmentUris(Context context, Uri uri) throws MmsExceptionWrapper {
        try {
            Slideshow parts = Slideshow.create(context, uri);
            List<Uri> attachmentUris = null;

            for (int i = 0; i < parts.size(); ++i) {
                Slide part = parts.get(i);
                if (part != null && part.hasImage()) {
                    ImageMedia mediaContent = part.getImageMedia();
                    if (!mediaContent.isDrmProtected()) {
                        Uri attachmentUri = mediaContent.getUri();
                        if (attachmentUris == null) {
                            attachmentUris = new ArrayList<Uri>();
                        }
                        attachmentUris.add(attachmentUri);
                    }
                }
            }

            return attachmentUris;
        } catch (MmsException e) {
            throw new MmsExceptionWrapper(e);
        }
    }

    /**
     * Looks only at the first part; returns an empty string when there are no parts or the first
     * part does not qualify.
     */
    public static String getFirstPartName(Context context, Uri uri) throws MmsExceptionWrapper {
        try {
            Slideshow parts = Slideshow.create(context, uri);

            if (!parts.isEmpty()) {
                String contentLocation = "";
                Slide part = parts.get(0);
                if (part != null && part.hasText()) {
                    TextMedia drmContent = part.getTextMedia();
                    if (drmContent.isDrmProtected()) {
                        contentLocation = MMS_PART_DRM_LOCK_MESSAGE;
                    } else {
                        contentLocation = part.getTextMedia().getText();
                    }
                }
                return contentLocation;
            }

            return "";
        } catch (MmsException e) {
            throw new MmsExceptionWrapper(e);
        }
    }

    /**
     * PDU message type codes compared against the message type column.
     */
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF    = 0x84;
    /**
     * Sentinel values callers must compare against; they are not real locations or addresses.
     */
    public static final String MMS_PART_DRM_LOCK_MESSAGE  = "__!!D_R_M!!__";
    public static final String MMS_UNKNOWN_SENDER         = "__!!M_E!!__";

}
