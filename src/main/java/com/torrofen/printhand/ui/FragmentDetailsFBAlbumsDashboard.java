/*
 * Shows the signed-in user's Graph API photo albums as a list of selectable rows and opens the
 * chosen album's photos. On activity creation a worker task pages through "me/albums", fills the
 * shared albums list and posts message 101 to the handler, which hides progress and draws one row
 * per album on the UI thread. Clicking a row calls selectAlbum, which either swaps the details
 * pane in a two-pane layout or starts a separate details activity. The selected album survives
 * recreation through three saved keys, and an expired or missing access token closes the host on
 * resume.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetailsFBAlbumsDashboard extends Fragment {

    /**
     * Assigned in onCreateView; null until then, which onConfigurationChanged checks before
     * redrawing.
     */
    private View rootView;
    private boolean twoPane;
    private HostActivity host;
    /**
     * May be an album rebuilt from saved state with id 0 and null name when nothing was selected.
     */
    private Album selectedAlbum;
    /**
     * Written by the worker thread in AlbumsLoadTask and read on the UI thread once message 101
     * arrives.
     */
    private ArrayList<Album> albums;
    /**
     * Filled in showBuckets and walked in selectAlbum to set exactly one row checked.
     */
    private ArrayList<FilterItemView> bucketViews;
    private ExecutorService executor;
    /**
     * Set on the worker thread together with hasError and read later in the runnable posted to the
     * UI thread.
     */
    String errorMessage;
    String errorRecoveryMessage;

    /**
     * Each row's tag is the boxed Long album id set in showBuckets; the first album with a
     * matching id is selected and the search stops.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            for (int i = 0; i < albums.size(); i++) {
                if (((Long)view.getTag()).longValue() == albums.get(i).albumId) {
                    selectAlbum(albums.get(i));
                    break;
                }
            }
        }
    };

    /**
     * Receives the worker's results on the UI thread: 101 after loading finishes, 102 with the
     * thrown exception in obj when the load task fails.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 101:
                    host.hideProgress();
                    showBuckets(selectedAlbum);
                    break;
                case 102:
                    host.hideProgress();
                    // The error is shown only while a session is still valid. With no session the
                    // fragment finishes through onResume instead of reporting.
                    if (message.obj != null) {
                        AccessToken session = AccessToken.getCurrentAccessToken();
                        if (session != null && !session.isExpired()) {
                            try {
                                host.showError(((Exception) message.obj).getMessage());
                            } catch (Exception e) {
                                logging.ErrorLogger.log(e);
                            }
                        }
                    }
                    break;
            }
        }
    };
    boolean hasError = false;

    /**
     * Creates a pool of five threads on first use and again if the previous pool was shut down.
     */
    private ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(5);
        }
        return executor;
    }

    /**
     * Draws the rows from the current albums list after removing old child views; the parameter
     * shadows the field, so callers choose which album is shown checked.
     */
    private void showBuckets(Album selectedAlbum) {
        LinearLayout bucketList = (LinearLayout) rootView.findViewById(R.id.buckets_holder);
        // bucketViews is not cleared here, so each redraw appends the new rows to it.
        bucketList.removeAllViews();

        for (Album album : albums) {
            // Each album has its own try, so a failure on one row is logged and the remaining rows
            // are still added.
            try {
                String text = album.name;
                FilterItemView bucketView = new FilterItemView(getActivity(), R.drawable.thumbnail, text, "printer_dashboard");
                bucketView.setTag(album.albumId);
                bucketList.addView(bucketView);
                bucketViews.add(bucketView);
                bucketView.setOnClickListener(itemClickListener);
                if (album.imageUrl != null) {
                    try {
                        // Queues an asynchronous cover load into the row's image view; rows
                        // without a cover URL keep the placeholder drawable.
                        coil3.SingletonImageLoader.get(requireContext()).enqueue(coil3.request.ImageRequests_androidKt.target(
                                new coil3.request.ImageRequest.Builder(requireContext()).data(album.imageUrl), bucketView.getImageView()).build());
                    } catch (Exception e) {
                        logging.ErrorLogger.log(e);
                    }
                }

                // Comparison is by id, so a selection rebuilt from saved state still checks the
                // matching row after reload.
                if (selectedAlbum != null && selectedAlbum.albumId == album.albumId) {
                    bucketView.setChecked(true);
                }
            } catch (Exception e) {
                logging.ErrorLogger.log(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Without a container the view would never be shown.
            return null;
        }

        // Inflated without attaching, because the framework adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
        TextView filtersTextView = (TextView) rootView.findViewById(R.id.buckets_text_view);
        filtersTextView.setText(R.string.albums);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessToken session = AccessToken.getCurrentAccessToken();
        // Also runs on return from the details screen, so a token that expired meanwhile closes
        // the host.
        if (session == null || session.isExpired()) {
            host.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys "id", "name" and "image_url" must match the ones read back in onActivityCreated.
        if (selectedAlbum != null) {
            outState.putLong("id", selectedAlbum.albumId);
            outState.putString("name", selectedAlbum.name);
            outState.putString("image_url", selectedAlbum.imageUrl);
        }
    }

    /**
     * Stores the selection before the session check, so it is saved even when the session has
     * ended.
     */
    void selectAlbum(Album id) {
        selectedAlbum = id;
        AccessToken session = AccessToken.getCurrentAccessToken();
        if (session != null && !session.isExpired()) {
            if (twoPane) {
                if (selectedAlbum != null) {
                    // findViewWithTag compares with equals, so the autoboxed Long id matches the
                    // Long tag set in showBuckets.
                    FilterItemView targetBucket = (FilterItemView) rootView
                            .findViewWithTag(selectedAlbum.albumId);
                    for (FilterItemView filterItemView : bucketViews) {
                        filterItemView.setChecked(targetBucket == filterItemView ? true : false);
                    }
                    FragmentDetailsFBAlbumDetails dashboardFragment = (FragmentDetailsFBAlbumDetails) getParentFragmentManager().findFragmentById(
                            R.id.gallery_details2);
                    // The transaction is skipped when the pane already shows this album, so
                    // clicking the checked row again does nothing.
                    if (dashboardFragment == null || dashboardFragment.getAlbumId() != selectedAlbum.albumId) {

                        FragmentDetailsFBAlbumDetails fragment = FragmentDetailsFBAlbumDetails
                                .newInstance("gallery", selectedAlbum.albumId, twoPane);
                        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                        transaction.replace(R.id.gallery_details2, fragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.commit();
                    }
                }
            } else {
                if (selectedAlbum != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ActivityGalleryDetails.class);
                    // The details activity receives the list type, the row's label when the row is
                    // found, and the album id.
                    intent.putExtra("type", "fb_albums");
                    FilterItemView foundBucket = (FilterItemView) rootView
                            .findViewWithTag(selectedAlbum.albumId);
                    if (foundBucket != null) {
                        intent.putExtra("bucket", foundBucket.getText());
                    }
                    intent.putExtra("albumId", selectedAlbum.albumId);
                    startActivity(intent);
                }
            }
        } else {
            // With no valid session, this fragment and any details fragment showing a different
            // album are removed.
            FragmentDetailsFBAlbumDetails dashboardFragment = (FragmentDetailsFBAlbumDetails) getParentFragmentManager().findFragmentById(
                    R.id.gallery_details2);
            if (dashboardFragment == null || dashboardFragment.getAlbumId() != selectedAlbum.albumId) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                if (dashboardFragment != null) {
                    transaction.remove(dashboardFragment);
                }
                transaction.remove(this);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the rows for the new configuration, keeping the current selection checked.
        if (rootView != null) {
            showBuckets(selectedAlbum);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement HostActivity, or this cast throws.
        host = (HostActivity) getActivity();
        // The lists and progress indicator are set up only on the first call; progress is hidden
        // again by handler message 101 or 102.
        if (albums == null) {
            albums = new ArrayList<>();
            bucketViews = new ArrayList<>();
            host.showProgress(getResources().getString(R.string.processing));
        }
        // Rebuilds the selection from the three values onSaveInstanceState saved. When nothing was selected,
        // getLong returns 0 and the name and URL are null.
        if (savedInstanceState != null) {
            this.selectedAlbum = new Album(savedInstanceState.getLong("id"), savedInstanceState.getString("name"), savedInstanceState.getString("image_url"));
        }

        // A load is submitted on every onActivityCreated call. The albums list is not cleared, so a repeat call
        // appends the results again.
        getExecutor().submit(new AlbumsLoadTask());

        View detailsFrame = getActivity().findViewById(R.id.details);
        // Read by selectAlbum at click time to choose between replacing the side pane and starting
        // an activity.
        twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Holds one album's id, display name and the cover URL chosen by AlbumsLoadTask, which may be
     * null.
     */
    public class Album {
        public long albumId;
        public String name;
        public String imageUrl;

        public Album(long id, String name, String url) {
            this.albumId = id;
            this.name = name;
            this.imageUrl = url;
        }
    }

    /**
     * Runs on a pool thread and blocks on each Graph request in turn; all UI work is handed to the
     * handler or host.runOnUiThread.
     */
    private class AlbumsLoadTask implements Runnable {

        @Override
        public void run() {
            try {
                int pageSize = 5;
                // index runs one page ahead of the requested offset
                int index = pageSize;
                boolean more = true;
                while (more) {
                    Bundle params = new Bundle();
                    params.putString("limit", Integer.toString(pageSize));
                    params.putString("fields", "id,name,cover_photo{images}");
                    // Trace with pageSize 5: first pass index is 5, so no offset is sent; next
                    // pass index is 10, offset 5; then offset 10, and so on.
                    if (index != pageSize) {
                        params.putString("offset", Integer.toString(index - pageSize));
                    }

                    AccessToken session = AccessToken.getCurrentAccessToken();
                    GraphRequest request = new GraphRequest(session, "me/albums", params, HttpMethod.GET);
                    GraphResponse response = request.executeAndWait();

                    FacebookRequestError error = response.getError();
                    // An error ends paging; any albums already added remain in the list and are
                    // still drawn.
                    if (error != null) {
                        hasError = true;
                        errorMessage = error.getErrorMessage();
                        errorRecoveryMessage = error.getErrorRecoveryMessage();
                        more = false;
                    } else {
                        JSONObject graphObject = response.getJSONObject();
                        if (graphObject != null) {
                            try {
                                JSONArray albumJSONArray = graphObject.getJSONArray("data");
                                // A page shorter than pageSize is taken as the last one; for
                                // example, 12 albums arrive as pages of 5, 5 and 2.
                                if (albumJSONArray.length() < pageSize) {
                                    more = false;
                                }
                                for (int i = 0; i < albumJSONArray.length(); i++) {
                                    JSONObject albumJSON = albumJSONArray.getJSONObject(i);
                                    String url = null;
                                    JSONObject coverImgObj = albumJSON.optJSONObject("cover_photo");
                                    if (coverImgObj != null) {
                                        JSONArray imagesArray = coverImgObj.getJSONArray("images");
                                        int minHeight = Integer.MAX_VALUE;
                                        int minWidth = Integer.MAX_VALUE;
                                        for (int j = 0; j < imagesArray.length(); j++) {
                                            JSONObject imageObj = imagesArray.getJSONObject(j);
                                            int height = imageObj.getInt("height");
                                            int width = imageObj.getInt("width");

                                            // Keeps the source of the smallest listed image; with
                                            // sizes 720x960, 320x426 and 130x173 each later entry
                                            // is smaller, so the 130x173 source is kept.
                                            if (height < minHeight || width < minWidth) {
                                                minHeight = height;
                                                minWidth = width;
                                                url = imageObj.getString("source");
                                            }
                                        }
                                    }
                                    long albumId = albumJSON.getLong("id");
                                    String name = albumJSON.getString("name");
                                    albums.add(new Album(albumId, name, url));
                                }
                            } catch (JSONException e) {
                                logging.ErrorLogger.log(e);
                            }
                        }
                    }
                    index += pageSize;
                }

                // Sent even after an error, so progress is hidden and any partial list is drawn
                // before the error dialog appears.
                handler.sendEmptyMessage(101);

                if (hasError) {
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the Graph error and its recovery text in one dialog, then
                            // clears the flag so a later load starts clean.
                            host.showError(errorMessage + "\n\n" + errorRecoveryMessage);
                            hasError = false;
                        }
                    });
                }
            } catch (Exception e) {
                logging.ErrorLogger.log(e);
                // Any other failure, including one while creating the request, is passed to the
                // handler as case 102 with the exception attached.
                Message startError = new Message();
                startError.what = 102;
                startError.obj = e;

                handler.sendMessage(startError);
            }
        }
    }
}
