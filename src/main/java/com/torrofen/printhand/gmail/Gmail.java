/*
 * Wraps the Gmail REST API over OkHttp with a bearer token: it lists thread ids by label, page by
 * page, summarises those threads with one batch request, loads full thread messages and downloads
 * attachments into the external cache directory. setAccessToken must come before any request, and
 * setLabels before fetchThreadIds, which reads labelIds and keeps its paging position in pageToken
 * and hasMorePages. getThreadMessages turns each message's MIME tree into a Message2 through
 * parsePart, then downloads inline images and points the body at the local copies. Every request
 * asks for gzip and unzips the reply itself, and an HTTP 401 becomes GmailAuthException.
 */
package com.torrofen.printhand.gmail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64InputStream;
import android.util.Log;

import com.hammermill.premium.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import logging.ErrorLogger;

import app.net.HostSettingsKt;

import jakarta.mail.internet.MailDateFormat;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gmail {

    public class Message2 {
        // message id
        public String id;
        // from
        public String from;
        // to
        public String[] to;
        // cc
        public String[] cc;
        // bcc
        public String[] bcc;
        // snippet
        public String snippet;
        // body
        public String body;
        // sent date
        public Date date;
        // unread
        public boolean unread;
        // starred
        public boolean starred;
        // text bodies
        public List<String> textBodies = new ArrayList<>();
        // html bodies
        public List<String> htmlBodies = new ArrayList<>();
        // attachments
        public List<Attachment> attachments = new ArrayList<>();
    }

    /**
     * Built by parsePart for each MIME leaf that has a non-empty filename; contentId is stored
     * without its surrounding angle brackets, and messageId plus fileName decide the local path
     * from getAttachmentPath.
     */
    public class Attachment {
        // message id
        public String messageId;
        // content id
        public String contentId;
        // attachment id
        public String attachmentId;
        // mime type
        public String mimeType;
        // file name
        public String fileName;
        // size
        public int size;
    }

    /**
     * One row of a thread list as built by fetchThreadSummaries: subject from the first message,
     * date from the last, and senders joined with a message count suffix.
     */
    public class ThreadSummary {
        public String id;
        public String subject;
        public String senders;
        public Date date;
        public int messageCount;
        public boolean starred;
        public boolean unread;
        public boolean hasAttachments;
        public String[] labelIds;
    }

    public static class GmailException extends Exception {
        public GmailException(String message) {
            super(message);
        }

        public GmailException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown only for HTTP 401, which separates a rejected token from every other failure.
     */
    public static class GmailAuthException extends GmailException {
        public GmailAuthException(String message) {
            super(message);
        }
    }

    /**
     * Receives percentages from downloadAttachment: 0 to 90 while the encoded data is fetched,
     * then 90 to 100 while it is decoded.
     */
    public interface ProgressListener {
        public void onProgress(int percent);
    }

    /**
     * Content type of each batch sub-part, whose body is a raw HTTP request line rather than JSON.
     */
    private static final MediaType HTTP_MEDIA_TYPE = MediaType.get("application/http; charset=utf-8");
    private final Context context;
    /**
     * Holds the temporary file gmailTmp and the downloaded attachments under gmail/<messageId>/.
     */
    private final File cacheDir;
    private final OkHttpClient httpClient;
    /**
     * Sent as the Bearer credential on every request; it stays null until setAccessToken is
     * called.
     */
    private String accessToken;
    /**
     * nextPageToken from the last listing; null means the next fetchThreadIds starts at the first
     * page.
     */
    private String pageToken;
    /**
     * Set to false once a listing comes back without nextPageToken; setLabels sets it to true
     * again.
     */
    public boolean hasMorePages;
    /**
     * Loaded once on the first fetchThreadSummaries so that the user's own messages show as the
     * "me" string.
     */
    private String userEmail;
    private String[] labelIds;

    public Gmail(Context context) {
        this.context = context;
        this.cacheDir = context.getExternalCacheDir();
        // Through the app's host settings, like the built Gmail picker's client.
        this.httpClient = HostSettingsKt.withHostSettings(new OkHttpClient.Builder(), context).build();
    }

    /**
     * Walks the MIME tree depth first: multipart parts recurse into their children, named leaves
     * become attachments, and unnamed text/html and text/plain leaves are decoded and appended in
     * tree order; all other leaves are ignored.
     */
    private void parsePart(Message2 message, JSONObject part) throws JSONException {
        String mimeType = part.getString("mimeType");
        if (mimeType.contains("multipart")) {
            JSONArray parts = part.getJSONArray("parts");
            for (int i = 0; i < parts.length(); i++) {
                parsePart(message, parts.getJSONObject(i));
            }
        } else {
            String filename = part.getString("filename");
            // A named part is always an attachment and returns before the type checks, so a named
            // text/plain or text/html part never becomes a body.
            if (filename != null && !filename.equals("")) {
                Attachment attachment = new Attachment();
                attachment.messageId = message.id;
                attachment.attachmentId = part.getJSONObject("body").getString("attachmentId");
                attachment.size = part.getJSONObject("body").getInt("size");
                attachment.mimeType = part.getString("mimeType");
                attachment.fileName = part.getString("filename");
                JSONArray headers = part.getJSONArray("headers");
                for (int i = 0; i < headers.length(); i++) {
                    JSONObject header = headers.getJSONObject(i);
                    String headerName = header.getString("name");
                    if ("Content-ID".equalsIgnoreCase(headerName)) {
                        attachment.contentId = header.getString("value");
                        // Drops the first and last characters, turning "<abc>" (length 5) into
                        // substring(1, 4) = "abc"; values of two characters or fewer are kept as
                        // they are.
                        if (attachment.contentId.length() > 2) {
                            attachment.contentId = attachment.contentId.substring(1, attachment.contentId.length() - 1);
                        }
                        break;
                    }
                }
                message.attachments.add(attachment);
                return;
            } else if (mimeType.equals("text/html")) {
                JSONObject body = part.getJSONObject("body");
                // Gmail returns body data as URL-safe base64; the decoded bytes become a String in
                // the platform default charset.
                String buf = new String(android.util.Base64.decode(body.getString("data").getBytes(), android.util.Base64.URL_SAFE));
                message.htmlBodies.add(buf);
            } else if (mimeType.equals("text/plain")) {
                JSONObject body = part.getJSONObject("body");
                String buf = new String(android.util.Base64.decode(body.getString("data").getBytes(), android.util.Base64.URL_SAFE));
                // Line breaks become <br /> so that plain text keeps its breaks when body is
                // handled as HTML.
                message.textBodies.add(buf.replaceAll("(\r\n|\n)", "<br />"));
            }
        }
    }

    /**
     * Asks only for the emailAddress field; a reply without it throws JSONException, reported as
     * GmailException.
     */
    private String fetchUserEmail() throws GmailException {
        try {
            String str = "https://www.googleapis.com/gmail/v1/users/me/profile?fields=emailAddress";
            String httpGet = httpGet(str);
            JSONObject jsonObject = new JSONObject(httpGet);
            return jsonObject.getString("emailAddress");
        } catch (JSONException e) {
            throw new GmailException(e);
        }
    }

    /**
     * Returns the whole unzipped reply as a String; a non-2xx status throws GmailAuthException for
     * 401 and GmailException otherwise, IO errors are wrapped, and the response is closed in every
     * case.
     */
    private String httpGet(String url) throws GmailException {
        Response response = null;
        try {
            int statusCode;
            InputStream is;
            ByteArrayOutputStream byteOS;
            byte[] buffer;
            int count;
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept-Encoding", "gzip")
                    .header("Authorization", "Bearer " + accessToken)
                    .get()
                    .build();
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                is = new GZIPInputStream(response.body().byteStream());
                byteOS = new ByteArrayOutputStream();
                buffer = new byte[1024];
                do {
                    count = is.read(buffer);
                    if (count != -1) {
                        byteOS.write(buffer, 0, count);
                    }
                } while (count != -1);
            } else {
                statusCode = response.code();
                String message = "HTTP error " + statusCode + " " + response.message();
                if (statusCode == 401) {
                    throw new GmailAuthException(message);
                }
                throw new GmailException(message);
            }
            // Decodes the collected bytes with the platform default charset.
            url = byteOS.toString();
            return url;
        } catch (IOException e) {
            throw new GmailException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Streams the attachment reply without parsing it as JSON: the first 50 bytes give the size
     * and the start of the data string, the rest of the base64 text goes to a temporary file with
     * the JSON tail trimmed off, and that file is then decoded to getAttachmentPath. A file
     * already at that path means no request is made.
     */
    public void downloadAttachment(Attachment attachment, ProgressListener progressListener) throws GmailException {
        if (isDownloaded(attachment)) return;
        Response response = null;
        try {
            int statusCode;
            InputStream is;
            FileOutputStream os;
            byte[] buffer;
            int count;
            Request request = new Request.Builder()
                    .url("https://www.googleapis.com/gmail/v1/users/me/messages/" + attachment.messageId + "/attachments/" + attachment.attachmentId)
                    .header("Accept-Encoding", "gzip")
                    .header("Authorization", "Bearer " + accessToken)
                    .get()
                    .build();
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                is = new GZIPInputStream(response.body().byteStream());
                buffer = new byte[1024];
                count = 0;
                int n;
                // read may return fewer bytes than asked for, so this loops until exactly 50
                // bytes, or the end of the stream, sit at the start of buffer.
                while (count < 50 && (n = is.read(buffer, count, 50 - count)) != -1) {
                    count += n;
                }
                int progress = 0;
                String buf = new String(buffer, 0, count);
                int pos1 = buf.indexOf("\"size\": ") + 8;
                int pos2 = buf.indexOf(',');
                // For a reply starting {\n "size": 1234,\n "data": "..., the "size" match is at 3,
                // so pos1 = 11, and the first comma is at 15, giving the text "1234"; the size
                // therefore has to come before any comma in those 50 bytes.
                int size = Integer.parseInt(buf.substring(pos1, pos2));
                // Base64 turns 3 bytes into 4 characters, so for size 3000 the estimate is 3990
                // characters, and the first progress phase is written characters * 90 / 3990.
                int encodedSize = (int) (size * 1.33); // base64 encoding increases size
                // Adding 9 skips the 8 characters of "data": and the opening quote, so the copy
                // starts at the first base64 character.
                int pos = buf.indexOf("\"data\": ") + 9;
                File file = new File(cacheDir, "gmailTmp");
                os = new FileOutputStream(file);
                os.write(buffer, pos, count - pos);
                progress += (count - pos);
                if (progressListener != null) {
                    progressListener.onProgress((progress * 90) / encodedSize);
                }
                // pos stays 1 once the end of the "data" value has been reached
                do {
                    count = is.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    pos = 1;
                    // Byte 10 is the newline character.
                    if (buffer[count-1] == 10) {
                        // A chunk holding only the newline writes nothing, but pos is still 1, so
                        // the loop ends.
                        if (count > 1) {
                            if (buffer[count-2] != '}') {
                                os.write(buffer, 0, count - 2);
                                progress += (count - 2);
                            } else {
                                os.write(buffer, 0, count - 4);
                                progress += (count - 4);
                            }
                        }
                    } else if (buffer[count-1] == '"') {
                        os.write(buffer, 0, count - 1);
                        progress += (count - 1);
                    } else if (buffer[count-1] == '}') {
                        os.write(buffer, 0, count - 3);
                        progress += (count - 3);
                    } else {
                        os.write(buffer, 0, count);
                        progress += count;
                        pos = 0;
                    }
                    if (progressListener != null) {
                        progressListener.onProgress((progress * 90) / encodedSize);
                    }
                } while (pos == 0);
                os.close();
                is = new Base64InputStream(new FileInputStream(file), android.util.Base64.URL_SAFE);
                File attachmentFile = new File(getAttachmentPath(attachment));
                // Creates the gmail/<messageId> directory on the first download for that message.
                attachmentFile.getParentFile().mkdirs();
                os = new FileOutputStream(attachmentFile);
                progress = 0;
                do {
                    count = is.read(buffer);
                    if (count != -1) {
                        progress += count;
                        os.write(buffer, 0, count);
                        if (progressListener != null) {
                            progressListener.onProgress((progress * 10) / size + 90);
                        }
                    }
                } while (count != -1);
                is.close();
                os.close();
                file.delete();
            } else {
                statusCode = response.code();
                String message = "HTTP error " + statusCode + " " + response.message();
                if (statusCode == 401) {
                    throw new GmailAuthException(message);
                }
                throw new GmailException(message);
            }
        } catch (IOException e) {
            // The 401 error and the other HTTP errors raised inside the try pass through the
            // GmailException branch unchanged; IO errors and anything else, such as a size field
            // that fails to parse, are wrapped, and all of them leave through sneakyThrow.
            throw sneakyThrow(new GmailException(e));
        } catch (GmailException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw sneakyThrow(new GmailException(e));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * getName keeps only the last path segment of the file name, so "a/b.pdf" is stored as
     * gmail/<messageId>/b.pdf; isDownloaded and the cid rewrite in getThreadMessages use the same
     * path.
     */
    public String getAttachmentPath(Attachment attachment) {
        return cacheDir.getAbsolutePath() + "/gmail/" + attachment.messageId + "/" + new File(attachment.fileName).getName();
    }

    /**
     * Restarts paging so the next fetchThreadIds reads the first page for the new label set.
     */
    public void setLabels(String[] labels) {
        pageToken = null;
        labelIds = labels;
        hasMorePages = true;
    }

    /**
     * Checks only that the file exists, so a file left by an earlier download counts as
     * downloaded.
     */
    public boolean isDownloaded(Attachment attachment) {
        return new File(getAttachmentPath(attachment)).exists();
    }

    /**
     * Maps label id to display name, leaving out CHAT; %2C is the encoded comma in the fields
     * selector.
     */
    public Map<String, String> getLabelMap() throws GmailException {
        try {
            String str = "https://www.googleapis.com/gmail/v1/users/me/labels?fields=labels(id%2Cname)";
            String httpGet = httpGet(str);
            JSONObject jso = new JSONObject(httpGet);
            JSONArray jsonArray = jso.getJSONArray ("labels");
            Map<String, String> hashMap = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject (i);
                String id = jsonObject.getString ("id");
                String name = jsonObject.getString ("name");
                if (!"CHAT".equals(id)) hashMap.put(id, name);
            }
            return hashMap;
        } catch (JSONException e) {
            throw new GmailException(e);
        }
    }

    /**
     * Fetches the full thread in one request and builds one Message2 per message, in the order of
     * the reply; inline images are downloaded during this call, so it blocks on those transfers
     * too.
     */
    public Message2[] getThreadMessages (String threadId) throws GmailException {
        try {
            JSONObject jso;
            String str = "https://www.googleapis.com/gmail/v1/users/me/threads/" + threadId + "?fields=messages(id%2ClabelIds%2Cpayload%2Csnippet)&format=full";
            String httpGet = httpGet (str);
            jso = new JSONObject (httpGet);
            JSONArray jsonArray = jso.getJSONArray ("messages");
            Message2[] threadMessages = new Message2[jsonArray.length ()];
            for (int a = 0; a < jsonArray.length(); a++) {
                JSONObject res = jsonArray.getJSONObject(a);
                Message2 message = new Message2 ();
                message.id = res.getString("id");
                JSONArray labelIds = res.getJSONArray("labelIds");
                // Both flags start false and are set only by the STARRED and UNREAD label ids.
                message.starred = false; // STARRED label
                message.unread = false; // UNREAD label
                for (int b = 0; b < labelIds.length(); b++) {
                    String labelId = labelIds.getString(b);
                    if ("STARRED".equals(labelId)) message.starred = true;
                    if ("UNREAD".equals(labelId)) message.unread = true;
                }
                // fromHtml turns the HTML-escaped snippet into plain text, so entities such as
                // &amp; become the characters they stand for.
                message.snippet = Html.fromHtml(res.getString("snippet")).toString();
                JSONObject payload = res.getJSONObject("payload");
                JSONArray headers = payload.getJSONArray("headers");
                // Empty arrays by default keep to, cc and bcc non-null when a header is missing.
                message.to = new String[0];
                message.cc = new String[0];
                message.bcc = new String[0];
                for (int b = 0; b < headers.length(); b++) {
                    JSONObject header = headers.getJSONObject(b);
                    String headerName = header.getString("name");
                    if ("Date".equalsIgnoreCase(headerName)) {
                        try {
                            // A Date header that fails to parse is logged and replaced by the
                            // epoch, Date(0).
                            message.date = new MailDateFormat().parse(header.getString("value"));
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            message.date = new Date (0L);
                        }
                    }
                    if ("From".equalsIgnoreCase(headerName)) {
                        message.from = header.getString("value");
                    }
                    if ("To".equalsIgnoreCase(headerName)) {
                        // Splits on comma-space, so "a@x, B <b@y>" gives ["a@x", "B <b@y>"].
                        message.to = header.getString("value").split(", ");
                    }
                    if ("Cc".equalsIgnoreCase(headerName)) {
                        message.cc = header.getString("value").split(", ");
                    }
                    if ("Bcc".equalsIgnoreCase(headerName)) {
                        message.bcc = header.getString("value").split(", ");
                    }
                }
                // A single-part payload has no parts array; the JSONException is logged and the
                // block below reads the top-level body instead.
                try {
                    JSONArray parts = payload.getJSONArray("parts");
                    for (int i = 0; i < parts.length(); i++) {
                        parsePart(message, parts.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }
                // Handles single-part messages; a multipart payload matches neither text type and
                // is only logged when its body size is non-zero.
                try {
                    String body_mimeType = payload.getString("mimeType");
                    JSONObject body = payload.getJSONObject("body");
                    if (body_mimeType.equals("text/html")) {
                        String buf = new String(android.util.Base64.decode(body.getString("data").getBytes(), android.util.Base64.URL_SAFE));
                        message.htmlBodies.add(buf);
                    } else if (body_mimeType.equals("text/plain")) {
                        String buf = new String(android.util.Base64.decode(body.getString("data").getBytes(), android.util.Base64.URL_SAFE));
                        message.textBodies.add(buf.replaceAll("(\r\n|\n)", "<br />"));
                    } else {
                        int size = body.getInt("size");
                        if (size != 0) {
                            Log.d("gmail", "body: " + body_mimeType + " size: " + size);
                        }
                    }
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }

                if (message.htmlBodies.size() != 0) {
                    message.body = message.htmlBodies.get(0);
                } else if (message.textBodies.size() != 0) {
                    message.body = message.textBodies.get(0);
                } else {
                    message.body = "";
                }
                for (Attachment attachment : message.attachments) {
                    if (message.body.contains("cid:" + attachment.contentId)) {
                        downloadAttachment(attachment, null);
                        message.body = message.body.replaceAll("cid:" + attachment.contentId, "file://" + getAttachmentPath(attachment));
                    }
                }

                threadMessages [a] = message;
            }
            return threadMessages;
        } catch (JSONException e) {
            throw new GmailException(e);
        } catch (IllegalArgumentException e) {
            throw new GmailException(e);
        }
    }

    /**
     * Returns up to count thread ids from the next page; once hasMorePages is false it returns an
     * empty array without any request.
     */
    public String[] fetchThreadIds(int count) throws GmailException {
        if (!hasMorePages) {
            return new String[0];
        }
        StringBuilder sb = new StringBuilder();
        sb.append("https://www.googleapis.com/gmail/v1/users/me/threads?fields=nextPageToken%2Cthreads%2Fid");
        if (pageToken != null) {
            sb.append("&pageToken=").append(pageToken);
        }
        for (String labelId : labelIds) {
            sb.append("&labelIds=").append(labelId);
        }
        sb.append("&maxResults=").append(count);
        try {
            JSONObject jso = new JSONObject(httpGet(sb.toString()));
            try {
                // Only the last page lacks nextPageToken; getString then throws, and the catch
                // ends paging so later calls return empty arrays.
                pageToken = jso.getString("nextPageToken");
            } catch (JSONException e) {
                ErrorLogger.log(e);
                pageToken = null;
                hasMorePages = false;
            }
            // A page with no threads leaves out the threads array, which gives an empty result
            // instead of an exception.
            JSONArray jsaThreads = jso.optJSONArray("threads");
            String[] threadIds;
            if (jsaThreads != null) {
                threadIds = new String[jsaThreads.length()];
                for (int i = 0; i < jsaThreads.length(); i++) {
                    JSONObject thread = jsaThreads.getJSONObject(i);
                    threadIds[i] = thread.getString("id");
                }
            } else {
                threadIds = new String[0];
            }
            return threadIds;
        } catch (JSONException e) {
            throw new GmailException(e);
        }
    }

    /**
     * Sends one batch POST with a GET sub-request per thread id, splits the multipart reply on its
     * boundary and turns each sub-response's JSON into a ThreadSummary. It declares no exception,
     * but GmailException still reaches the caller through sneakyThrow.
     */
    public ThreadSummary[] fetchThreadSummaries(String[] threadIds) {
        try {
            if (userEmail == null) {
                userEmail = fetchUserEmail();
            }
            // The request uses this fixed boundary, and each part carries Content-ID "thread" +
            // id.
            MultipartBody.Builder bb = new MultipartBody.Builder("U920kaaslKHkjsad3").setType(MultipartBody.MIXED);
            for (String threadId : threadIds) {
                // Asks for metadata only, limited to the From, Content-Type, Date and Subject
                // headers plus each message's labelIds.
                bb.addPart(new Headers.Builder().add("Content-ID", "thread" + threadId).build(), RequestBody.create(HTTP_MEDIA_TYPE,
                        "GET /gmail/v1/users/me/threads/"+threadId+"?metadataHeaders=From&metadataHeaders=Content-Type&metadataHeaders=Date&metadataHeaders=Subject&format=metadata&fields=messages(labelIds%2Cpayload%2Fheaders)"));
            }
            Response response = null;
            try {
                InputStream is;
                ByteArrayOutputStream byteOS;
                byte[] buffer;
                int count;

                Request request = new Request.Builder()
                        .url("https://www.googleapis.com/batch/gmail/v1")
                        .header("Accept-Encoding", "gzip")
                        .header("Authorization", "Bearer " + accessToken)
                        .post(bb.build())
                        .build();
                response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    is = new GZIPInputStream(response.body().byteStream());
                    byteOS = new ByteArrayOutputStream();
                    buffer = new byte[1024];
                    do {
                        count = is.read(buffer);
                        if (count != -1) {
                            byteOS.write(buffer, 0, count);
                        }
                    } while (count != -1);
                } else {
                    int statusCode = response.code();
                    String message = "HTTP error " + statusCode + " " + response.message();
                    if (statusCode == 401) {
                        throw new GmailAuthException(message);
                    }
                    throw new GmailException(message);
                }
                // Takes the reply's boundary from its Content-Type and splits on it, which gives a
                // preamble, one piece per sub-response and a closing piece; three thread ids give
                // 5 pieces and 3 summaries.
                String[] responseStrings = byteOS.toString().split(response.body().contentType().toString().split("boundary=")[1]);
                if (responseStrings.length < 2)
                    throw new GmailException("responseStrings.length < 2");
                ThreadSummary[] summaries = new ThreadSummary[responseStrings.length - 2];
                for (int a = 1; a < responseStrings.length - 1; a++) {
                    JSONObject jso;
                    ThreadSummary summary = new ThreadSummary();
                    // Ids are taken from threadIds by position, so each summary relies on the
                    // sub-responses coming back in request order.
                    summary.id = threadIds[a - 1];
                    String str = responseStrings[a];
                    // Keeps the text from the first '{' to the last '}', which drops the status
                    // line and headers of the sub-response.
                    String json = str.substring(str.indexOf('{'), str.lastIndexOf('}') + 1);
                    try {
                        jso = new JSONObject(json);

                        JSONArray messages = jso.getJSONArray("messages");
                        summary.messageCount = messages.length();
                        summary.starred = false; // STARRED label
                        summary.unread = false; // UNREAD label
                        List<String> senders = new ArrayList<>();
                        List<String> labels = new ArrayList<>();
                        for (int b = 0; b < messages.length(); b++) {
                            JSONObject message = messages.getJSONObject(b);
                            // labels are only collected until both flags are set
                            if (!summary.starred || !summary.unread) {
                                JSONArray labelIds = message.getJSONArray("labelIds");
                                for (int c = 0; c < labelIds.length(); c++) {
                                    String labelId = labelIds.getString(c);
                                    if (!labels.contains(labelId)) labels.add(labelId);
                                    if (labelId.equals("STARRED")) {
                                        summary.starred = true;
                                    }
                                    if (labelId.equals("UNREAD")) {
                                        summary.unread = true;
                                    }
                                }
                            }
                            JSONArray headers = message.getJSONObject("payload").getJSONArray("headers");
                            for (int c = 0; c < headers.length(); c++) {
                                JSONObject header = headers.getJSONObject(c);
                                String headerName = header.getString("name");
                                String headerValue = header.getString("value");
                                // The subject comes from the first message only, and the date from
                                // the last one (b == messageCount - 1).
                                if (b == 0 && "Subject".equalsIgnoreCase(headerName)) {
                                    summary.subject = headerValue;
                                }
                                if (b == summary.messageCount - 1 && "Date".equalsIgnoreCase(headerName)) {
                                    try {
                                        summary.date = new MailDateFormat().parse(headerValue);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                        summary.date = new Date (0L);
                                    }
                                }
                                // For "Ann <ann@x>", lt = 3 and gt = 11, so displayName is "Ann"
                                // and user is "ann@x"; the user's own address becomes the "me"
                                // string, otherwise the display name is used, and a bare address
                                // is kept as it is.
                                if ("From".equalsIgnoreCase(headerName)) {
                                    String displayName = "";
                                    String user = headerValue;
                                    int lt = headerValue.indexOf(" <");
                                    if (lt != -1) {
                                        int gt = headerValue.indexOf(">");
                                        if (gt != -1) {
                                            if (gt > lt + 1) {
                                                displayName = headerValue.substring(0, lt);
                                                user = headerValue.substring(lt + 2, gt);
                                            }
                                        }
                                    }
                                    if (user.equals(userEmail)) {
                                        user = context.getResources().getString(R.string.me);
                                    } else if (!displayName.equals("")) {
                                        user = displayName;
                                    }
                                    // Senders are kept once each, in the order first seen.
                                    if (!senders.contains(user)) senders.add(user);
                                }
                                // A multipart/mixed Content-Type on any message marks the whole
                                // thread as having attachments.
                                if ("Content-Type".equalsIgnoreCase(headerName)) {
                                    if (headerValue.contains("multipart/mixed")) {
                                        summary.hasAttachments = true;
                                    }
                                }
                            }
                        }
                        // Senders ["me", "Ann"] across 3 messages give "me, Ann (3)"; a single
                        // message gets no count.
                        summary.senders = TextUtils.join (", ", senders) + (summary.messageCount > 1 ? " (" + summary.messageCount + ")" : "");
                        summary.labelIds = labels.toArray (new String [0]);
                        summaries [a - 1] = summary;
                    } catch (JSONException e) {
                        throw new GmailException(e);
                    }
                }
                return summaries;
            } catch (IOException e) {
                throw new GmailException(e);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Every later request uses the new token; nothing in this class refreshes it.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown unchanged, and
        // the RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the path end.
        throw (T) thrown;
    }

}
