/*
 * Drives one native rendering engine through static calls on a single private instance.
 * openDocument waits until any earlier document is closed, loads the library once, and sets up
 * fonts and a viewer. It then blocks until native callbacks to progress or passwordRequired store
 * openResult and release progressLatch. openLatch is held while a document stays open, and
 * closeDocument or a failed open releases it.
 */
package com.torrofen.printhand.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class K2Render {

	/**
	 * The native getPageImageSize call sets these, and they are read straight after it.
	 */
	public int width = 0;
	public int height = 0;
	
	private static volatile boolean libraryLoaded;
	private static CountDownLatch progressLatch = null;
	private static CountDownLatch openLatch;
	
	/**
	 * Written by the callbacks or by a failed openFile, and returned by openDocument.
	 */
	private static int openResult = 0;
	private static String password = null;
	
	private final static K2Render instance = new K2Render();
	
	private K2Render() {
	}
	
	public final static int RESULT_OK = 0;
	public final static int RESULT_NEED_PASSWORD = -1;
	
	public static int getPageWidth(int page) {
		instance.setDisplayDpi(72);
		// Callers count pages from 0 and the engine counts from 1; at 72 dpi the size comes out in
		// 72-per-inch units.
		instance.getPageImageSize(page + 1, 100);
		return instance.width;
	}
	
	public static int getPageHeight(int page) {
		instance.setDisplayDpi(72);
		instance.getPageImageSize(page + 1, 100);
		return instance.height;
	}
	
	public static int getPagesCount() {
		return instance.getPageCount();
	}
	
	public static void closeDocument() {
		instance.closeFile();
		instance.deleteViewer();
		if (openLatch != null) {
			openLatch.countDown();
		}
	}
	
	public static void passwordRequired() {
		// Without a password, or when the engine rejects it, the open ends with
		// RESULT_NEED_PASSWORD; an accepted password leaves the wait running.
		if (password == null || instance.setPassword(password) != 0) {
			openResult = RESULT_NEED_PASSWORD;
			if (progressLatch != null) {
				progressLatch.countDown();
			}
		}
	}
	
	public static void progress(int percent, boolean hasEdges, int errorCode) {
		// Only a finished analysis or an error ends the wait, and with hasEdges and errorCode 0
		// the result is RESULT_OK.
		if (hasEdges || errorCode != 0) {
			openResult = errorCode;
			if (progressLatch != null) {
				progressLatch.countDown();
			}
		}
	}
	
	@SuppressLint("UnsafeDynamicallyLoadedCode")
	public static int openDocument(File libSrcDir, File[] defaultFontFiles, File viewerStorageDir, File documentFile, String password) {
		// Wait until previous document is getting closed
		if (openLatch != null) {
			try {
				openLatch.await();
			} catch (InterruptedException e) { }
		}

		// Load native library (if not loaded before); a link error leaves no latch for the next open to wait on
		if (!libraryLoaded) {
			System.load(new File(libSrcDir, "libk2renderJNI.so").getAbsolutePath());
			libraryLoaded = true;
		}
		openLatch = new CountDownLatch(1);
		
		// Configure render engine
		String[] fontFilePaths = new String[defaultFontFiles.length];
		for (int i = 0; i < fontFilePaths.length; i++) {
			fontFilePaths[i] = defaultFontFiles[i].getAbsolutePath();
		}
		instance.init(fontFilePaths);
		instance.createViewer(viewerStorageDir.getAbsolutePath(), Integer.MAX_VALUE);

		// Start document analysis
		K2Render.password = password;
		progressLatch = new CountDownLatch(1);
		// A callback during openFile has already set openResult, so only a failed open sets it here.
		int opened = instance.openFile(documentFile.getAbsolutePath());
		if (opened == RESULT_OK) {
			// Awaiting analysis to complete
			try {
				progressLatch.await();
			} catch (InterruptedException e) {
			}
		} else {
			openResult = opened;
		}
		
		// In case of error just unload engine
		if (openResult != RESULT_OK) {
			instance.deleteViewer();
			if (openLatch != null) {
				openLatch.countDown();
			}
		}
		
		return openResult;
	}

	public static void renderPageToBitmap(int page, Bitmap bitmap, int bmpX, int bmpY, int bmpWidth, int bmpHeight) {
		int pageWidth = getPageWidth(page);
		int pageHeight = getPageHeight(page);
		// For a 612 x 792 page and a 1275 x 1650 target, both values come out as 150, so the page
		// renders directly.
		int dpiX = bmpWidth * 72 / pageWidth;
		int dpiY = bmpHeight * 72 / pageHeight;
		
		if (dpiX < 50 || dpiX != dpiY) {
			// Render at a common dpi into a buffer, then scale into the target bitmap
			int dpi = Math.max(50, Math.max(dpiX, dpiY));
			// Offsets are scaled to the buffer's dpi, and the buffer is as large as the bitmap
			// would be at that dpi, for example 300 * 50 / 35 = 428 px wide.
			int x = bmpX * dpi / dpiX;
			int y = bmpY * dpi / dpiY;
			Bitmap buffer = Bitmap.createBitmap(bitmap.getWidth() * dpi / dpiX, bitmap.getHeight() * dpi / dpiY, Bitmap.Config.ARGB_8888);
			buffer.eraseColor(Color.WHITE);
			
			instance.setDisplayDpi(dpi);
			instance.createPageImage(page + 1, 100, x, y, buffer);
			
			Canvas canvas = new Canvas(bitmap);
			// The whole buffer is drawn scaled onto the whole bitmap, so unequal horizontal and
			// vertical dpi both end up at the bitmap size.
			canvas.drawBitmap(buffer, new Rect(0, 0, buffer.getWidth(), buffer.getHeight()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		} else {
			instance.setDisplayDpi(dpiX);
			instance.createPageImage(page + 1, 100, bmpX, bmpY, bitmap);
		}	
	}
	
	private native int init(String[] defaultFontFilePaths);
	private native int createViewer(String dir, int maxImgCount);
	private native int deleteViewer();
	private native int openFile(String fileName);
	private native void closeFile();
	private native int getPageCount();
	private native void getPageImageSize(int page, int format);
	private native int createPageImage(int page, int format, int x, int y, Bitmap bitmap);
	private native void setDisplayDpi(int dpi);
	private native int setPassword(String pwdUTF8);
}
