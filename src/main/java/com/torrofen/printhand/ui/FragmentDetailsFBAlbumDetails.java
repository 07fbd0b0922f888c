/*
 * Shows one Facebook album as a checkable photo grid and sends the checked photos to the image
 * preview. onCreateView builds the grid and starts loadImages, whose background thread pages
 * through the album's photos with Graph API requests and hands each photo to the fragment's
 * handler, which appends it to the adapter. Tapping cells, mark-all and unmark-all update the
 * PhotoItem checks and then call refreshMarkedCount. That method redraws the marked-of-total text
 * on whichever toolbar updateToolbar made visible. The loader thread is held in a static field so
 * that a reload, a new load or a print request can interrupt the previous one.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import widget.CheckRowView;
import com.torrofen.printhand.ui.widget.PhotoGridAdapter;
import com.torrofen.printhand.ui.widget.PhotoItem;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.hammermill.premium.R;

import java.util.ArrayList;

import logging.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentDetailsFBAlbumDetails extends Fragment {

	private HostActivity activity;
	
	View rootView;
	
	Button reloadButton;
	TextView loadingText;
	TextView markedText;
	ImageButton markAllButton;
	
	ProgressBar progressBar;
	
	GridView imageGrid;

	PhotoGridAdapter adapter;
	private Handler handler;
	
	boolean isTablet;
	boolean landscape;
	
	View progressView;
	
	/**
	 * getAlbumId and isTablet read the album id and tablet flag back from this arguments bundle.
	 */
	public static FragmentDetailsFBAlbumDetails newInstance(String type, Long id, boolean isTablet) {
		FragmentDetailsFBAlbumDetails fragment = new FragmentDetailsFBAlbumDetails();
		Bundle args = new Bundle();
		args.putLong("albumId", id);
		args.putString("type", type);
		args.putBoolean("is_tablet", isTablet);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On phones, rotation switches between the vertical and horizontal toolbar; tablets keep
		// the layout chosen in onCreateView.
		if (!isTablet) {
			updateToolbar(newConfig.orientation);
		}
	}
	
	/**
	 * Static, so it refers to the most recently started loader across all instances of this
	 * fragment.
	 */
	private static Thread loaderThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no container, the fragment has no place in a layout, so no view is created and no
		// loading starts.
		if (container == null) {
			return null;
		}
		
		activity = (HostActivity)getActivity();
		
		rootView = inflater.inflate(R.layout.fragment_details_fb_albums_details, container, false);
		progressView = rootView.findViewById(R.id.progress_bar_fb);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		loadingText = (TextView) rootView.findViewById(R.id.text_fb_loading);
		
		reloadButton = (Button) rootView.findViewById(R.id.button_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					
					// Reload discards the old adapter and its items, attaches an empty one and
					// pages again from offset zero; any exception is logged.
					adapter.release();
					adapter = new PhotoGridAdapter(getActivity());
					imageGrid.setAdapter(adapter);
					imageGrid.invalidateViews();
					updateToolbar(getResources().getConfiguration().orientation);
					loadImages();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				
			}
		});
		reloadButton.setEnabled(true);
		
		setupGrid();
		loadImages();
		
		rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllClickListener);
		rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllClickListener);
		
		// Must be set before updateToolbar, which uses it to pick the toolbar.
		isTablet = isTablet();
		
		updateToolbar(getResources().getConfiguration().orientation);
		
		return rootView;

	}
	
	private View.OnClickListener printClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			final HostActivity host = (HostActivity) getActivity();
			host.showProgress(getResources().getString(R.string.processing));
			
			Thread thread = new Thread(){

				@Override
				public void run() {

					// Selections are read on the worker thread; with none checked, the progress is
					// hidden and a toast is shown instead of opening the preview.
					final ArrayList<Long> selectedIds = adapter.getSelectedIds();
					final ArrayList<String> selectedUrls = adapter.getSelectedUrls();
					
					if (selectedIds.size() == 0) {
						host.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								host.hideProgress();
								Toast.makeText(host, R.string.nothing_selected, Toast.LENGTH_LONG).show();
							}
						});
						return;
					}


					host.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The running loader is interrupted before the preview opens, so it
							// stops adding photos to this grid.
							loaderThread.interrupt();

							Intent intent = new Intent();
							intent.setClass(host, ActivityPreviewImages.class);
							intent.putExtra("type", "facebook");
							// The selected URLs are passed twice: as a string list under image_url
							// and, below, as parsed Uris under EXTRA_STREAM.
							intent.putExtra("image_url", selectedUrls);
							// The built image preview takes its pictures as a Uri list in
							// EXTRA_STREAM (downloading http ones) and its source from "source".
							ArrayList<android.net.Uri> selectedUris = new ArrayList<>();
							for (String selectedUrl : selectedUrls) {
								selectedUris.add(android.net.Uri.parse(selectedUrl));
							}
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
							intent.putExtra("source", "facebook");
							host.startActivity(intent);

							host.hideProgress();
						}
					});

				}
				
			};
			thread.start();

		}
	};
	
	private View.OnClickListener markAllClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			adapter.setAllChecked(true);
			imageGrid.invalidateViews();
			
			refreshMarkedCount();
			
		}
	};
	
	private View.OnClickListener unmarkAllClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			adapter.setAllChecked(false);
			imageGrid.invalidateViews();
			
			refreshMarkedCount();
			
		}
	};
	
	private void updateToolbar(int orientation) {
		// Only phones in landscape use the vertical toolbar; tablets always use the horizontal
		// one.
		landscape = !isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;
		View toolbarV = rootView.findViewById(R.id.image_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.image_toolbar_h);
		
		if (landscape) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
			// markedText and markAllButton are rebound to the visible toolbar so that
			// refreshMarkedCount updates the one on screen.
			markedText = (TextView) rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_v);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
			markedText = (TextView) rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_h);
		}
		
		refreshMarkedCount();
	}

	private void refreshMarkedCount() {
		// Skipped until both the toolbar views and the adapter exist.
		if (markedText == null || adapter == null) return;
		int markedCount = adapter.getCheckedCount();
		int totalCount = adapter.getCount();
		
		markedText.setText(String.format(getResources().getString(R.string.marked__of_), markedCount, totalCount));
		
		// When every item is checked, the button turns into unmark-all, otherwise mark-all. For
		// example, 3 of 3 checked unmarks, while 2 of 3 marks. An empty grid, 0 of 0, also counts
		// as all checked.
		markAllButton.setOnClickListener(markedCount == totalCount ? unmarkAllClickListener : markAllClickListener);
		markAllButton.setImageResource(markedCount == totalCount ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
	}

	@Override
	public void onDestroy() {
		// Clearing the adapter makes the handler drop photos that arrive after destruction.
		adapter = null;
		if (imageGrid != null) {
			imageGrid.setAdapter(null);
		}
		imageGrid = null;
		super.onDestroy();
	}
	
	private void setupGrid() {
		imageGrid = (GridView) rootView.findViewById(R.id.images);
		float cell = 95;
		float scale = getResources().getDisplayMetrics().density;
		// Cells are 95 dp wide; at a density of 2.0 that gives 190 pixels.
		int px = (int) (cell * scale);
		imageGrid.setColumnWidth(px);
		// MATCH_PARENT equals -1, the same value as GridView.AUTO_FIT, so the column count follows
		// the available width.
		imageGrid.setNumColumns(ViewGroup.LayoutParams.MATCH_PARENT);
		imageGrid.setClipToPadding(false);
		imageGrid.setOnItemClickListener(new PhotoItemClickListener());
		adapter = new PhotoGridAdapter(getActivity());
		imageGrid.setAdapter(adapter);
	}

	private void setLoadingState(final int count, final boolean state) {

		// Posts to the UI thread because the loader calls it from a background thread; count fills
		// the loading text, and state shows or hides the bar and the text.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {
					progressBar.setVisibility(state ? View.VISIBLE : View.GONE);
					loadingText.setVisibility(state ? View.VISIBLE : View.GONE);
					loadingText.setText(String.format(activity.getResources().getString(R.string._images_loading), count));
					loadingText.invalidate();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}

			}
		});

	}
	
	private void loadImages() {
		
		if (reloadButton != null) {
			reloadButton.setEnabled(false);
		}
		
		// Stops an earlier loader so two threads do not page an album into the grid at once.
		if (loaderThread != null) loaderThread.interrupt();
		
		setLoadingState(0, true);
		refreshMarkedCount();

		loaderThread = new Thread() {

			@Override
			public void run() {
				int totalCount = 0;
				// Requests pages of five photos at offset totalCount until a page yields nothing.
				// For example, pages of 5, 5 and 2 photos request offsets 0, 5 and 10, then offset
				// 12 returns an empty page that ends the loop.
				while (true) {
					int loadedCount = 0;
					try {
						
						Bundle params = new Bundle();
						params.putString("limit", Integer.toString(5));
						params.putString("offset", Integer.toString(totalCount));
						params.putString("fields", "id,images");
						
						GraphRequest request = new GraphRequest(
								AccessToken.getCurrentAccessToken(), // auth token
								getAlbumId() + "/photos",
								params,
								HttpMethod.GET
								);

						/* make the API call */
						GraphResponse response = request.executeAndWait();
						
						if (response.getError() != null) {
							// A Graph error becomes an exception, so the page counts zero photos
							// and the loop ends after the error is shown.
							throw new Exception(response.getError().getErrorMessage());
						}
						
						JSONArray array = response.getJSONObject().getJSONArray("data");
						
						// Stops adding photos from the current page once the thread is
						// interrupted.
						for (int i = 0; i < array.length() && !isInterrupted(); i++) {
							
							try {

								JSONObject photo = array.getJSONObject(i);
								
								long id = photo.getLong("id");
								JSONArray images = photo.getJSONArray("images");
								String smallUrl = null;
								String largeUrl = null;
								int largeSize = 0, largeWidth = 0; 
								int smallSize = Integer.MAX_VALUE, smallWidth = Integer.MAX_VALUE;
								// track the largest and the smallest image source
								for (int j = 0; j < images.length(); j++) {
									JSONObject image = images.getJSONObject(j);
									int height = image.getInt("height");
									int width = image.getInt("width");
									// A source replaces the large candidate when either its height
									// or its width exceeds the stored one, and the small candidate
									// when either is below it. The large starts at 0 by 0 and the
									// small at Integer.MAX_VALUE, so the first source with
									// positive dimensions sets both.
									if (height > largeSize || width > largeWidth) {
										largeSize = height;
										largeWidth = width;
										largeUrl = image.getString("source");
									}
									if (height < smallSize || width < smallWidth) {
										smallSize = height;
										smallWidth = width;
										smallUrl = image.getString("source");
									}
								}
								
								// Counted before the source check, so a photo lacking a source
								// still advances the offset even though it is not added.
								loadedCount++;
								
								if (largeUrl == null || smallUrl == null) {
									throw new Exception("source is null");
								}
								
								postImageItem(new PhotoItem(id, largeUrl, smallUrl));
								
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
							
						}
						
					} catch (final Exception e) {
						
						ErrorLogger.log(e);

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.showError(e.getMessage());
							}
						});

					}
					
					// A page with no counted photo, including a failed request, ends paging.
					if (loadedCount == 0) {
						break;
					}
					
					totalCount += loadedCount;
					
					final int currentOffset = totalCount;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setLoadingState(currentOffset, true);
							refreshMarkedCount();
						}
					});
					
				}

				// Once paging ends, the progress is hidden and reload is re-enabled on the UI
				// thread.
				setLoadingState(0, false);

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						reloadButton.setEnabled(true);
					}
				});

			}
		};

		loaderThread.start();
		
	}
	
	
	
	
	private class PhotoItemClickListener implements AdapterView.OnItemClickListener  {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Toggles the tapped cell's check and the matching PhotoItem together so the view and
			// the adapter agree.
			CheckRowView cv = (CheckRowView) view;

			boolean doSelect;

			doSelect = !cv.isChecked();

			cv.setChecked(doSelect);
			((PhotoItem) adapter.getItem(position)).setChecked(doSelect);

			refreshMarkedCount();

		}
	}
	
	
	
	public long getAlbumId() {
		return getArguments().getLong("albumId");
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	

	
	@Override
	public void onResume() {
		super.onResume();
		
		if (activity == null) activity = (ActivityFacebook)getActivity();

		// On phones, the activity is finished when the Facebook access token is missing or
		// expired.
		if (!isTablet) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken == null || accessToken.isExpired()) {
				activity.finish();
			}
		}
	}
	
	private void postImageItem(PhotoItem item) {
		// Photos reach the adapter through the handler, so adapter changes happen on the handler's
		// thread rather than the loader's.
		Message msg = handler.obtainMessage();
		msg.what = 111;
		msg.obj = item;
		handler.sendMessage(msg);
	}
	
	{
		// Created in an instance initializer, so it binds to the looper of the thread that
		// constructs the fragment. Messages with what 111 carry a PhotoItem, which is appended
		// only if the adapter still exists.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 111) {
					if (adapter != null) {
						adapter.addItem((PhotoItem) msg.obj);
						adapter.notifyDataSetChanged(); 
					}
				}
			}
		};
	}
	
}
