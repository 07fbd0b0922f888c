/*
 * Runs on a worker thread started by openItem. It fetches the note with its content but no
 * resource bodies, swaps to-do markers for checkbox images, and then fetches each resource by its
 * body hash with data, writing it into the external cache dir under the hash in hex. The media tag
 * whose hash attribute matches is rewritten to point at that file. Images get a src and a click
 * link, while other types get an attachment icon and the file name in bold, linked when an
 * activity of this app accepts ACTION_SEND for the MIME type. The HTML is passed to
 * ActivityEvernoteBrowse, then NoteDoneRunnable is posted to hide progress and report errors
 * recorded in the owner's fields.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.evernote.thrift.transport.TTransportException;
import com.hammermill.premium.R;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.torrofen.printservice.util.MemoryUtils;

import logging.ErrorLogger;
import util.FileEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

// Downloads a note, caches its resources and turns the note markup into displayable HTML.
class NoteLoadThread extends FragmentExplorerEvernote.CancelableThread {
    final FragmentExplorerEvernote owner;
    final FileEntry entry;

    NoteLoadThread(FragmentExplorerEvernote owner, FileEntry entry) {
        owner.super();
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void run() {
        String content = "";

        try {
            String userId = owner.getEvernoteSession().getAuthToken();
            NoteStore.Client noteStore = owner.getEvernoteSession().getClientFactory().createNoteStoreClient().getClient();
            // Resource data is not requested here; each body is fetched separately below with
            // getResourceByHash.
            Note data = noteStore.getNote(userId, entry.id, true, false, false, false);
            if (data == null) {
                owner.pendingError = true;
                ErrorLogger.log(new Exception("data == null"));
                owner.errorResId = R.string.evernote_error;
            } else {
                MemoryUtils.checkMemory();

                File path = owner.requireContext().getExternalCacheDir();

                content = data.getContent();
                // Only these exact empty-element forms are matched.
                content = content.replaceAll("<en-todo checked=\"true\"></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_on.png\"></img>");
                content = content.replaceAll("<en-todo></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_off.png\"></img>");

                if (data.isSetResources()) {
                    // Renaming en-media to img, including closing tags, leaves each hash attribute
                    // on an img tag for the lookup below.
                    content = content.replaceAll("en-media", "img");

                    Iterator<Resource> resources = data.getResourcesIterator();
                    while (resources.hasNext()) {
                        try {
                            MemoryUtils.checkMemory();
                            byte[] hash = resources.next().getData().getBodyHash();
                            String noteId = entry.id;
                            Resource resource = noteStore.getResourceByHash(userId, noteId, hash, true, false, false);
                            StringBuffer sb = new StringBuffer();

                            // Each byte is masked to 0..255 and padded to two hex digits: byte -1
                            // gives "ff" and byte 10 gives "0a", so the name is twice as long as
                            // the hash.
                            for (int k = 0; k < hash.length; k++) {
                                String theNibble = Integer.toHexString(hash[k] & 255);
                                while (theNibble.length() < 2) {
                                    theNibble = "0" + theNibble;
                                }
                                sb.append(theNibble);
                            }
                            // Named by hash, so the same resource maps to the same file and is
                            // overwritten on a later load.
                            File chacheFile = new File(path, sb.toString());
                            BufferedOutputStream fos = null;
                            byte[] body = resource.getData().getBody();
                            FileOutputStream fcache;
                            // A write failure is only logged; the markup is still rewritten to
                            // point at the file.
                            try {
                                fcache = new FileOutputStream(chacheFile);
                                fos = new BufferedOutputStream(fcache);
                                fos.write(body);
                            } catch (IOException e) {
                                ErrorLogger.log(e);
                            } finally {
                                try {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }

                            // The hex string contains only 0-9 and a-f, so it needs no regex
                            // quoting. It matches only if the markup writes the hash in lowercase.
                            Pattern pattern = Pattern.compile("hash=\"" + sb + "\"");
                            java.util.regex.Matcher match = pattern.matcher(content);
                            // Without a match or attributes the tag keeps its hash attribute and
                            // gets no src.
                            if (match.find() && resource.isSetAttributes()) {
                                String mimeType = resource.getMime();
                                String url = chacheFile.getAbsolutePath() + "?file_name=" + encodeQueryValue(resource.getAttributes().getFileName()) + "&content_type=" + encodeQueryValue(mimeType);
                                Uri link = Uri.parse(url);
                                if (mimeType.contains("image")) {
                                    // The hash attribute itself is replaced, so the tag keeps its
                                    // other attributes.
                                    content = match.replaceAll("onclick=\"location='" + link + "'\"" + " " + "src=\"" + "file://" + chacheFile.getAbsolutePath() + "\"");
                                } else {
                                    // Taken before replaceAll. Text before the match is unchanged,
                                    // so the index still falls inside the rewritten tag.
                                    int index = match.start();
                                    content = match.replaceAll("valign=\"middle\"" + " " + "src=\"" + "file:///android_asset/evernote_attachment.png" + "\"");
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType(mimeType);
                                    PackageManager pm = owner.host.getPackageManager();
                                    List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                                    // The file name becomes a link only when this app itself can handle the type.
                                    boolean isViewable = false;
                                    for (int i = 0; i < apps.size(); ++i) {
                                        ResolveInfo resolve = apps.get(i);
                                        ActivityInfo activityInfo = resolve.activityInfo;
                                        if (activityInfo == null) {
                                            continue;
                                        }
                                        // Matched by package name prefix against this app's
                                        // package name.
                                        if (activityInfo.packageName.startsWith(owner.host.getPackageName())) {
                                            isViewable = true;
                                            break;
                                        }
                                    }
                                    StringBuilder description = new StringBuilder();
                                    description.append(content);
                                    // Moves past the tag's ">" and a following "</img>". Example:
                                    // "<img hash=\"..\"></img>" puts the insert point after
                                    // "</img>", so the name follows the closed tag.
                                    index = content.indexOf(">", index) + 1;
                                    if (content.startsWith("</img>", index)) {
                                        index += "</img>".length();
                                    }
                                    String linkTag = null;
                                    if (isViewable) {
                                        linkTag = "<a onclick=\"location='" + link + "'\">";
                                        description.insert(index, linkTag);
                                    }
                                    // String.valueOf turns a missing file name into "null" before
                                    // it is HTML-escaped.
                                    String fileNameTag = "<b>" + TextUtils.htmlEncode(String.valueOf(resource.getAttributes().getFileName())) + "</b>";
                                    // Skips past the inserted anchor so the bold name lands inside
                                    // the link.
                                    index += isViewable ? linkTag.length() : 0;
                                    description.insert(index, fileNameTag);
                                    index += fileNameTag.length();
                                    if (isViewable) {
                                        description.insert(index, "</a>");
                                    }
                                    content = description.toString();
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

                Intent intent = new Intent();
                intent.putExtra("evernote_name", entry.name);
                intent.putExtra("evernote_content", content);
                intent.putExtra("type", "evernote");
                intent.setClass(owner.host, ActivityEvernoteBrowse.class);
                // Started from the worker thread through the fragment.
                owner.startActivity(intent);
            }
        }  catch (OutOfMemoryError e) {
            ErrorLogger.log(e);
            owner.pendingError = true;
            owner.errorResId = R.string.out_of_memory;
        } catch (TTransportException e) {
            ErrorLogger.log(e);
            owner.pendingError = true;
            owner.errorResId = R.string.network_error;
        } catch (Exception e) {
            ErrorLogger.log(e);
            owner.pendingError = true;
            owner.errorResId = R.string.evernote_error;
        }
        owner.host.runOnUiThread(new NoteDoneRunnable(this));
    }

    /**
     * Uri.encode leaves ' unencoded, and the link sits inside onclick="location='...'", so '
     * becomes %27: "it's.pdf" gives "it%27s.pdf". A null value returns null, which concatenates as
     * "null".
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        return Uri.encode(value).replace("'", "%27");
    }
}
