/*
 * Lists Google Drive files through the Drive v2 REST API and starts downloads of the chosen ones.
 * fetchFiles builds a search query from the folder id, type filter and text filter, walks the
 * result pages, and retries once with a refreshed token on an authorization failure. A list click
 * either navigates into a folder, goes back through handleBack, or calls startDownload, which runs
 * a DownloadThread. That thread and the runnables it posts share state with this fragment through
 * the token, the HTTP client, the cancel flag and the error fields. The listing position and
 * filters survive recreation through the saved instance state.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.ui.widget.FileItemView;
import com.hammermill.premium.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import util.FileEntry;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

public class FragmentExplorerGDrive extends ListFragment {

    protected ArrayList<FileEntry> files;
    protected ArrayList<FileEntry> folders;
    /**
     * Initial filter values come from static fields of FragmentDetailsGDrive; in buildQuery, 0
     * lists a folder, 1 selects images and 2 selects documents.
     */
    protected int filter = FragmentDetailsGDrive.currentFilterIndex;
    protected String textFilter = FragmentDetailsGDrive.currentTextFilter;
    /**
     * The Drive id of the folder being shown; root is the Drive API alias for the top folder.
     */
    protected String currentDir = "root";
    protected String currentDirName = "/";

    HostActivity activity;
    String accessToken;
    String refreshToken;

    /**
     * Written by the UI thread and cleared by the download thread when it ends, hence volatile.
     */
    public volatile CancellableThread downloadThread;

    final OkHttpClient httpClient;

    /**
     * The error fields are set by the download thread or by OpenFileRunnable, and are read and
     * cleared by FinishRunnable.
     */
    boolean hasError = false;
    /** Set by the progress dialog's cancel button; the download loop stops on it. */
    volatile boolean cancelRequested;
    int errorResId;
    String errorMessage = null;

    public FragmentExplorerGDrive() {
        httpClient = new OkHttpClient();
    }

    /**
     * The arguments are read back in onActivityCreated; the returned object is a
     * FragmentExplorerDeviceGDrive instance.
     */
    public static FragmentExplorerGDrive newInstance(int type, String accessToken, String refreshToken, boolean isTablet) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("access_token", accessToken);
        args.putString("refresh_token", refreshToken);
        args.putBoolean("is_tablet", isTablet);
        FragmentExplorerGDrive fragment = new FragmentExplorerDeviceGDrive();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the q parameter with its operators already percent-encoded; only the text filter is
     * encoded here, and dirID is inserted as is. With no text, filter 0 with dirID root gives
     * q=('root'+in+parents), while filters 1 and 2 give only the type clause with no parent limit.
     * With text, a full-text clause that excludes folders comes first and the type clause is
     * joined to it by +and+. Any other filter with no text leaves just q=.
     */
    private String buildQuery(String dirID, int filter, String textFilter) throws UnsupportedEncodingException {
        // config selection
        String query = "q=";

        String and = "";
        if (textFilter != null && textFilter.length() > 0) {
            query = "q=(mimeType+!%3D+'application%2Fvnd.google-apps.folder'+and+fullText+contains+'"
                    + URLEncoder.encode(textFilter, "UTF-8") + "')";
            and = "+and+";
        }
        else {
            if (filter == 0) {
                query = "q=('"+ dirID +"'+in+parents)";
            }
        }

        if (filter == 1) {
            query += and + "(mimeType+%3D+'application%2Fvnd.google-apps.drawing'+or" +
                    "+mimeType+%3D+'application%2Fvnd.google-apps.photo'" +
                    "+or+mimeType+contains+'image')";
        }
        else if (filter == 2) {
            query += and + "(mimeType+%3D+'application%2Fpdf'" +
                    "+or+mimeType+%3D+'application%2Fmsword'+or+mimeType+contains+'document'" +
                    "+or+mimeType+%3D+'application%2Fvnd.ms-excel'+and+mimeType+!%3D+'application%2Fvnd" +
                    ".google-apps.form'+or+mimeType+contains+'sheet'" +
                    "+or+mimeType+%3D+'text%2Fplain'+or+mimeType+%3D+'application%2Fvnd.ms-powerpoint'" +
                    "+or+mimeType+contains+'presentation')";
        }

        return query;
    }

    /**
     * Any running download thread has its stopped flag set and is dropped. The new thread starts
     * only after the cancel listener and the progress display are in place, so its first progress
     * post finds the dialog already shown.
     */
    private void startDownload(final FileEntry entry) {

        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.cancel();
            downloadThread = null;
        }

        activity.setCancelListener(new HostActivity.CancelListener() {
            @Override
            public void cancel() {
                cancelRequested = true;
            }
        });
        activity.showProgress(getResources().getString(R.string.loading));

        downloadThread = new DownloadThread(this, entry);
        downloadThread.start();
    }

    /**
     * Hands a refreshed token to the parent details fragment so it can be saved; nothing happens
     * when there is no parent.
     */
    private void notifyDetailsToken(String access_token) {

        FragmentDetailsGDrive details = (FragmentDetailsGDrive) getParentFragment();

        if (details != null) {
            details.saveAccessToken(access_token);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tokens are reread from the arguments on every creation, so a token refreshed by
        // fetchFiles lives only in this field and in whatever notifyDetailsToken passes on.
        accessToken = getArguments().getString("access_token");
        refreshToken = getArguments().getString("refresh_token");
        activity = (HostActivity) getActivity();

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            files = savedInstanceState.getParcelableArrayList("file_list");
            folders = savedInstanceState.getParcelableArrayList("folders_list");
            currentDir = savedInstanceState.getString("current_dir");
            currentDirName = savedInstanceState.getString("current_dir_name");
            filter = savedInstanceState.getInt("m_filter");
            textFilter = savedInstanceState.getString("m_text_filter");
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("file_list", files);
        outState.putParcelableArrayList("folders_list", folders);
        outState.putString("current_dir", currentDir);
        outState.putString("current_dir_name", currentDirName);
        outState.putInt("m_filter", filter);
        outState.putString("m_text_filter", textFilter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position indexes files, so the list on screen must be backed by files in the same order.
        // Type 9 rows go back, type 0 rows are folders whose link is their id, and every other row
        // is downloaded.
        final FileEntry entry = files.get(position);
        if (entry.type == 9) {
            handleBack();

        } else if (entry.type == 0) {
            currentDir = entry.link;
            currentDirName = entry.name + "/";
            reload(true);

        } else {
            startDownload(entry);
        }
    }

    /**
     * Sets the running thread's stopped flag; the download loop itself watches cancelRequested.
     */
    public void cancelDownload() {
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.cancel();
        }
    }

    protected void reload(boolean reset) {
    }

    /**
     * Collects every untrashed entry that matches the query, reading result pages of up to 500
     * entries. The loop repeats while a next page token exists or a token refresh has just been
     * requested. On an error, the error entry is appended after whatever earlier pages produced,
     * and that partial list is returned.
     */
    protected Vector<FileEntry> fetchFiles(String dirID) {

        Vector<FileEntry> result = new Vector<FileEntry>();

        String next = null;
        boolean update_authorization = false;

        do {
            Response response = null;
            try {
                String uri = "https://www.googleapis.com/drive/v2/files?";
                // When there is a page token it comes first, and the query follows after the
                // ampersand.
                if (next != null) uri = "https://www.googleapis.com/drive/v2/files?pageToken=" + next + "&";

                // The fields parameter limits the response to these item fields and nextPageToken,
                // which keeps each page small.
                uri += buildQuery(dirID, filter, textFilter) + "&maxResults=500&fields=items(downloadUrl%2CexportLinks%2Cid%2Clabels%2Ftrashed%2CmimeType%2Cparents(id%2CisRoot)%2Ctitle)%2CnextPageToken";
                Request request = new Request.Builder()
                        .url(uri)
                        .addHeader("Authorization", "Bearer "+ accessToken)
                        .addHeader("Accept-Encoding", "gzip")
                        .get()
                        .build();
                response = httpClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    // A success clears the retry flag so that a later page may refresh the token
                    // again.
                    update_authorization = false;

                    // Because the Accept-Encoding header is set by hand, OkHttp leaves the body
                    // compressed, so it is unzipped here. A body that is not gzip makes
                    // GZIPInputStream throw, and the listing ends with the network error entry.
                    InputStream in = new GZIPInputStream(response.body().byteStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String line;
                    StringBuilder b = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        b.append(line);
                    }

                    JSONArray filesArray;
                    try {

                        JSONObject reader = new JSONObject(b.toString());

                        filesArray = reader.getJSONArray("items");

                        for(int i = 0; i<filesArray.length(); i++){
                            JSONObject entry = filesArray.getJSONObject(i);
                            if("false".equals(entry.getJSONObject("labels").getString("trashed"))) {

                                // filter files by name
                                if (textFilter != null && textFilter.length() > 0) {
                                    // Title and filter are both lowercased before matching.
                                    if (!entry.getString("title").toLowerCase().contains(textFilter.toLowerCase()))
                                        continue;
                                }
                                result.add(new FileEntry(entry));
                            }
                        }
                        // org.json throws when nextPageToken is absent, as on the last page, so
                        // the loop normally ends through the catch below, which logs the exception
                        // and sets next to null.
                        next = reader.getString("nextPageToken"); // will be used in do-while
                        update_authorization = false;

                    } catch (JSONException e) {

                        ErrorLogger.log(e);
                        next = null;
                    }

                } else {

                    // The first authorization failure clears the token, requests a refresh and
                    // sets update_authorization so that the same page is fetched again. A second
                    // failure in a row becomes the error entry.
                    if (response.code() == 401 || "Token expired".equalsIgnoreCase(response.message())) {
                        if (!update_authorization) {
                            update_authorization = true;
                            // The token is refreshed as the built Drive picker does it (GoogleOAuth); a failed
                            // refresh leaves no token, so the retry ends with the error entry.
                            accessToken = null;
                            com.torrofen.printhand.GoogleDrivePickerActivity.GoogleOAuth.INSTANCE.refreshAccessToken(httpClient,
                                    activity.getString(R.string.google_drive_client_id), refreshToken, token -> {
                                        accessToken = token;
                                        return kotlin.Unit.INSTANCE;
                                    });
                            notifyDetailsToken(accessToken);
                        } else {
                            result.add(new FileEntry("", activity.getResources().getString(R.string.error)+" "+response.code()+": "+response.message(), ""));
                            return result;
                        }
                    } else {
                        // A non-auth HTTP error ends the listing with the error entry.
                        result.add(new FileEntry("", activity.getResources().getString(R.string.error)+" "+response.code()+": "+response.message(), ""));
                        return result;
                    }

                }

            } catch (IOException e) {
                ErrorLogger.log(e);
                // An I/O error ends the listing with the network error entry.
                result.add(new FileEntry("", activity.getResources().getString(R.string.network_error), ""));
                return result;

            } finally {

                if (response != null) {
                    response.close();
                }
            }
        }
        while (next != null || update_authorization);

        return result;
    }

    /*
    * if fragment handles back - return true
    * else return false
    */
    public boolean handleBack() {
        return false;
    }

    /**
     * Shows or hides the scanning indicator, and does nothing once the activity is gone or
     * finishing or when the view is absent.
     */
    protected void setScanning(boolean b) {

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            View view = activity.findViewById(R.id.scanning);
            if (view != null) {
                view.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Renders FileEntry rows, reusing a recycled FileItemView by updating its name, description
     * and type.
     */
    protected static class FileListAdapter extends BaseAdapter {

        private List<FileEntry> items;
        private Context context;

        public FileListAdapter(Context context, List<FileEntry> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FileEntry entry = items.get(position);
            FileItemView fileItemView;
            if (convertView == null) {
                fileItemView = new FileItemView(context, entry.name, entry.type, entry.description);
            } else {
                fileItemView = (FileItemView) convertView;
                fileItemView.setName(entry.name);
                fileItemView.setDescription(entry.description);
                fileItemView.setType(entry.type);
            }

            return fileItemView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows of type 1 are disabled and cannot be clicked.
            return items.get(position).type != 1;
        }
    }

    /**
     * Inner thread type whose cancel only raises stopped; because it is non-static, each subclass
     * instance is bound to a fragment instance.
     */
    protected class CancellableThread extends Thread {
        protected boolean stopped;
        public void cancel() {
            stopped = true;
        }
    }
}
