/*
 * Previews a document served over the IDocument remote interface. onCreate takes the document from
 * DocumentHolder, fills both dashboards with its description and page count, then sizes the page.
 * recalculatePageSize works out the page size from the printer's paper and the available width,
 * stores it in the shared PrintHandConfig, and hands it to the document together with a printer
 * context whose getters forward to the current printer's driver context. The two renderer
 * factories give the base class PageRenderer objects that fetch page fragments or draw the
 * document's thumbnails into Pictures. refreshMarginOptions rebuilds the margin choices from the
 * printer's printable area and then refreshes the preview.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.printhand.DocumentHolder;
import com.torrofen.printhand.PrintHandConfig;
import util.NameValuePair;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.hammermill.premium.R;

import logging.ErrorLogger;

public class ActivityPreviewIDocument extends PreviewActivityBase {

	/**
	 * Page size used when recording Pictures. It starts from the shared content size and is
	 * replaced by recalculatePageSize, which may swap the two values.
	 */
	int pageWidth;
	int pageHeight;
	
	private IDocument document;
	
	/**
	 * Static, so it is shared by every instance. Each thumbnail renderPicture clears it and
	 * refills it, so it holds only the last thumbnail fetched.
	 */
	private static Bitmap cachedThumbnail;

	public ActivityPreviewIDocument() {
		super();
		pageWidth = PrintHandConfig.getInstance().contentWidth;
		pageHeight = PrintHandConfig.getInstance().contentHeight;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		document = DocumentHolder.current;
		try {
		// If the remote call fails, totalPages keeps its earlier value, and the label below shows
		// that value.
		totalPages = document.getTotalPages();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		String secondString = String.format(getResources().getString(R.string.label_n_images), (int)totalPages);
		try {
			setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_h), document.getDescription(), "", secondString);
			setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_v), document.getDescription(), "", secondString);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Must come after document is assigned, because it calls initDeviceContext on the
		// document.
		recalculatePageSize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only request 89 is handled here. It clears resultPending; other codes get only the super
		// call.
		case 89: {
			resultPending = false;
			break;
		}
		}
	}

	@Override
	protected void clearPreview() {
	}

	@Override
	protected PageRenderer createRenderer(final int pageIndex, final int width, final int height, int imagesInDocument, int pagesInDocument) {
		return new PageRenderer() {
			@Override
			public Bitmap renderFragment(Rect clip) {
				try {
					// On a remote failure the error is reported and null is returned, so the
					// caller receives no bitmap for this clip.
					return document.renderPageFragment(pageIndex, clip);
				} catch (RemoteException e) {
					ErrorLogger.report(e);
					e.printStackTrace();
					return null;
				}
			}
			@Override
			public Picture renderPicture() {
				Picture pc = new Picture();
				Canvas canvas;
				Paint p = createPaint();
				canvas = pc.beginRecording(pageHeight, pageWidth);
				canvas.drawColor(Color.WHITE);
				try {
					ScaleToFit scaleToFit = ScaleToFit.CENTER;
					Matrix transform = new Matrix();
					// The source rect is the requested width and height, not the thumbnail's own
					// size. CENTER keeps the aspect ratio: with width 200 and height 100 mapped
					// into 400 by 400, the scale is 2 and the image is shifted down 100, leaving
					// white bands above and below.
					transform.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, pageHeight, pageWidth), scaleToFit);
					Bitmap thumbnail = document.getPageThumbnail(pageIndex);
					if (thumbnail != null) {
						canvas.drawBitmap(thumbnail, transform, p);
					}
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				pc.endRecording();
				return pc;
			}
		};
	}
	
	@Override
	protected PageRenderer createThumbnailRenderer(final int pageIndex, final int width, final int height, int imagesInDocument) {
		return new PageRenderer() {
			@Override
			public Bitmap renderFragment(Rect clip) {
				try {
					// Ignores clip and returns the whole thumbnail for every fragment.
					return document.getPageThumbnail(pageIndex);
				} catch (RemoteException e) {
					ErrorLogger.report(e);
					e.printStackTrace();
					return null;
				}
			}
			@Override
			public Picture renderPicture() {
				
				// Cleared first so that a failed fetch leaves null rather than an earlier page's
				// thumbnail.
				cachedThumbnail = null;
				Picture pc = new Picture();
				Canvas canvas;
				Paint p = createPaint();
				int w = width;
				int h = height;
				canvas = pc.beginRecording(pageHeight, pageWidth);
				canvas.drawColor(Color.WHITE);
				int w2 = width;
				int h2 = height;
				// Each OutOfMemoryError halves the device context and retries the fetch. For
				// example, 800x600 becomes 400x300 and then 200x150; after that the loop stops
				// with no thumbnail, and the Picture stays plain white.
				while (true) {
					try {
						cachedThumbnail = document.getPageThumbnail(pageIndex);
						break;
					} catch (RemoteException e) {
						e.printStackTrace();
						break;
					} catch (OutOfMemoryError e) {
						// Shrink the device context and retry when the thumbnail does not fit in memory
						PrintHandConfig.reclaimMemory();
						// Stops once half of the longer side would be 100 or less. With 200x150,
						// 200/2 is 100, so the loop breaks.
						if (Math.max(w2, h2) / 2 <= 100) {
							break;
						}
						if (w2 > h2) {
							int dl = w2;
							if (dl/2 > 100) {
								w2 = dl/2;
								h2 = h2/2;
							}
						} else {
							int dl = h2;
							if (dl/2 > 100) {
								w2 = w2/2;
								h2 = dl/2;
							}
						}
						
						// The document is re-initialised at the smaller size only when a printer
						// is present. Without a printer, only w2 and h2 shrink until the stop
						// condition is met.
						PrinterBase printer = getCurrentPrinter();
						if (printer != null) {
							try {
								document.initDeviceContext(new IPrinterContext.Stub() {
									
									@Override
									public int getVResolution() throws RemoteException {
										// Each getter returns 0, or null for the image area, when
										// the driver context throws.
										try {
											return printer.getDriverContext().getVerticalResolution();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return 0;
									}
									
									@Override
									public int getPaperWidth() throws RemoteException {
										try {
											return printer.getDriverContext().getPaperWidth();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return 0;
									}
									
									@Override
									public int getPaperHeight() throws RemoteException {
										try {
											return printer.getDriverContext().getPaperHeight();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return 0;
									}
									
									@Override
									public Rect getImageArea() throws RemoteException {
										try {
											return printer.getDriverContext().getPrintableArea();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return null;
									}
									
									@Override
									public int getHResolution() throws RemoteException {
										try {
											return printer.getDriverContext().getHorizontalResolution();
										} catch (Exception e) {
											e.printStackTrace();
										}
										return 0;
									}
								}, w2, h2);
							} catch (RemoteException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				// FILL stretches the thumbnail over the whole page without keeping its aspect,
				// unlike the CENTER used by createRenderer.
				ScaleToFit scaleToFit = ScaleToFit.FILL;
				Matrix transform = new Matrix();
				// The source rect is the thumbnail's real size when one arrived; otherwise it
				// stays the requested width and height, and nothing is drawn.
				if (cachedThumbnail != null) {
					w = cachedThumbnail.getWidth();
					h = cachedThumbnail.getHeight();
				}
				transform.setRectToRect(new RectF(0, 0, w, h), new RectF(0, 0, pageHeight, pageWidth), scaleToFit);
				if (cachedThumbnail != null) {
					canvas.drawBitmap(cachedThumbnail, transform, p);
				}
				pc.endRecording();
				return pc;
			}
		};
	}

	@Override
	protected void refreshMarginOptions() {
		int wC = paperWidth;
		int hC = paperHeight;
		PrinterBase printer = getCurrentPrinter();
		if (printer != null) {
			Exception ex_ = null;
			try {
				wC = printer.getDriverContext().getPaperWidth();
				hC = printer.getDriverContext().getPaperHeight();
				// When the printable area covers the whole paper, the margin option is removed;
				// otherwise it is added, and added only once.
				if (printer.getDriverContext().getPrintableArea().contains(0, 0, printer.getDriverContext().getPaperWidth(), printer.getDriverContext().getPaperHeight())) {
					if (marginOptions.contains(marginOption)) {
						marginOptions.remove(marginOption);
					}
				} else {
					if (!marginOptions.contains(marginOption)) {
						marginOptions.add(marginOption);
					}
				}
			} catch (Exception e) {
				ex_ = e;
			}
			// The error is reported after the try block, so wC and hC keep whatever values were
			// read before the failure.
			if (ex_ != null) {
				ErrorLogger.report(ex_);
				ex_.printStackTrace();
			}
		} else {
			if (marginOptions.contains(marginOption)) {
				marginOptions.remove(marginOption);
			}
		}
		
		// Defaults to index 2 unless a margins option already exists in the list.
		int selectedMarginIndex = 2;
		for (NameValuePair printOption: marginOptions) {
			if (printOption.getKey().equals("margins")) {
				selectedMarginIndex = printOption.getValue();
			}
		}
		SparseArray<String> sparseArray_ = new SparseArray<String>(paperSizeLabels.length);
		for (int i = 0; i < paperSizeLabels.length; i++) {
			// Keeps a label only if its size in points (inches times 72) is below a quarter of the
			// paper width and at most a quarter of its height. For example, with wC of 612 the
			// width limit is 153, so 2 inches (144) passes and 2.5 inches (180) does not.
			if (wC / 4 > paperSizeInches[i]*72.0F && hC / 4 >= paperSizeInches[i]*72.0F) {
				sparseArray_.put(i, paperSizeLabels[i].toString());
			}
		}
		NameValuePair poption = new NameValuePair("margins", getResources().getString(R.string.label_page_margins), sparseArray_);
		// Clamps the selection to the last kept entry. For example, index 2 with only 2 entries
		// becomes 1; with no entries it becomes -1.
		poption.setValue(selectedMarginIndex >= sparseArray_.size() ? sparseArray_.size() - 1 : selectedMarginIndex);
		// Replaces the first margins entry in place so its position in the list is kept. If no
		// margins entry exists, the new option is not added.
		for (int i = 0; i < marginOptions.size(); i++) {
			if (marginOptions.get(i).getKey().equals("margins")) {
				marginOptions.set(i, poption);
				break;
			}
		}
		
		rebuildOptionsView();
		
		refreshPreview();
	}

	@Override
	public void onResume() {
		super.onResume();
		document = DocumentHolder.current;
	}

	protected void recalculatePageSize() {
		// Paper width divided by height, taken from the fields and then overridden by the
		// printer's driver context when it can be read.
		pageAspectRatio = ((float) paperWidth) / ((float) paperHeight);
		PrinterBase printer = getCurrentPrinter();
		if (printer != null) {
			try {
				pageAspectRatio = ((float) printer.getDriverContext().getPaperWidth()) / ((float) printer.getDriverContext().getPaperHeight());
			} catch (Exception e) {
				ErrorLogger.report(e);
				e.printStackTrace();
			}
		}
		
		// The content width is the available width less 30 units scaled by unitScale. The height
		// is that width multiplied by pageAspectRatio. Both are written to the shared config that
		// the constructor reads.
		PrintHandConfig.getInstance().contentWidth = availableWidth - (int) (PrintHandConfig.unitScale * 30.0F);
		PrintHandConfig.getInstance().contentHeight = (int) (PrintHandConfig.getInstance().contentWidth * pageAspectRatio);
		
		int orientation = 0;
		for (NameValuePair printOption: marginOptions) {
			if (printOption.getKey().equals("orientation")) {
				orientation = printOption.getValue();
			}
		}
		
		pageWidth = PrintHandConfig.getInstance().contentWidth;
		pageHeight = PrintHandConfig.getInstance().contentHeight;
		// Orientation value 2 swaps width and height; any other value leaves them as they are.
		if (orientation == 2) {
			int tmp = pageHeight;
			pageHeight = pageWidth;
			pageWidth = tmp;
		}
		try {
			// Passes the page size to the document as height then width. The context getters read
			// the printer found above on every call.
			document.initDeviceContext(new IPrinterContext.Stub() {
				
				@Override
				public int getVResolution() throws RemoteException {
					try {
						return printer.getDriverContext().getVerticalResolution();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
				
				@Override
				public int getPaperWidth() throws RemoteException {
					try {
						return printer.getDriverContext().getPaperWidth();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
				
				@Override
				public int getPaperHeight() throws RemoteException {
					try {
						return printer.getDriverContext().getPaperHeight();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
				
				@Override
				public Rect getImageArea() throws RemoteException {
					try {
						return printer.getDriverContext().getPrintableArea();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				public int getHResolution() throws RemoteException {
					try {
						return printer.getDriverContext().getHorizontalResolution();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
			}, pageHeight, pageWidth);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		refreshPreview();
	}

}
