/*
 * Shows a print preview of a PDF taken from an intent and feeds its pages to the base class's
 * preview and print pipeline. onCreate picks a PdfDocument backend (the platform PdfRenderer or
 * the Modpdfium binding, per engine settings) and builds the scale options. It then asks for
 * storage permission or calls openDocument, which turns the intent's URI into a local file,
 * copying content URIs into the external cache directory. DocumentLoader opens that file on a
 * worker thread, handles password prompts, sets totalPages and refreshes the preview on the UI
 * thread. Every PdfPagePreview shares the one PdfDocument and its single open page, so openPage,
 * the size getters, renderPage and closePage must run in that order for one page at a time.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHandConfig;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.rendering.modpdfium.Modpdfium;
import com.hammermill.premium.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.ui.NetworkUtils;
import components.LibraryRegistry;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import logging.ErrorLogger;
import util.BitmapPaint;
import util.DateFormatter;
import util.FileEntry;
import util.NameValuePair;
import util.PermissionHelper;

public class ActivityPreviewFilesPDF extends PreviewActivityBase {

	/**
	 * The one backend instance, shared by every page renderer this activity creates and closed in
	 * onDestroy.
	 */
	private PdfDocument pdfDocument;

	/**
	 * Starts true so the first onResume fills the header; onPause sets it again so returning to
	 * the screen redraws the header.
	 */
	private boolean needsRefresh = true;
	/**
	 * True only when the activity starts without saved state; openDocument starts loading the
	 * document only in that case.
	 */
	private boolean isFreshStart;
	/**
	 * The readable local file behind the document: either the file URI's own file or a copy in the
	 * external cache. DocumentLoader prefers it over filePath.
	 */
	private File cachedFile;

    public ActivityPreviewFilesPDF() {
    }

	/**
	 * Picks a name for the cache copy in three steps: the URI's last path segment, if FileEntry
	 * recognises its type; else the provider's DISPLAY_NAME; else "printhand_temp." plus an
	 * extension derived from the MIME type, or "tmp" when none is known.
	 */
	private String resolveDisplayName(Uri uri) {
		String result;

		String encodedPath = uri.getLastPathSegment();
		if (encodedPath != null) {
			// Keeps only the text after the last slash, so a segment such as "folder/report.pdf"
			// yields "report.pdf".
			String[] pathComponents = encodedPath.split("/");
			result = baseName(Uri.decode(pathComponents[pathComponents.length - 1]));

			// Only names FileEntry classifies with a type above 1 are accepted here; any other
			// name falls through to the provider query.
			if (result != null && FileEntry.getFileType(result) > 1) {
				return result;
			}
		}

		Cursor cursor = null;
		try {
			cursor = this.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				// The projection asks for DISPLAY_NAME alone, so the first column of the first row
				// is that name.
				int columnIndex = cursor.getColumnIndex(cursor.getColumnNames()[0]);
				if (columnIndex >= 0 && (result = baseName(cursor.getString(columnIndex))) != null) {
					return result;
				}
			}
		} catch (SecurityException e) {
			// A provider that refuses the query is only logged; the MIME-type fallback below still
			// produces a name.
			ErrorLogger.log(e);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
		}


		String mimeType = this.getContentResolver().getType(uri);
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

		return "printhand_temp." + (extension != null ? extension : "tmp");
	}

	/**
	 * Keeps only the last path element via File.getName, so the copy is created directly in the
	 * cache directory. Null, empty, "." and ".." give null, which makes the caller try its next
	 * source of a name.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		String baseName = new File(name).getName();
		if (baseName.isEmpty() || ".".equals(baseName) || "..".equals(baseName)) {
			return null;
		}
		return baseName;
	}

	/**
	 * Works out the icon, type and title only once, while docType is still null, then always
	 * refreshes both dashboards (the _h and _v layouts). For the cloud source types, type and
	 * title come from the "doc_type" and "doc_title" extras; local files use fileTitle or
	 * DateFormatter.getTypeAndTitle.
	 */
	private void updateHeader() {
		if (docType == null) {
			int docTypeIcon;
			if ("google_docs".equals(sourceType)) {
				docTypeIcon = R.drawable.icon_gdrive;
			} else if ("box".equals(sourceType)) {
				docTypeIcon = R.drawable.icon_box;
			} else if ("dropbox".equals(sourceType)) {
				docTypeIcon = R.drawable.icon_dropbox;
			} else if ("skydrive".equals(sourceType)) {
				docTypeIcon = R.drawable.icon_skydrive;
			} else if ("evernote".equals(sourceType)) {
				docTypeIcon = R.drawable.icon_evernote;
			} else {
				// Any other source type takes the icon FileEntry assigns to the file's type.
				docTypeIcon = FileEntry.fileIcons[FileEntry.getFileType(filePath)];
			}

			((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(docTypeIcon);
			((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(docTypeIcon);

			if ("google_docs".equals(sourceType) || "box".equals(sourceType) || "dropbox".equals(sourceType) || "skydrive".equals(sourceType) || "evernote".equals(sourceType)) {
				docType = getIntent().getStringExtra("doc_type");
				docTitle = getIntent().getStringExtra("doc_title");
			} else {
				if (fileTitle != null) {
					docType = getIntent().getStringExtra("doc_type");
					docTitle = fileTitle;
				} else {
					String[] fileInfo = DateFormatter.getTypeAndTitle(filePath);
					docType = fileInfo[0];
					docTitle = fileInfo[1];
				}
			}
		}

		// The page count shown is whatever totalPages holds now; DocumentLoader calls this method
		// again after setting it.
		setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_h), docTitle, docType, String.format(getResources().getString(R.string.__pages), totalPages));
		setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_v), docTitle, docType, String.format(getResources().getString(R.string.__pages), totalPages));
	}

	/**
	 * PdfPagePreview holds marginOptions by reference, so values updated here reach every renderer
	 * on the following refresh.
	 */
	@Override
	public void onOptionsChanged() {
		updateOptions();
		refreshPreview();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The setting "System" selects the platform renderer; any other value selects Modpdfium,
		// using the pdfium library entry from LibraryRegistry.
		this.pdfDocument = ((App) getApplication()).getEngineSettings().getPdfRenderer().equals("System")
				? new SystemPdfDocument()
				: new ModpdfiumDocument(new LibraryRegistry(((App) getApplication()).getFileManager()).pdfium());
		this.isFreshStart = savedInstanceState == null;

		contextType = ContextType.FILES;
        Intent intent = getIntent();
        sourceType = intent.getStringExtra("type");
        if (sourceType == null) {
            sourceType = "files";
        }
        filePath = intent.getStringExtra("path");

		// Value 0 means fit to page and 1 means original size; renderPicture reads this option
		// under the key "page_scale".
		SparseArray<String> scaleList = new SparseArray<String>();
        scaleList.put(0, getString(R.string.fit_to_page));
        scaleList.put(1, getString(R.string.original_size));
        NameValuePair nameValuePair = new NameValuePair("page_scale", getString(R.string.scale), scaleList);
        nameValuePair.setValue(0);
        // This screen's own option list: the base's default list is replaced.
        marginOptions.clear();
        marginOptions.add(nameValuePair);
        marginOptions.add(scaleOption);
        marginOptions.add(marginOption);

		updateOptions();

		Uri uri;
		// A shared document arrives in EXTRA_STREAM; every other action carries it as the intent
		// data.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
		} else {
			uri = getIntent().getData();
		}
		// Storage permission is requested only when the URI carries no read grant and the
		// permission is missing. The request code is matched in onRequestPermissionsResult.
		if (uri != null && checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED && !PermissionHelper.hasPermissions(ActivityPreviewFilesPDF.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 34556);
		} else {
			openDocument();
		}
    }

    @Override
    protected void onDestroy() {
		// Releases the backend; for SystemPdfDocument this closes the PdfRenderer.
		this.pdfDocument.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
		needsRefresh = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
			case 34556: {
				// The document opens only when every requested permission was granted; otherwise
				// nothing loads.
				if (PermissionHelper.hasPermissions(ActivityPreviewFilesPDF.this, permissions)) {
					openDocument();
				}
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		if (needsRefresh) {
			updateHeader();
		}
		needsRefresh = false;
    }

	/**
	 * When no path came with the intent (and the source is not "box"), turns the intent's URI into
	 * a local file and stores its path back into the intent's "path" extra. Then it either shows
	 * an error or starts loading, depending on the backend's state.
	 */
	private void openDocument() {
		boolean raisedError = false;
		if (filePath == null && (sourceType == null || !sourceType.equals("box"))) {
			try {
				Uri uri;
				if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getExtras() != null) {
					uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
				} else {
					uri = getIntent().getData();
				}

				// A URI with no scheme or the file scheme is read in place; any other scheme goes
				// through the content resolver.
				cachedFile = uri.getScheme() == null || "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
				// A file URI whose path lies inside the app's own data directory is refused by
				// throwing; the outer catch turns this into the open error.
				if (cachedFile != null && isInPrivateStorage(cachedFile)) {
					cachedFile = null;
					throw new SecurityException("File is not in shared storage");
				}
				// A direct file that is missing, not a regular file or unreadable is dropped, so
				// it is copied through the content resolver instead.
				if (cachedFile != null && (!cachedFile.isFile() || !cachedFile.exists() || !cachedFile.canRead())) {
					cachedFile = null;
				}
				if (cachedFile == null) {
					cachedFile = new File(getExternalCacheDir(), resolveDisplayName(uri));

					// Copies in 4 KiB chunks; a null stream or a SecurityException marks the open
					// as failed.
					try {
						InputStream inputStream = getContentResolver().openInputStream(uri);
						if (inputStream != null) {
							OutputStream outputStream = new FileOutputStream(cachedFile);
							byte[] buffer = new byte[4*1024];
							int numBytes;
							while ((numBytes = inputStream.read(buffer)) != -1) {
								outputStream.write(buffer, 0, numBytes);
							}
							outputStream.close();
							inputStream.close();
						} else {
							raisedError = true;
						}
					} catch (FileNotFoundException e) {
						ErrorLogger.log(e);
					} catch (IOException e) {
						ErrorLogger.log(e);
					} catch (SecurityException e) {
						ErrorLogger.log(e);
						raisedError = true;
					}
				}

				// Storing the path in the intent lets a recreated activity find the file without
				// copying it again.
				filePath = cachedFile.getAbsolutePath();
				getIntent().putExtra("path", filePath);
			} catch (Exception e) {
				ErrorLogger.log(e);
				raisedError = true;
			}
		}

		if (raisedError) {
			showError(getString(R.string.file_open_error));
		} else if (!closing) {
			updateHeader();

			// Loading runs only on a fresh start and when previews are not disabled. A ready
			// backend loads at once; an installed but not ready one goes through
			// installRenderLibrary; otherwise the user is asked first.
			if (!isFreshStart || PreviewActivityBase.previewDisabled) {
				// Nothing to do
			} else if (pdfDocument.isReady()) {
				new DocumentLoader().start();
			} else if (pdfDocument.isInstalled()) {
				installRenderLibrary();
			} else {
				new AlertDialog.Builder(ActivityPreviewFilesPDF.this)
						.setTitle(R.string.user_action_required)
						.setMessage(R.string.ask_install_render_library_text)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								installRenderLibrary();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		}
	}

	/**
	 * Compares canonical paths, so symlinks and ".." are resolved before the prefix test. The
	 * trailing separator stops a sibling such as "<dataDir>x" from matching "<dataDir>".
	 */
	private boolean isInPrivateStorage(File file) throws IOException {
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dataDir);
	}

	/**
	 * Proceeds only if the library is installed or a network connection exists. The listener
	 * updates the progress dialog, then starts DocumentLoader on success or shows an error on
	 * failure.
	 */
	private void installRenderLibrary() {
		if (pdfDocument.isInstalled() || NetworkUtils.isNetworkConnected(ActivityPreviewFilesPDF.this)) {
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.processing));
			// For ModpdfiumDocument, setting the listener is what starts the engine's install.
			pdfDocument.setRenderListener(new RenderListener() {
				@Override
				public void onProgress(int value) {
					progressDialog.setMessage(String.format(getString(R.string.processing_), value));
				}

				@Override
				public void onFinished(boolean result) {
					progressDialog.dismiss();
					if (result) {
						new DocumentLoader().start();
					} else {
						showError(getString(R.string.cant_install_render_library__unknown_error));
					}
				}
			});
		} else {
			new AlertDialog.Builder(ActivityPreviewFilesPDF.this)
					.setMessage(R.string.no_internet_text)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	@Override
	protected PageRenderer createPreviewPart(int pageIndex) {
		// Preview pages never mask the non-printable margins and keep the printer's separate
		// horizontal and vertical resolutions.
		return new PdfPagePreview(this.pdfDocument, pageIndex, marginOptions, false, false, getCurrentPrinter());
	}

	@Override
	protected PageRenderer createPrintPart(int pageIndex) {
		// Print pages may mask the margins and use the horizontal resolution for both axes.
		return new PdfPagePreview(this.pdfDocument, pageIndex, marginOptions, true, true, getCurrentPrinter());
	}

	/**
	 * Renders one page into a Picture the size of the paper at the render resolution, caches it
	 * for renderFragment and drops it in release.
	 */
	private static class PdfPagePreview extends PageRenderer {

		private final PdfDocument document;
		private final int pageIndex;
		private Picture picture;
		private final List<NameValuePair> scaleOptions;
		private final boolean showMargins;
		private int renderWidthDpi;
		private int renderHeightDpi;
		private int printWidth;
		private int printHeight;
		/**
		 * The printable area in render pixels; renderPicture uses it as the fit-to-page target and
		 * as the margin mask.
		 */
		Rect bounds;

		private PdfPagePreview(PdfDocument document, int pageIndex, List<NameValuePair> scaleOptions, boolean showMargins, boolean forPrinting, PrinterBase printer) {
			this.document = document;
			this.pageIndex = pageIndex;
			this.scaleOptions = scaleOptions;
			this.showMargins = showMargins;

			// Defaults apply when there is no printer: 300 dpi, with paper sizes treated as
			// 1/72-inch units. For example, 612 × 300 / 72 = 2550 pixels wide.
			this.renderWidthDpi = 300;
			this.renderHeightDpi = 300;
			this.printWidth = ActivityPreviewFilesPDF.paperWidth * this.renderWidthDpi / 72;
			this.printHeight = ActivityPreviewFilesPDF.paperHeight * this.renderHeightDpi / 72;
			this.bounds = new Rect(0, 0, this.printWidth, this.printHeight);

			// Printer values replace the defaults. If a call throws, the exception is logged and
			// fields already set keep their new values.
			if (printer != null) {
				try {
					this.renderWidthDpi = printer.getDriverContext().getHorizontalResolution();
					this.renderHeightDpi = forPrinting ? this.renderWidthDpi : printer.getDriverContext().getVerticalResolution();
					this.printWidth = printer.getDriverContext().getPaperWidth() * this.renderWidthDpi / 72;
					this.printHeight = printer.getDriverContext().getPaperHeight() * this.renderHeightDpi / 72;
					Rect rect = printer.getDriverContext().getPrintableArea();
					this.bounds = new Rect(rect.left * this.renderWidthDpi / 72, rect.top * this.renderHeightDpi / 72, rect.right * this.renderWidthDpi / 72, rect.bottom * this.renderHeightDpi / 72);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}

		/**
		 * Draws the cached picture into a white bitmap of dstRect's size, shifted so the
		 * fragment's corner lands at the origin. Pictures wider than tall are turned 90 degrees
		 * first.
		 */
		@Override
		public Bitmap renderFragment(Rect dstRect) {
			if (picture == null) {
				picture = renderPicture();
			}

			boolean rotate = picture.getWidth() > picture.getHeight();
			Bitmap bitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.rotate(rotate ? 90f : 0);
			canvas.translate(-(rotate ? dstRect.top : dstRect.left), -(rotate ? dstRect.right : dstRect.top));
			canvas.drawPicture(picture);
			return bitmap;
		}

		/**
		 * Opens the page, swaps the resolutions and paper dimensions for pages wider than tall,
		 * and picks the destination rectangle from the options. It then rasterises the page and
		 * stretches it into that rectangle, optionally whitening everything outside the printable
		 * area.
		 */
		@Override
		public Picture renderPicture() {
			try {
				PrintHandConfig.reclaimMemory();

				document.openPage(pageIndex);

				int pdfWidth = document.getPageWidth();
				int pdfHeight = document.getPageHeight();
				// For example, an 842 × 595 page counts as landscape, so the picture is
				// printHeight wide and printWidth tall.
				boolean rotate = pdfWidth > pdfHeight;
				int width = (rotate ? renderHeightDpi : renderWidthDpi) * pdfWidth / 72;
				int height = (rotate ? renderWidthDpi : renderHeightDpi) * pdfHeight / 72;
				int pictureWidth = rotate ? printHeight : printWidth;
				int pictureHeight = rotate ? printWidth : printHeight;

				// Moves the printable area into landscape coordinates: top and bottom become left
				// and right, and x distances are measured from the paper's right edge. With
				// printWidth 2550, left 75 and right 2475, the new top is 75 and the new bottom
				// 2475.
				Rect rect = rotate ? new Rect(bounds.top, printWidth - bounds.right, bounds.bottom, printWidth - bounds.left) : new Rect(bounds);

				// Both values stay 0 when their keys are absent from the option list.
				int pageScale = 0;
				int scale = 0;
				for (NameValuePair nameValuePair : scaleOptions) {
					switch (nameValuePair.getKey()) {
						case "scale":
							scale = nameValuePair.getValue();
							break;

						case "page_scale":
							pageScale = nameValuePair.getValue();
							break;
					}
				}

				// With "page_scale" 1 the page keeps its own size at the render resolution,
				// anchored at the origin. Otherwise "scale" 1 targets the printable area, and any
				// other value targets the whole paper.
				Rect rect2 = null;
				if (pageScale == 1) {
					rect2 = new Rect(0, 0, width, height);
				} else {
					if (scale == 1) {
						rect2 = new Rect(rect);
					} else {
						rect2 = new Rect(0, 0, pictureWidth, pictureHeight);
					}
				}

				// Masking applies only to print renderers, and only when "show_pr_margins" is set
				// to 1.
				boolean b = false;
				if (showMargins) {
					for (NameValuePair nameValuePair : scaleOptions) {
						if (nameValuePair.getKey().equals("show_pr_margins")) {
							b = nameValuePair.getValue() == 1;
							break;
						}
					}
				}

				Picture picture = new Picture();
				Canvas canvas = picture.beginRecording(pictureWidth, pictureHeight);
				canvas.drawColor(Color.WHITE);

				// The page is always rasterised at 200 dpi, whatever the render resolution; a 612
				// × 792 point page gives a 1700 × 2200 bitmap, which drawBitmap then stretches to
				// rect2.
				Bitmap bitmap = Bitmap.createBitmap(200 * pdfWidth / 72, 200 *  pdfHeight / 72, Bitmap.Config.ARGB_8888);
				document.renderPage(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
				// The page is closed as soon as its pixels are in the bitmap, freeing the
				// backend's single open-page slot for the next renderer.
				document.closePage();

				canvas.drawBitmap(bitmap, null, rect2, new BitmapPaint());

				// Four white strips cover the area above, left of, below and right of the
				// printable rectangle.
				if (b) {
					Paint paint = new BitmapPaint();
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.FILL);

					canvas.drawRect(0, 0, pictureWidth, rect.top, paint);
					canvas.drawRect(0, 0, rect.left, pictureHeight, paint);
					canvas.drawRect(0, rect.bottom, pictureWidth, pictureHeight, paint);
					canvas.drawRect(rect.right, 0, pictureWidth, pictureHeight, paint);
				}

				picture.endRecording();
				return picture;
			} catch (Exception e) {
				ErrorLogger.log(e);
				return null;
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
				return null;
			}
		}

		/**
		 * Drops the cached picture, so the next renderFragment renders the page again.
		 */
		@Override
		public void release() {
			this.picture = null;
		}
	}

	/**
	 * Opens the document off the UI thread. A status of 1 shows a password dialog whose OK button
	 * stores the password and starts a fresh loader. Every outcome ends with a refresh, a header
	 * update, hiding the progress dialog and, once per activity, an automatic print.
	 */
	class DocumentLoader extends Thread {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(getResources().getString(R.string.processing));
				}
			});

			try {
				// Prefers the cached or direct file from openDocument and falls back to filePath
				// as passed in the intent.
				int status = pdfDocument.open(ParcelFileDescriptor.open(cachedFile != null ? cachedFile : new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY));
				// Status 2 is turned into an exception so it reaches the internal-error dialog
				// below.
				if (status == 2) {
					throw new Exception("Failed open pdf document");
				} else if (status == 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ActivityPreviewFilesPDF.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// display dialog with the requirement to enter password
									final View view = LayoutInflater.from(ActivityPreviewFilesPDF.this).inflate(R.layout.dialog_authorization, null);
									view.findViewById(R.id.login_label).setVisibility(View.GONE);
									view.findViewById(R.id.login_edit).setVisibility(View.GONE);

									new AlertDialog.Builder(ActivityPreviewFilesPDF.this).setTitle(R.string.password_required).setView(view).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											EditText editText = (EditText) view.findViewById(R.id.password_edit);
											pdfDocument.setPassword(editText.getText().toString());
											new DocumentLoader().start();
										}

									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											hideProgress();
										}
									}).create().show();
								}
							});
						}
					});
				} else {
					// The page count is read only after a successful open.
					totalPages = pdfDocument.getPageCount();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showError(getString(R.string.internal_error));
					}
				});

			}

			// Runs after every outcome; printStarted keeps an automatic print from starting twice.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshPreview();
					updateHeader();
					ActivityPreviewFilesPDF.this.hideProgress();
					if (isAutoPrint(getIntent()) && !printStarted) {
						printStarted = true;
						startPrint();
					}
				}
			});
		}
	}

	/**
	 * Gives the install listener a type of its own so it can be passed to the engine's install
	 * call, which expects a plugin.PreferenceListener.
	 */
	public interface RenderListener extends plugin.PreferenceListener {
	}

	/**
	 * Backend for opening, measuring and rasterising PDF pages; each implementation keeps at most
	 * one page open at a time.
	 */
	public interface PdfDocument {
		int getPageCount();
		boolean shouldScaleForPrinting();
		void setRenderListener(RenderListener renderListener);
		boolean isReady();
		int open(ParcelFileDescriptor parcelFileDescriptor) throws IOException;
		boolean isInstalled();
		void openPage(int pageIndex);
		int getPageWidth();
		int getPageHeight();
		void closePage();
		void close();
		void renderPage(Bitmap bitmap, int startX, int startY, int drawSizeX, int drawSizeY);
		void setPassword(String password);
	}

	/**
	 * Forwards every call to the Modpdfium singleton. documentHandle holds the open page's index
	 * and is -1 when no page is open.
	 */
	public static class ModpdfiumDocument implements PdfDocument {
		private int documentHandle = -1;
		private final plugin.PrinterPreferences engine;
		private String password = null;

		public ModpdfiumDocument(plugin.PrinterPreferences engine) {
			this.engine = engine;
		}

		@Override
		public int getPageCount() {
			return Modpdfium.INSTANCE.getPageCount();
		}

		@Override
		public boolean shouldScaleForPrinting() {
			return true;
		}

		@Override
		public void setRenderListener(RenderListener listener) {
			engine.install(listener);
		}

		@Override
		public boolean isReady() {
			return engine.isInstalled();
		}

		/**
		 * Blocks the calling thread until the suspending openDocument finishes. Status -1 (also
		 * used for an interrupt or a failed library load) maps to 2, status -2 to 1, and anything
		 * else to 0.
		 */
		@Override
		public int open(ParcelFileDescriptor parcelFileDescriptor) {
			// 2: the document can't be opened, 1: a password is required
			// The built binding opens a file: the descriptor's file, through the process's fd links.
			final File libDir = new File(engine.getLibraryPath());
			// A path to the already open descriptor, so the binding reads the same file without
			// knowing its real location.
			final File document = new File("/proc/self/fd/" + parcelFileDescriptor.getFd());
			final String documentPassword = password;
			long status;
			try {
				// The password set by the dialog is captured here, so a retry after a password
				// prompt passes it to the binding.
				status = (Long) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> Modpdfium.INSTANCE.openDocument(libDir, document, documentPassword, continuation));
			} catch (InterruptedException e) {
				ErrorLogger.log(e);
				status = -1;
			} catch (UnsatisfiedLinkError e) {
				// The library pack's files are there but do not load: the document can't be opened.
				ErrorLogger.log(e);
				status = -1;
			}
			if (status == -1) {
				return 2;
			} else if (status == -2) {
				return 1;
			}

			return 0;
		}

		@Override
		public boolean isInstalled() {
			return engine.isInstalled();
		}

		@Override
		public int getPageWidth() {
			// Passing 72 asks for the width in 1/72-inch units, the same units renderPicture
			// divides by 72.
			return Modpdfium.INSTANCE.getPageWidth(documentHandle, 72);
		}

		@Override
		public void openPage(int pageIndex) {
			// The page index itself is used as the handle for every later page call.
			documentHandle = pageIndex;
			Modpdfium.INSTANCE.openPage(pageIndex);
		}

		@Override
		public int getPageHeight() {
			return Modpdfium.INSTANCE.getPageHeight(documentHandle, 72);
		}

		@Override
		public void closePage() {
			Modpdfium.INSTANCE.closePage(documentHandle);
			documentHandle = -1;
		}

		@Override
		public void close() {
			Modpdfium.INSTANCE.close();
		}

		@Override
		public void renderPage(Bitmap bitmap, int startX, int startY, int drawSizeX, int drawSizeY) {
			// The start offsets are passed negated, so a positive start shifts the drawn page up
			// and to the left.
			Modpdfium.INSTANCE.renderPage(documentHandle, bitmap, -startX, -startY, drawSizeX, drawSizeY);
		}

		@Override
		public void setPassword(String password) {
			this.password = password;
		}
	}

	/**
	 * Uses the platform PdfRenderer, so it is always ready and installed. Passwords are ignored,
	 * and open either returns 0 or throws.
	 */
	@SuppressLint("NewApi")
	public static class SystemPdfDocument implements PdfDocument {

		PdfRenderer renderer = null;
		PdfRenderer.Page page = null;

		@Override
		public int getPageCount() {
			return renderer.getPageCount();
		}

		@Override
		public boolean shouldScaleForPrinting() {
			return renderer.shouldScaleForPrinting();
		}

		@Override
		public void setRenderListener(RenderListener renderListener) {
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public int open(ParcelFileDescriptor parcelFileDescriptor) throws IOException {
			// A constructor failure propagates to DocumentLoader, which shows the internal-error
			// dialog.
			renderer = new PdfRenderer(parcelFileDescriptor);
			return 0;
		}

		@Override
		public boolean isInstalled() {
			return true;
		}

		@Override
		public int getPageWidth() {
			// PdfRenderer reports page sizes in points, matching the 72-based arithmetic in
			// renderPicture.
			return page.getWidth();
		}

		@Override
		public void openPage(int pageIndex) {
			page = renderer.openPage(pageIndex);
		}

		@Override
		public int getPageHeight() {
			return page.getHeight();
		}

		@Override
		public void closePage() {
			// Safe to call when no page is open; page is null afterwards either way.
			if (page != null) {
				page.close();
			}
			page = null;
		}

		@Override
		public void close() {
			if (renderer != null) {
				renderer.close();
			}
			renderer = null;
		}

		@Override
		public void renderPage(Bitmap bitmap, int startX, int startY, int drawSizeX, int drawSizeY) {
			// Scales the page's point size to the requested pixel size, then shifts by the start
			// offset; a 612-point-wide page drawn 1700 pixels wide scales by about 2.78.
			Matrix matrix = new Matrix();
			matrix.postScale((float)drawSizeX / page.getWidth(), (float)drawSizeY / page.getHeight());
			matrix.postTranslate(-startX, -startY);
			page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
		}

		@Override
		public void setPassword(String password) {
		}
	}
}
