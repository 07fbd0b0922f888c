/*
 * Lists the device's image folders from MediaStore as checkable FilterItemViews, one per folder,
 * and fetches one thumbnail per folder on a background thread. Each thumbnail is handed to a
 * main-thread Handler, which finds its view by the folder-id tag. The folder list is queried once
 * in onActivityCreated; views are rebuilt from it on configuration changes. Choosing a folder
 * either swaps a FragmentDetailsGalleryDetails into the gallery_details2 container (two-pane
 * layout) or starts ActivityGalleryDetails. onCreateView must supply rootView before
 * onActivityCreated can build views or select a folder.
 */
package com.torrofen.printhand.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;
import imaging.ImageManager;
import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FragmentDetailsGalleryDashboard extends Fragment {

	View rootView;

    /**
     * Filled once in onActivityCreated and kept while this instance lives; buildBucketViews only rebuilds the
     * views from it.
     */
    ArrayList<Bucket> buckets;
    ArrayList<FilterItemView> bucketViews;
    
    /**
     * Zero means no folder chosen yet; in two-pane mode onActivityCreated replaces it with the first folder's id.
     */
    int currentBucket = 0;
    boolean twoPane;
    
    /**
     * One image folder: its MediaStore bucket id, its display name, and the id of one image in it
     * that serves as the folder's thumbnail source.
     */
    public class Bucket {
        public int bucketId;
        public String displayName;
        public int imageId;
        
        public Bucket(int bucketId, String displayName, int imageId) {
            this.bucketId = bucketId;
            this.displayName = displayName;
            this.imageId = imageId;
        }
    }
    
	/**
	 * The tag set in buildBucketViews holds the folder id, so any item click selects its own
	 * folder.
	 */
	private View.OnClickListener bucketClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Integer bucketId = (Integer)view.getTag();
			selectBucket(bucketId);
		}
	};
    
	/**
	 * A Handler built with no Looper runs handleMessage on the looper of the thread that
	 * constructed the fragment, so thumbnail bitmaps are applied on that thread rather than the
	 * loader thread.
	 */
	private Handler thumbnailHandler = new Handler() {
				
		@Override
		public void handleMessage(Message msg) {
			try {
				// findViewWithTag compares with equals, so the int from the bundle, boxed, matches
				// the Integer tag. If the view is gone, the resulting exception is caught and
				// logged.
				FilterItemView iconText = (FilterItemView)rootView.findViewWithTag(msg.getData().getInt("bucket_id"));
				iconText.setBitmapIcon((Bitmap)msg.obj);	
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	};
	
    /**
     * Clears the holder, adds one item per folder in list order, then starts thumbnail loading for
     * the same list.
     */
    private void buildBucketViews() {
        LinearLayout bucketsView = (LinearLayout)rootView.findViewById(R.id.buckets_holder);
        bucketsView.removeAllViews();

        for (Bucket bucket : buckets) {
            try {
                FilterItemView iconText = new FilterItemView(getActivity(),
                        0, bucket.displayName,
                        "printer_dashboard");
                // Only the item whose id equals currentBucket is checked; while currentBucket is
                // still 0, no item is checked.
                iconText.setChecked(currentBucket == bucket.bucketId);
                // The tag is the single link between a view and its folder, used by the click
                // listener, the thumbnail handler and selectBucket.
                iconText.setTag(bucket.bucketId);
                bucketsView.addView(iconText);
                bucketViews.add(iconText);
                iconText.setOnClickListener(bucketClickListener);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        
        // Loads thumbnails off the main thread, one folder at a time. Each finished load reaches
        // the UI only through postThumbnail.
        new Thread() {
            public void run() {
                for (final Bucket bucket : buckets) {
                    try {
                        // The activity is read again for each folder because the fragment may
                        // detach while the loop runs; a null activity skips that folder.
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            ImageManager.get(activity)
                                    .loadImage(bucket.imageId, activity, new ImageManager.LoadCallback() {
                                        @Override
                                        public void onLoaded(ImageManager.ImageEntry imageGalleryRequestResult) {
                                            // Scaled to the size of the gallery's own thumbnails (MediaStore's MINI_KIND, 512 px).
                                            Bitmap bitmap = ImageManager.scaleBitmap(imageGalleryRequestResult.bitmap, 512, true);
                                            if (bitmap != null) {
                                                postThumbnail(bitmap, bucket.bucketId);
                                            }
                                        }
                                    });
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }.start();
    }
    
	/**
	 * The bitmap goes in obj and the folder id in the data bundle, which is all handleMessage
	 * needs to locate the target view.
	 */
	private void postThumbnail(Bitmap thumbnail, int bucketId) {
		Message message = thumbnailHandler.obtainMessage();
		Bundle args = new Bundle();
		message.obj = thumbnail;
		args.putInt("bucket_id", bucketId);
		message.setData(args);
		thumbnailHandler.sendMessage(message);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container no view is made; rootView stays null, and the null checks in
        // onActivityCreated and onConfigurationChanged then skip view building.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
        return rootView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated so the same folder stays selected after recreation.
        outState.putInt("curBucket", currentBucket);
    }
    
    /**
     * Records the choice first, so it survives into onSaveInstanceState. In two-pane mode it
     * updates the checks and the details pane; otherwise it opens a separate details activity with
     * the folder name and id.
     */
    void selectBucket(int bucketId) {
		currentBucket = bucketId;
    	if (twoPane) {
    	    // Id 0 means no folder, so the check marks are left unchanged.
    	    if (bucketId != 0) {
                FilterItemView selectedView = (FilterItemView)rootView.findViewWithTag(bucketId);
                for (FilterItemView ftv : bucketViews) {
                    // Compares references, so exactly the one view carrying this tag ends up
                    // checked.
                    ftv.setChecked(selectedView == ftv);
                }
            }
    		FragmentDetailsGalleryDetails details = (FragmentDetailsGalleryDetails)getParentFragmentManager().findFragmentById(R.id.gallery_details2);
    		// Replaces the pane only when it is empty or shows another folder, so reselecting the
    		// shown folder does not recreate it and restart its query.
    		if (details == null || details.getBucketId() != bucketId) {
    			details = FragmentDetailsGalleryDetails.newInstance("gallery", bucketId, twoPane);
    			FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
    			transaction.replace(R.id.gallery_details2, details);
    			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    			transaction.commit();
    		}
    	} else {
    		Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityGalleryDetails.class);
            intent.putExtra("type", "gallery");
            
            FilterItemView iconText = (FilterItemView)rootView.findViewWithTag(bucketId);
            // If the view cannot be found, the "bucket" name extra is left out and only the id is
            // sent.
            if (iconText != null) {
                intent.putExtra("bucket", iconText.getText());
            }
            
            intent.putExtra("bucket_id", bucketId);
            startActivity(intent);    		
    	}
    }
    
    /**
     * Rebuilds the folder views from the kept list; MediaStore is not queried again.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rootView != null)
            buildBucketViews();
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each row gives an image id, its folder id and the folder's display name.
        String[] projection = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        };
        
        // The query runs only on the first call for this instance; later calls reuse the list.
        if (buckets == null) {
            buckets = new ArrayList<Bucket>();
            bucketViews = new ArrayList<FilterItemView>();

            ContentResolver cr = getActivity().getContentResolver();
            // Sorting by folder name keeps rows of the same folder together, which the duplicate
            // check below relies on for speed.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            if (cursor != null) {
                Set<Integer> checkedBuckets = new HashSet<>();
                if (cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int bucketId;
                    int bucketId_ = 0;
                    do {
                        bucketId = cursor.getInt(bucketIdColumn);
                        // Adds a folder only on its first row. bucketId_ cheaply skips consecutive
                        // rows of the last folder, and the set catches a folder whose rows
                        // reappear later. Example: rows (A,1,img10),(A,1,img11),(B,2,img12) yield
                        // folders 1 with image 10 and 2 with image 12.
                        if (bucketId_ != bucketId && !checkedBuckets.contains(bucketId)) {
                            checkedBuckets.add(bucketId);
                            buckets.add(new Bucket(bucketId, cursor.getString(bucketNameColumn),
                                    cursor.getInt(idColumn)));
                            bucketId_ = bucketId;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        
        if (rootView != null) {
            buildBucketViews();
        }

        // Check if this is in the two pane layout
        View detailsFrame = getActivity().findViewById(R.id.details);
        // Two-pane only when the activity has a details frame and it is visible.
        twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        // A saved folder id overrides the default of 0.
        if (savedInstanceState != null) {
            currentBucket = savedInstanceState.getInt("curBucket");
        }

        if (twoPane) {
            if (bucketViews != null && bucketViews.size() > 0) {
                // With nothing chosen yet, the first folder in name order is taken from its view's
                // tag.
                if (currentBucket == 0) {
                    currentBucket = (Integer)bucketViews.get(0).getTag();
                }
                // selectBucket looks views up through rootView, so it is only called when a view
                // exists.
                if (rootView != null) {
                    selectBucket(currentBucket);
                }
            }
        }
    }

}
