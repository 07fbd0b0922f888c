/*
 * Backs the album grid with a list of PhotoItem that the caller fills through addItem. getView
 * reuses a check row whose first child is the thumbnail, and the row's mark follows the item's
 * flag. Marks live on the items, so setAllChecked, the count and the selection getters read the
 * same state the rows show.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.request.ImageRequests_androidKt;
import widget.CheckRowView;

/**
 * The grid of a Facebook album's photos in the older album screen. Each cell is a check row (the
 * album screen's click handler turns its mark over) holding the photo's thumbnail, loaded from its
 * small image's address through the app's image loader (Coil).
 */
public class PhotoGridAdapter extends BaseAdapter {

	private final Context context;
	private final List<PhotoItem> items = new ArrayList<>();
	/**
	 * Set once by release and never cleared, so photos still arriving for a dropped grid are
	 * ignored.
	 */
	private boolean released;

	public PhotoGridAdapter(Context context) {
		this.context = context;
	}

	/** Appends a loaded photo; the caller refreshes the grid. */
	public void addItem(PhotoItem item) {
		if (!released) {
			items.add(item);
		}
	}

	/** Drops the photos; the adapter takes no more afterwards (a new one is made on reload). */
	public void release() {
		released = true;
		items.clear();
		notifyDataSetChanged();
	}

	public void setAllChecked(boolean checked) {
		for (PhotoItem item : items) {
			item.setChecked(checked);
		}
		notifyDataSetChanged();
	}

	public int getCheckedCount() {
		int count = 0;
		for (PhotoItem item : items) {
			if (item.isChecked()) {
				count++;
			}
		}
		return count;
	}

	/** The ids of the marked photos, in the grid's order. */
	public ArrayList<Long> getSelectedIds() {
		ArrayList<Long> ids = new ArrayList<>();
		for (PhotoItem item : new ArrayList<>(items)) {
			if (item.isChecked()) {
				ids.add(item.id);
			}
		}
		return ids;
	}

	/** The addresses of the marked photos' largest images, in the grid's order. */
	public ArrayList<String> getSelectedUrls() {
		ArrayList<String> urls = new ArrayList<>();
		for (PhotoItem item : new ArrayList<>(items)) {
			if (item.isChecked()) {
				urls.add(item.largeUrl);
			}
		}
		return urls;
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
		// The ids are the photos' own ids, not their positions.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoItem item = items.get(position);
		CheckRowView cell;
		ImageView image;
		// A cell height of 95 dp in pixels, e.g. 190 at density 2; the thumbnail is also loaded at
		// this size.
		int size = Math.round(95 * context.getResources().getDisplayMetrics().density);
		// Only a row this adapter built has an ImageView as its first child; any other view is not
		// reused.
		if (convertView instanceof CheckRowView && ((CheckRowView) convertView).getChildAt(0) instanceof ImageView) {
			cell = (CheckRowView) convertView;
			image = (ImageView) cell.getChildAt(0);
		} else {
			cell = new CheckRowView(context);
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(image, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			// The row's own (empty) name keeps only the room of its check mark.
			cell.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		cell.setChecked(item.isChecked());
		// The tag holds the address already requested, so binding the same photo again starts no
		// new load.
		if (!item.smallUrl.equals(image.getTag())) {
			image.setTag(item.smallUrl);
			// Clears the previous photo's thumbnail while the new one loads.
			image.setImageDrawable(null);
			ImageRequest.Builder builder = new ImageRequest.Builder(context).data(item.smallUrl).size(size);
			SingletonImageLoader.get(context).enqueue(ImageRequests_androidKt.target(builder, image).build());
		}
		return cell;
	}
}
