/*
 * Shows page previews in a RecyclerView: each row is a bare ImageView that displays the page
 * renderer's Picture, a recorded drawing replayed as a PictureDrawable. The picture is scaled to
 * fit the row width and keeps its aspect ratio.
 */
package com.torrofen.rendering.ui.adapter;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printservice.PageRenderer;

import java.util.ArrayList;

/**
 * The preview list: one row per page, showing the page's picture scaled to the row's width.
 */
public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PageHolder> {

	/**
	 * This is the caller's list itself, not a copy, so changes to it show only after setItems or
	 * another notify call.
	 */
	private ArrayList<PageRenderer> items;

	public PreviewAdapter(ArrayList<PageRenderer> items) {
		this.items = items;
	}

	/** Replaces the pages shown and redraws the list. */
	public void setItems(ArrayList<PageRenderer> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ImageView view = new ImageView(parent.getContext());
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Full width, wrapped height and adjusted bounds make the row exactly as tall as the
		// scaled page.
		view.setAdjustViewBounds(true);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Pictures are drawn in software; hardware layers cannot replay them on older systems.
		view.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
		return new PageHolder(view);
	}

	@Override
	public void onBindViewHolder(PageHolder holder, int position) {
		Picture picture = items.get(position).getPicture();
		// A page with no picture yet shows an empty row, and a new drawable is made on every bind.
		holder.image.setImageDrawable(picture != null ? new PictureDrawable(picture) : null);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class PageHolder extends RecyclerView.ViewHolder {
		final ImageView image;

		PageHolder(ImageView image) {
			super(image);
			this.image = image;
		}
	}
}
