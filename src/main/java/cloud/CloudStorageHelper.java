/*
 * Runs cloud listings and downloads on one background thread and posts every result to the main
 * thread. Each service subclass supplies its token keys, its picker activity, its request builders
 * and its page parser. The base class adds the bearer token and turns answers other than 2xx into
 * CloudExceptions. It also drives paging by asking listRequest for the next page until it returns
 * null. A CloudRequest ties each job to its HTTP call so cancel can stop it, and any exception
 * after a cancel is reported as CANCELLED rather than as an error.
 */
package cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.net.HostSettingsKt;
import app.util2.PreferencesKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The older screens' client of a cloud storage service (Dropbox, Box, OneDrive): folder listings
 * and downloads over the services' web APIs, signed in with the tokens the built pickers
 * (DropboxPickerActivity, BoxPickerActivity, OneDrivePickerActivity) keep in the cloud settings,
 * under the same keys; signing in is left to those pickers. Requests go through the app's host
 * settings, so a "host:" setting sends a service's requests elsewhere. Work runs on a background
 * thread; listeners and callbacks are called on the main thread.
 */
public abstract class CloudStorageHelper {

    /**
     * The media type of the JSON bodies that json() builds, used by the Dropbox listing requests.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    protected final Context context;
    protected final OkHttpClient client;
    /**
     * A single thread, so requests run one after another, in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A handler on the main looper; every listener and callback call goes through post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The most recently started request; cancel reaches only this one.
     */
    private volatile CloudRequest current;

    protected CloudStorageHelper(Context context) {
        // The application context is kept when there is one, so a helper can outlive the screen
        // that made it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Built once per helper, with the app's host settings applied.
        this.client = HostSettingsKt.withHostSettings(new OkHttpClient.Builder(), this.context).build();
    }

    /** The client of a service by its key: "dropbox", "box", "onedrive" (or "skydrive"). */
    public static CloudStorageHelper create(String service, Context context) {
        // The key must match exactly, in lower case; any other key throws.
        if ("dropbox".equals(service)) {
            return new Dropbox(context);
        } else if ("box".equals(service)) {
            return new Box(context);
        } else if ("onedrive".equals(service) || "skydrive".equals(service)) {
            return new OneDrive(context);
        }
        throw new IllegalArgumentException("Unknown cloud service: " + service);
    }

    /** The name shown to the user ("Dropbox"). */
    public abstract String getServiceName();

    /** The id of the top folder. */
    public abstract String getRootId();

    /**
     * The preference key of the access token. accessToken reads it again on every call, so a new
     * sign-in applies to the next request.
     */
    protected abstract String tokenKey();

    /**
     * Removed together with the access token on logout; nothing here reads it.
     */
    protected abstract String refreshTokenKey();

    /**
     * The fully qualified activity class that login starts.
     */
    protected abstract String pickerClass();

    /** Lists one page of a folder into the listener; returns the next page's request, or null. */
    protected abstract Request listRequest(String folderId, JSONObject previousPage) throws Exception;

    /**
     * Runs on the main thread, once per fetched page, and reports each entry through
     * listener.onItem.
     */
    protected abstract void readPage(JSONObject page, CloudFile folder, CloudListener listener);

    /**
     * Like listRequest, this is built without the token; call adds it.
     */
    protected abstract Request downloadRequest(String fileId) throws Exception;

    protected SharedPreferences preferences() {
        return PreferencesKt.getCloudPreferences(context);
    }

    protected String accessToken() {
        return preferences().getString(tokenKey(), null);
    }

    /**
     * Only checks that a token is stored. The token is not checked with the service, so a stale
     * one shows up as a 401 on the next request.
     */
    public boolean isLoggedIn() {
        return accessToken() != null;
    }

    /** Signs in through the built picker of the service, which stores the tokens this client reads. */
    public void login(Fragment fragment) {
        // An explicit intent, naming the class within this app's package.
        Intent intent = new Intent();
        intent.setClassName(context, pickerClass());
        fragment.startActivity(intent);
    }

    public void logout() {
        // Only the two tokens are removed; apply writes the change in the background.
        preferences().edit().remove(tokenKey()).remove(refreshTokenKey()).apply();
    }

    /** The sign-in runs in the picker, which returns no result here; nothing to take over. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Stops the request that is running, if any; its listener hears {@link CloudResult#CANCELLED}. */
    public void cancel() {
        // Reads the field once, so a request started meanwhile is not the one cancelled.
        CloudRequest request = current;
        if (request != null) {
            request.cancel();
        }
    }

    public CloudRequest listFiles(String folderId, CloudListener listener) {
        // The id is used as both id and name, with an empty path, so the children's paths start at
        // "/".
        return listFiles(new CloudFile(folderId, folderId, CloudFile.Type.FOLDER, ""), listener);
    }

    /** Lists a folder: every item (files and folders) to onItem, then onComplete. */
    public CloudRequest listFiles(final CloudFile folder, final CloudListener listener) {
        // The request becomes current before the work is queued, so cancel can stop it even while
        // it waits behind another job.
        final CloudRequest request = new CloudRequest();
        current = request;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject page = null;
                    // With no previous page, this builds the first page's request.
                    Request http = listRequest(folder.getFileId(), null);
                    // A cancel between pages ends the loop. A cancel during a fetch makes execute
                    // throw, which is handled below.
                    while (http != null && !request.isCancelled()) {
                        page = new JSONObject(execute(request, http));
                        final JSONObject items = page;
                        // Each page is parsed on the main thread, so items arrive in page order
                        // and before onComplete, which is posted later to the same queue.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                readPage(items, folder, listener);
                            }
                        });
                        // The page just read decides whether another follows; null ends the loop.
                        http = listRequest(folder.getFileId(), page);
                    }
                    // Reaching this point without an exception gives OK, or CANCELLED when the
                    // flag was set between pages.
                    final CloudResult result = request.isCancelled() ? CloudResult.CANCELLED : CloudResult.OK;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(result);
                        }
                    });
                } catch (final Exception e) {
                    // finish reports CANCELLED instead of the error when the request was
                    // cancelled.
                    finish(request, e, listener, null);
                }
            }
        });
        return request;
    }

    /** Downloads a file into {@code file}, telling the percent done as it goes. */
    public CloudRequest download(final String fileId, final File file, final CloudCallback callback) {
        final CloudRequest request = new CloudRequest();
        current = request;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    response = call(request, downloadRequest(fileId));
                    // contentLength is -1 when the length is unknown, which turns progress
                    // reporting off.
                    long length = response.body().contentLength();
                    InputStream in = response.body().byteStream();
                    // An existing file is overwritten.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int lastPercent = -1;
                        int read;
                        // Cancelling the call makes this read throw, which ends the copy and leads
                        // to finish.
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (length > 0) {
                                // Percent is posted only when it changes, so there are at most 101
                                // posts. Example: with length 1,000,000, the first 8,192 bytes
                                // give 819,200 / 1,000,000 = 0, so 0 is posted once. After 16,384
                                // bytes it reaches 1.
                                final int percent = (int) (done * 100 / length);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onProgress(percent);
                                        }
                                    });
                                }
                            }
                        }
                    } finally {
                        // The file is closed even when the copy fails.
                        out.close();
                    }
                    // OK is posted after the last percent, so progress never follows completion.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(CloudResult.OK);
                        }
                    });
                } catch (final Exception e) {
                    finish(request, e, null, callback);
                } finally {
                    // Closing the response releases its body and connection on every path.
                    if (response != null) {
                        response.close();
                    }
                }
            }
        });
        return request;
    }

    /**
     * Exactly one of listener and callback is non-null: listings pass the listener and downloads
     * pass the callback.
     */
    private void finish(final CloudRequest request, Exception e, final CloudListener listener, final CloudCallback callback) {
        // A cancelled request reports CANCELLED whatever the exception, since cancelling the call
        // makes it fail with one.
        if (request.isCancelled()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(CloudResult.CANCELLED);
                    } else {
                        callback.onComplete(CloudResult.CANCELLED);
                    }
                }
            });
            return;
        }
        // Other exceptions are wrapped with their message, or their toString when there is no
        // message, and the cause is kept.
        final CloudException error = e instanceof CloudException ? (CloudException) e
                : new CloudException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(request, error);
                } else {
                    callback.onError(request, error);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Reads the whole body as a string and closes the response even when reading fails.
     */
    private String execute(CloudRequest request, Request http) throws IOException, CloudException {
        Response response = call(request, http);
        try {
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /** Runs a request with the access token; an answer other than 2xx is thrown as an error. */
    private Response call(CloudRequest request, Request http) throws IOException, CloudException {
        // A missing token fails before any network use, as an auth error.
        String token = accessToken();
        if (token == null) {
            throw new CloudAuthException(getServiceName() + ": not signed in");
        }
        okhttp3.Call call = client.newCall(http.newBuilder().header("Authorization", "Bearer " + token).build());
        // The call is registered before it runs, so a cancel can reach it mid-flight.
        request.setCall(call);
        Response response = call.execute();
        if (!response.isSuccessful()) {
            int code = response.code();
            // Example: a 404 with the message "Not Found" becomes "404 Not Found" and a
            // CloudException with code 404; a 401 becomes a CloudAuthException instead.
            String message = code + " " + response.message();
            // The failed response is closed here, since the caller never gets it.
            response.close();
            if (code == 401) {
                throw new CloudAuthException(message);
            }
            throw new CloudException(message, code, null);
        }
        return response;
    }

    /**
     * Example: parent "/Photos" and name "a.jpg" give "/Photos/a.jpg"; a null or "/" parent gives
     * "/a.jpg".
     */
    protected static String childPath(CloudFile folder, String name) {
        String parent = folder.getPath();
        if (parent == null || parent.equals("/")) {
            parent = "";
        }
        return parent + "/" + name;
    }

    protected static RequestBody json(JSONObject body) {
        return RequestBody.create(body.toString(), JSON);
    }

    /** Dropbox (API v2): a folder is named by its lower-case path, the top folder by "". */
    static class Dropbox extends CloudStorageHelper {
        Dropbox(Context context) {
            super(context);
        }

        @Override
        public String getServiceName() {
            return "Dropbox";
        }

        @Override
        public String getRootId() {
            return "";
        }

        @Override
        protected String tokenKey() {
            return "dropbox_access_token";
        }

        @Override
        protected String refreshTokenKey() {
            return "dropbox_refresh_token";
        }

        @Override
        protected String pickerClass() {
            return "com.torrofen.printhand.DropboxPickerActivity";
        }

        @Override
        protected Request listRequest(String folderId, JSONObject previous) throws Exception {
            // The first request lists the folder by its path. Later requests continue from the
            // previous page's cursor while has_more is true.
            if (previous == null) {
                return new Request.Builder().url("https://api.dropboxapi.com/2/files/list_folder")
                        .post(json(new JSONObject().put("path", folderId))).build();
            }
            if (!previous.optBoolean("has_more")) {
                return null;
            }
            return new Request.Builder().url("https://api.dropboxapi.com/2/files/list_folder/continue")
                    .post(json(new JSONObject().put("cursor", previous.optString("cursor")))).build();
        }

        @Override
        protected void readPage(JSONObject page, CloudFile folder, CloudListener listener) {
            JSONArray entries = page.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // The ".tag" field marks folders; every other tag is treated as a file.
                boolean isFolder = "folder".equals(entry.optString(".tag"));
                // The lower-case path is the id that later listings and downloads use.
                // path_display is the shown path, built from the parent when it is missing.
                listener.onItem(new CloudFile(entry.optString("path_lower"), entry.optString("name"),
                        isFolder ? CloudFile.Type.FOLDER : CloudFile.Type.FILE,
                        entry.optString("path_display", childPath(folder, entry.optString("name")))));
            }
        }

        @Override
        protected Request downloadRequest(String fileId) throws Exception {
            // The path goes in the Dropbox-API-Arg header as JSON, and the POST has an empty body
            // with no content type.
            return new Request.Builder().url("https://content.dropboxapi.com/2/files/download")
                    .header("Dropbox-API-Arg", new JSONObject().put("path", fileId).toString())
                    .post(RequestBody.create(new byte[0], null)).build();
        }
    }

    /** Box (API 2.0): folders by id, the top folder is "0"; listings come in pages of 1000. */
    static class Box extends CloudStorageHelper {
        /**
         * The number of entries asked for per page.
         */
        private static final int PAGE = 1000;

        Box(Context context) {
            super(context);
        }

        @Override
        public String getServiceName() {
            return "Box";
        }

        @Override
        public String getRootId() {
            return "0";
        }

        @Override
        protected String tokenKey() {
            return "box_access_token";
        }

        @Override
        protected String refreshTokenKey() {
            return "box_refresh_token";
        }

        @Override
        protected String pickerClass() {
            return "com.torrofen.printhand.BoxPickerActivity";
        }

        @Override
        protected Request listRequest(String folderId, JSONObject previous) {
            int offset = 0;
            if (previous != null) {
                // Offsets step by PAGE until they reach total_count. Example: 2,500 items give
                // requests at offsets 0, 1000 and 2000. The next offset would be 3000, which is
                // not below 2,500, so listing stops.
                offset = previous.optInt("offset") + PAGE;
                if (offset >= previous.optInt("total_count")) {
                    return null;
                }
            }
            // Only the id, name and type fields are requested, which is all that readPage reads.
            return new Request.Builder().url("https://api.box.com/2.0/folders/" + folderId
                    + "/items?fields=id,name,type&limit=" + PAGE + "&offset=" + offset).get().build();
        }

        @Override
        protected void readPage(JSONObject page, CloudFile folder, CloudListener listener) {
            JSONArray entries = page.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                String type = entry.optString("type");
                // Entries that are neither folders nor files are skipped.
                if (!"folder".equals(type) && !"file".equals(type)) {
                    continue;
                }
                listener.onItem(new CloudFile(entry.optString("id"), entry.optString("name"),
                        "folder".equals(type) ? CloudFile.Type.FOLDER : CloudFile.Type.FILE,
                        childPath(folder, entry.optString("name"))));
            }
        }

        @Override
        protected Request downloadRequest(String fileId) {
            return new Request.Builder().url("https://api.box.com/2.0/files/" + fileId + "/content").get().build();
        }
    }

    /** OneDrive (API 1.0): items by id, the top folder is "root"; pages follow @odata.nextLink. */
    static class OneDrive extends CloudStorageHelper {
        OneDrive(Context context) {
            super(context);
        }

        @Override
        public String getServiceName() {
            return "OneDrive";
        }

        @Override
        public String getRootId() {
            return "root";
        }

        @Override
        protected String tokenKey() {
            return "microsoft_access_token";
        }

        @Override
        protected String refreshTokenKey() {
            return "microsoft_refresh_token";
        }

        @Override
        protected String pickerClass() {
            return "com.torrofen.printhand.OneDrivePickerActivity";
        }

        @Override
        protected Request listRequest(String folderId, JSONObject previous) {
            String url;
            if (previous == null) {
                // The top folder is addressed as root, and any other folder by its item id.
                url = "https://api.onedrive.com/v1.0/drive/" + ("root".equals(folderId) ? "root" : "items/" + folderId) + "/children";
            } else {
                // Later pages follow the full next link the previous page gave; a missing or empty
                // link ends the listing.
                url = previous.optString("@odata.nextLink", null);
                if (url == null || url.length() == 0) {
                    return null;
                }
            }
            return new Request.Builder().url(url).get().build();
        }

        @Override
        protected void readPage(JSONObject page, CloudFile folder, CloudListener listener) {
            JSONArray entries = page.optJSONArray("value");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // An item counts as a folder when it has a "folder" field.
                listener.onItem(new CloudFile(entry.optString("id"), entry.optString("name"),
                        entry.has("folder") ? CloudFile.Type.FOLDER : CloudFile.Type.FILE,
                        childPath(folder, entry.optString("name"))));
            }
        }

        @Override
        protected Request downloadRequest(String fileId) {
            return new Request.Builder().url("https://api.onedrive.com/v1.0/drive/items/" + fileId + "/content").get().build();
        }
    }
}
