/*
 * Binds a MediaStore cursor to square grid cells, each an image with a check box on top.
 * changeCursor copies every _ID into the ids list, so marks, counts and toggles work from that
 * list and the checkedIds set without moving the cursor. checkedIds is guarded by synchronizing on
 * itself, and ids is swapped whole, never edited. bindView always refreshes the check mark but
 * requests a thumbnail only when the grid is neither flinging nor loading and the cell was last
 * asked for another picture. When a fling ends, onScrollStateChanged rebinds the cells.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.request.ImageRequests_androidKt;
import imaging.ImageManager;

/**
 * The grid of one gallery folder's pictures (a MediaStore images cursor with the _ID column): each
 * cell shows the picture's thumbnail, loaded through the app's image loader (Coil), with a check
 * box telling whether the picture is marked for printing. Thumbnails are not requested while the
 * grid flings or while a new query is loading.
 */
public class ImageGridAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

	private final GridView gridView;
	/**
	 * Marks are kept by picture id, not by position, so they survive a new cursor in which the
	 * same pictures sit elsewhere.
	 */
	private final Set<Long> checkedIds = new LinkedHashSet<>();
	/**
	 * Read in bindView; volatile so a value set on another thread is seen there.
	 */
	private volatile boolean loading;
	/**
	 * Changed only in onScrollStateChanged.
	 */
	private boolean flinging;

	/** The grid position shown once the next cursor arrives; -1 leaves the position as it is. */
	public int pendingPosition = -1;

	public ImageGridAdapter(Fragment owner, GridView gridView) {
		super(owner.requireContext(), null, 0);
		this.gridView = gridView;
	}

	/** While loading, the cells keep their pictures and request no new thumbnails. */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/** The ids of the cursor's pictures in grid order, read once per cursor (workers read marks from it). */
	private volatile List<Long> ids = new ArrayList<>();

	@Override
	public void changeCursor(Cursor cursor) {
		// Reading all ids up front lets later calls work on a plain list. A cursor of 300 pictures
		// is read row by row here once.
		List<Long> cursorIds = new ArrayList<>();
		if (cursor != null && !cursor.isClosed()) {
			int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			for (int i = 0; i < cursor.getCount(); i++) {
				if (cursor.moveToPosition(i)) {
					cursorIds.add(cursor.getLong(column));
				}
			}
		}
		// Assigns a new list instead of editing the old one, so code already holding the previous
		// list keeps a complete one.
		ids = cursorIds;
		super.changeCursor(cursor);
		if (cursor != null && pendingPosition >= 0) {
			// Clamps the wanted position to the new cursor: asking for 120 when only 50 pictures
			// remain selects 49, and an empty cursor gives 0.
			gridView.setSelection(Math.min(pendingPosition, Math.max(0, getCount() - 1)));
			pendingPosition = -1;
		}
	}

	/** Forgets the marks and the cursor; the adapter shows nothing afterwards. */
	public void close() {
		synchronized (checkedIds) {
			checkedIds.clear();
		}
		ids = new ArrayList<>();
		// swapCursor returns the old cursor without closing it, so it is closed here.
		Cursor cursor = swapCursor(null);
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	private long idAt(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
	}

	/** The ids of the marked pictures, in the grid's order (marks of pictures no longer listed last). */
	public ArrayList<Long> getCheckedIds() {
		ArrayList<Long> result = new ArrayList<>();
		synchronized (checkedIds) {
			// Copies the marks and removes each listed id as it is met, so listed marks come out
			// in grid order. Marks {9, 4, 7} with ids [4, 5, 9] give 4, 9, then the unlisted 7.
			Set<Long> rest = new LinkedHashSet<>(checkedIds);
			for (Long id : ids) {
				if (rest.remove(id)) {
					result.add(id);
				}
			}
			result.addAll(rest);
		}
		return result;
	}

	/** Marks exactly the given pictures (null marks none). */
	public void setCheckedIds(ArrayList<Long> ids) {
		synchronized (checkedIds) {
			checkedIds.clear();
			if (ids != null) {
				checkedIds.addAll(ids);
			}
		}
		notifyDataSetChanged();
	}

	/** How many of the listed pictures are marked. */
	public int getMarkedCount() {
		// Marks of pictures missing from the current cursor are not counted, although
		// getCheckedIds returns them.
		int count = 0;
		synchronized (checkedIds) {
			for (Long id : ids) {
				if (checkedIds.contains(id)) {
					count++;
				}
			}
		}
		return count;
	}

	/** Marks (or unmarks) every listed picture. */
	public void selectAll(boolean select) {
		synchronized (checkedIds) {
			if (!select) {
				// Unmarking clears every mark, including marks of pictures not currently listed.
				checkedIds.clear();
			} else {
				checkedIds.addAll(ids);
			}
		}
		notifyDataSetChanged();
	}

	/** Turns the mark of the picture at {@code position} over. */
	public void toggleSelection(int position) {
		// Reads the ids field once, so the bounds check and the get use the same list even if
		// changeCursor replaces it in between.
		List<Long> current = ids;
		if (position < 0 || position >= current.size()) {
			return;
		}
		long id = current.get(position);
		synchronized (checkedIds) {
			// remove returns false when the id was not marked, so it is added instead.
			if (!checkedIds.remove(id)) {
				checkedIds.add(id);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		FrameLayout cell = new FrameLayout(context);
		// Cells are square: the grid's column width, or 95 dp before the grid has measured its
		// columns.
		int size = gridView.getColumnWidth() > 0 ? gridView.getColumnWidth()
				: Math.round(95 * context.getResources().getDisplayMetrics().density);
		cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		CheckBox check = new CheckBox(context);
		// The check box only shows the mark; taps go to the grid's own item handling.
		check.setClickable(false);
		check.setFocusable(false);
		cell.addView(check, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		// The tag holds the image view, the check box and the id whose thumbnail was last
		// requested, so rebinding avoids both lookups and repeat requests.
		cell.setTag(new Object[] {image, check, null});
		return cell;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Object[] holder = (Object[]) view.getTag();
		ImageView image = (ImageView) holder[0];
		CheckBox check = (CheckBox) holder[1];
		long id = idAt(cursor);
		synchronized (checkedIds) {
			check.setChecked(checkedIds.contains(id));
		}
		// While loading or flinging, only the check mark is refreshed.
		if (loading || flinging) {
			// A recycled cell must not go on showing another picture.
			if (!Long.valueOf(id).equals(holder[2])) {
				holder[2] = null;
				image.setImageDrawable(null);
			}
			return;
		}
		// Requests only when the cell last asked for a different picture. Rebinding the same id,
		// as notifyDataSetChanged does, keeps the picture already shown.
		if (!Long.valueOf(id).equals(holder[2])) {
			holder[2] = id;
			image.setImageDrawable(null);
			// The thumbnail is requested at the cell's height, or at 95 dp when the height is not
			// known.
			int size = view.getLayoutParams() != null && view.getLayoutParams().height > 0 ? view.getLayoutParams().height
					: Math.round(95 * context.getResources().getDisplayMetrics().density);
			ImageRequest.Builder builder = new ImageRequest.Builder(context).data(ImageManager.getImageUri((int) id)).size(size);
			// target ties the result to this image view, and enqueue runs the load without
			// blocking the caller.
			SingletonImageLoader.get(context).enqueue(ImageRequests_androidKt.target(builder, image).build());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean wasFlinging = flinging;
		flinging = scrollState == SCROLL_STATE_FLING;
		// Cells passed over while flinging get their thumbnails once the grid settles.
		if (wasFlinging && !flinging) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
