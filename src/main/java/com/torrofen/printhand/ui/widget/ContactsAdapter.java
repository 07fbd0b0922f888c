/*
 * Backs a multiple-choice ListView and also acts as its scroll listener; fling skipping works only
 * once the adapter is set as that listener. bindView takes a photo from the cache or starts a
 * background read of the thumbnail Uri. The result comes back on the main thread, enters the
 * cache, and goes into whichever photo view still carries the contact's id as its tag. After
 * release, no results are applied.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrofen.printhand.ui.FragmentDetailsContacts;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.ErrorLogger;

/**
 * The rows of the older contacts screen, over the contacts cursor of util.ContactsSettings
 * (column 0 the id, 1 the display name, 2 the photo thumbnail's Uri, 3 when present the name in
 * the alternative order): each row shows the contact's photo and name, in the display order the
 * screen has chosen, with a check mark telling whether the list has the row marked. Photos are read
 * on FragmentDetailsContacts.executor and kept in {@link #photoCache}; none are read while the list
 * flings or a new query loads.
 */
public class ContactsAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

	/** At most this many photos are kept; the cache starts over beyond that. */
	private static final int MAX_CACHED_PHOTOS = 200;

	private final FragmentDetailsContacts owner;
	private final ListView listView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Checked only in bindView; while it is true, missing photos are not requested and rows keep
	 * the placeholder.
	 */
	private volatile boolean loading;
	private boolean flinging;
	private boolean released;

	/** Contact id to its photo (null: the contact has none). */
	public Map<Long, Bitmap> photoCache = new HashMap<>();
	/** How many photos {@link #photoCache} holds. */
	public int cachedCount;

	public ContactsAdapter(FragmentDetailsContacts owner, ListView listView) {
		super(owner.requireContext(), null, 0);
		this.owner = owner;
		this.listView = listView;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/** Forgets the photos; no more are read afterwards. */
	public void release() {
		released = true;
		photoCache.clear();
		cachedCount = 0;
	}

	private static ExecutorService executor() {
		// Recreates the shared two-thread pool in FragmentDetailsContacts when it is absent or
		// shut down, so a bind never submits to a dead executor.
		if (FragmentDetailsContacts.executor == null || FragmentDetailsContacts.executor.isShutdown()) {
			FragmentDetailsContacts.executor = Executors.newFixedThreadPool(2);
		}
		return FragmentDetailsContacts.executor;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		int padding = Math.round(8 * density);
		row.setPadding(padding, padding / 2, padding, padding / 2);
		row.setMinimumHeight(Math.round(56 * density));
		ImageView photo = new ImageView(context);
		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		int photoSize = Math.round(40 * density);
		LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(photoSize, photoSize);
		photoParams.rightMargin = padding;
		row.addView(photo, photoParams);
		CheckedTextView name = new CheckedTextView(context);
		// The theme's multiple-choice check box, as list rows in CHOICE_MODE_MULTIPLE have it.
		android.content.res.TypedArray indicator = context.obtainStyledAttributes(new int[] {android.R.attr.listChoiceIndicatorMultiple});
		name.setCheckMarkDrawable(indicator.getDrawable(0));
		indicator.recycle();
		name.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// The tag holds the photo and name views so that bindView skips lookups; the photo view
		// gets its own tag, the contact id, in bindView.
		row.setTag(new Object[] {photo, name});
		return row;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Object[] holder = (Object[]) view.getTag();
		ImageView photo = (ImageView) holder[0];
		CheckedTextView name = (CheckedTextView) holder[1];
		final long id = cursor.getLong(0);
		String text = cursor.getString(1);
		// Display order 1 is the alternative order ("family name, given name").
		if (owner.getDisplayOrder() == 1 && cursor.getColumnCount() > 3 && cursor.getString(3) != null) {
			text = cursor.getString(3);
		}
		name.setText(text);
		// The check mark comes from the list's checked state at this cursor position, so it
		// follows the list rather than any field.
		name.setChecked(listView.isItemChecked(cursor.getPosition()));
		// The id tag lets the background result find this view later; a row rebound to another
		// contact takes the new id, so a late result for the old contact misses it.
		photo.setTag(id);
		// containsKey tells a cached "no photo" (null value) apart from a photo never read.
		if (photoCache.containsKey(id)) {
			Bitmap bitmap = photoCache.get(id);
			if (bitmap != null) {
				photo.setImageBitmap(bitmap);
			} else {
				photo.setImageResource(android.R.drawable.ic_menu_myplaces);
			}
			return;
		}
		photo.setImageResource(android.R.drawable.ic_menu_myplaces);
		final String thumbnail = cursor.getString(2);
		if (thumbnail == null) {
			// Contacts without a thumbnail are cached as null so later binds skip the lookup.
			putPhoto(id, null);
			return;
		}
		// Skipped rows keep the placeholder and stay uncached, so a later bind tries again.
		if (loading || flinging || released) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		executor().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = appContext.getContentResolver().openInputStream(Uri.parse(thumbnail))) {
					if (in != null) {
						bitmap = BitmapFactory.decodeStream(in);
					}
				} catch (Exception e) {
					// Any read or decode failure is logged and leaves the bitmap null, which is
					// then cached as no photo.
					ErrorLogger.log(e);
				}
				final Bitmap loaded = bitmap;
				// The cache and the row are updated on the main thread, the same thread bindView
				// runs on.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// After release the result is dropped, so the cleared cache stays empty.
						if (released) {
							return;
						}
						putPhoto(id, loaded);
						// Rows scrolled elsewhere meanwhile show someone else now.
						View row = listView.findViewWithTag(id);
						// A null result keeps the placeholder that is already shown.
						if (row instanceof ImageView && loaded != null) {
							((ImageView) row).setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private void putPhoto(long id, Bitmap bitmap) {
		// This is not an eviction of the oldest entry: reaching 200 empties the whole cache, so
		// the 201st new contact starts a cache of one.
		if (cachedCount >= MAX_CACHED_PHOTOS) {
			photoCache.clear();
			cachedCount = 0;
		}
		if (!photoCache.containsKey(id)) {
			cachedCount++;
		}
		photoCache.put(id, bitmap);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean wasFlinging = flinging;
		// Only SCROLL_STATE_FLING counts; touch scrolling still starts photo reads.
		flinging = scrollState == SCROLL_STATE_FLING;
		// Rows passed over while flinging get their photos once the list settles.
		if (wasFlinging && !flinging) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Required by the interface; scroll positions are not needed.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
