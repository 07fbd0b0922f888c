/*
 * Shows the images of one MediaStore folder, whose bucket id comes from the fragment arguments, in
 * a GridView. Images are queried asynchronously and sorted by date taken, in the direction stored
 * in activity preferences. The adapter owns the cursor and the image marks; checkedIds carries the
 * marks across pause, sort reloads and saved instance state, and the query callback reapplies them
 * together with the saved scroll position. A toolbar, vertical on phones in landscape and
 * horizontal otherwise, shows the marked count and toggles mark-all and unmark-all; the print
 * buttons go to PrintClickListener. onCreateView builds the grid and handler, onResume starts each
 * reload, and onDestroyView cancels the query and releases the cursor.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.widget.ImageGridAdapter;
import com.hammermill.premium.R;
import logging.ErrorLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class FragmentDetailsGalleryDetails extends Fragment {
	public static ExecutorService executor;
	View rootView;
	GridView gridView;
	String type;
	/**
	 * True only on non-tablets in landscape, where the vertical toolbar is used.
	 */
	boolean landscape;
	boolean isTablet;
	/**
	 * Restored focus flag; it is applied once, after the first query result arrives, and then
	 * cleared.
	 */
	private boolean wasFocused;

	TextView markedText;
	ImageButton markAllButton;
	ImageButton sortButton;
	/**
	 * Loaded in onCreateView from the activity preference key, defaulting to descending (newest
	 * first).
	 */
	boolean sortDescending;
	
	private ImageQueryHandler queryHandler;
	
	/**
	 * Read by PrintThread off the main thread; volatile makes the latest assignment visible there.
	 */
	volatile ImageGridAdapter adapter;
	/**
	 * Marked image ids kept outside the adapter so they can be reapplied after a new cursor
	 * arrives.
	 */
	private ArrayList<Long> checkedIds;

	private View.OnClickListener printClickListener = new PrintClickListener(this);
	/**
	 * After selecting all, updateMarkedCount swaps this listener for the unmark one, so the button
	 * toggles.
	 */
	private View.OnClickListener markAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			adapter.selectAll(true);
			gridView.invalidateViews();
			updateMarkedCount();
		}
	};
	private View.OnClickListener unmarkAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			adapter.selectAll(false);
			gridView.invalidateViews();
			updateMarkedCount();
		}
	};

	/**
	 * Grid scroll state from saved instance state; it is applied and cleared when the query
	 * completes.
	 */
	private Parcelable listState;

    /**
     * A null array gives an empty list; for example, [3, 7] becomes the list 3, 7.
     */
    public static ArrayList<Long> toLongList(long[] array) {
        ArrayList<Long> result = new ArrayList<>(0);
        if (array != null) {
            for (long element : array) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * A null list gives a zero-length array.
     */
    public static long[] toLongArray(ArrayList<Long> list) {
        int size = list != null ? list.size() : 0;
        long[] result = new long[size];
        for (int i = 0; i < size; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Shows one toolbar and hides the other, then repoints markedText, markAllButton and
     * sortButton at the visible set. This keeps later count updates on screen. Tablets always get
     * the horizontal set.
     */
    private void updateToolbar(int orientation) {
		landscape = !isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;
		View toolbarV = rootView.findViewById(R.id.image_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.image_toolbar_h);
		if (landscape) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
			markedText = (TextView)rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton)rootView.findViewById(R.id.button_mark_all_v);
			sortButton = (ImageButton)rootView.findViewById(R.id.button_sort_v);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
			markedText = (TextView)rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton)rootView.findViewById(R.id.button_mark_all_h);
			sortButton = (ImageButton)rootView.findViewById(R.id.button_sort_h);
		}
		sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sortDescending = !sortDescending;
				sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
				// commit writes the preference at once, so the next onCreateView starts with this
				// direction.
				getActivity().getPreferences(0).edit().putBoolean("sort_direction_desc", sortDescending).commit();
				// Marks are taken from the adapter before the reload replaces its cursor, so
				// onQueryComplete can reapply them.
				checkedIds = adapter.getCheckedIds();
				reloadImages();
			}
		});
		updateMarkedCount();
	}

	/**
	 * Writes "marked x of y", with y taken from the grid's item count. When every item is marked
	 * the button's next tap unmarks all. The ok icon needs a non-empty grid, so 0 of 0 shows
	 * not-ok even though its tap unmarks.
	 */
	private void updateMarkedCount() {
		try {
			if (markedText != null) {
				int markedCount = adapter.getMarkedCount();
				int totalCount = gridView.getCount();
				markedText.setText(String.format(getResources().getString(R.string.marked__of_), markedCount, totalCount));
				markAllButton.setOnClickListener(markedCount == totalCount ? unmarkAllClickListener : markAllClickListener);
				markAllButton.setImageResource(totalCount != 0 && markedCount == totalCount ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

    /**
     * Values go in the arguments so they survive recreation; getBucketId and isTablet read them
     * back.
     */
    public static FragmentDetailsGalleryDetails newInstance(String i_type, int bucketId, boolean i_isTablet) {
        FragmentDetailsGalleryDetails f = new FragmentDetailsGalleryDetails();
    
        // Supply bucketId ID as an argument.
        Bundle args = new Bundle();
        args.putInt("bucket_id", bucketId);
        args.putString("type", i_type);
        args.putBoolean("is_tablet", i_isTablet);
        f.setArguments(args);
        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    if (container == null) {
	        return null;
	    }
		// On recreation, the scroll state, focus flag and marks come from the saved state;
		// otherwise marking starts empty.
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("liststate");
			wasFocused = savedInstanceState.getBoolean("focused");
			checkedIds = toLongList(savedInstanceState.getLongArray("checked"));
		} else {
			checkedIds = new ArrayList<Long>();
		}
		type = getArguments().getString("type");
		rootView = inflater.inflate(R.layout.fragment_details_gallery_details, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gridView = (GridView)rootView.findViewById(R.id.images);
        // 95 dp converted to pixels, for example 190 px at density 2. AUTO_FIT then fits as many
        // columns as the width allows.
        int gridViewWidth = (int)(95 * getResources().getDisplayMetrics().density);
		gridView.setColumnWidth(gridViewWidth);
		gridView.setNumColumns(GridView.AUTO_FIT);

		gridView.setClipToPadding(false);
		adapter = new ImageGridAdapter(this, gridView);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(adapter);
		
		gridView.setOnItemClickListener(new GridItemClickListener());
		
        // Avoid picking up the item id as state.
		gridView.setSaveEnabled(false);
        
		queryHandler = new ImageQueryHandler(this);
		
		rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
		// These are initial listeners only; updateMarkedCount rebinds the visible mark button to
		// match the current count.
		rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllClickListener);
		rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllClickListener);

		// Must be set before updateToolbar, which uses it to decide landscape.
		isTablet = isTablet();
		
		// Read before updateToolbar, which draws the sort icon from it.
		sortDescending = getActivity().getPreferences(0).getBoolean("sort_direction_desc", true);
		updateToolbar(getResources().getConfiguration().orientation);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.pendingPosition = 0;
		}
		// Every resume queries again, so the grid reflects the current MediaStore content.
		reloadImages();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			// Keeps the current marks, so the reload in onResume applies them.
			checkedIds = adapter.getCheckedIds();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gridView != null) {
			outState.putParcelable("liststate", gridView.onSaveInstanceState());
			outState.putBoolean("focused", gridView.hasFocus());
		}
		if (checkedIds != null && adapter != null) {
			// The latest marks are taken from the adapter before they are written to the bundle.
			checkedIds = adapter.getCheckedIds();
			outState.putLongArray("checked", toLongArray(checkedIds));
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
		if (queryHandler != null) {
			// Cancels a pending query so its result is not delivered for this view;
			// onQueryComplete also closes cursors for detached or viewless owners.
			queryHandler.cancelOperation(41);
		}
		adapter.setLoading(true);
        adapter.changeCursor(null);
        adapter.close();
    }

    /**
     * Bundle.getInt returns 0 when the key is missing.
     */
    public int getBucketId() {
        return getArguments().getInt("bucket_id");
    }

    public boolean isTablet() {
        return getArguments().getBoolean("is_tablet");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets the toolbar does not depend on orientation, so only phones rebuild it.
        if (!isTablet) {
            updateToolbar(newConfig.orientation);
        }
    }

    // ===========================================================
	// Methods
	// ===========================================================

	public void reloadImages() {
		// Marks the adapter as loading and cancels any query still running under token 41, so only
		// the newest result for this fragment is applied.
		if (adapter != null) {
			adapter.setLoading(true);
		}
		// The handler takes the activity's ContentResolver, so creating it here needs an attached
		// activity.
		if (queryHandler == null) {
			queryHandler = new ImageQueryHandler(this);
		}
		queryHandler.cancelOperation(41);
		
		String[] projection = new String[] {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.BUCKET_ID,
			MediaStore.Images.Media.DATE_TAKEN,
		};
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // For example, descending gives "datetaken DESC", newest image first.
        String sortBy = MediaStore.Images.Media.DATE_TAKEN + (sortDescending ? " DESC" : " ASC");
        queryHandler.startQuery(
                41, null, queryUri, projection, "bucket_id=?", 
                new String[] { String.valueOf(getBucketId()) }, sortBy); 
	}

	// ===========================================================
	// Inner classes
	// ===========================================================

	/**
	 * Handler for asynchronous MediaStore images query.
	 */
	private static class ImageQueryHandler extends AsyncQueryHandler {
		/**
		 * Held weakly so a pending query does not keep a destroyed fragment in memory.
		 */
		protected final WeakReference<FragmentDetailsGalleryDetails> ownerRef;

        public ImageQueryHandler(FragmentDetailsGalleryDetails owner) {
        	super(owner.getActivity().getContentResolver());
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * Hands the cursor to the adapter and restores the saved grid state.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final FragmentDetailsGalleryDetails owner = ownerRef.get();
            // When the fragment is gone or in the isDetached() state, the cursor is closed here because no
            // adapter takes ownership.
            if (owner == null || owner.isDetached() || owner.getView() == null) {
                cursor.close();
            } else {
                // The cursor is set before the marks are reapplied and the scroll state restored,
                // so both act on the new rows.
                owner.adapter.setLoading(false);
                owner.adapter.changeCursor(cursor);
                owner.adapter.setCheckedIds(owner.checkedIds);
				if (owner.listState != null) {
					owner.gridView.onRestoreInstanceState(owner.listState);
					if (owner.wasFocused) {
						owner.gridView.requestFocus();
					}
					// Scroll and focus are restored only once; later reloads keep the user's
					// current position.
					owner.wasFocused = false;
					owner.listState = null;
				}
                owner.updateMarkedCount();
            }
            // Also runs after the close branch when the owner still exists; an empty result hides
            // the grid.
            if ((owner != null) && (owner.gridView != null) && (owner.adapter != null)) {
                owner.gridView.setVisibility(owner.adapter.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }        
    }
    
	/**
	 * A tap toggles the mark on that position and refreshes both the grid and the count.
	 */
	private class GridItemClickListener implements AdapterView.OnItemClickListener {
		@Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
			adapter.toggleSelection(position);
			adapter.notifyDataSetChanged();
			updateMarkedCount();
        }
    }
}
