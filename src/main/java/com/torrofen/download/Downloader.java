/*
 * Turns the LibraryManager's callback-driven load into a blocking call. download builds the pack
 * id from type and name and starts the load. It passes each reported progress to the listener and
 * waits on a latch until a callback brings a result. A false result becomes an IOException naming
 * the caller's tag, the pack id and the version asked for. The url and fileName arguments are
 * never read, and version only appears in that message.
 */
package com.torrofen.download;

import android.content.Context;

import com.torrofen.printhand.App;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import app.assetdownload.LibraryManager;
import kotlin.Unit;

/**
 * Fetches a library pack ("lib" + "_" + name, e.g. lib_k2render) and unpacks it into its folders,
 * through the app's LibraryManager, which knows where the packs are served. download blocks until
 * the pack is in place, so it must run off the main thread.
 */
public class Downloader {

	public interface ProgressListener {
		/** Percent done, 0..100. */
		void onProgress(int progress);
	}

	private final Context context;
	private final String tag;

	/**
	 * @param tag the caller's name, used in error messages
	 */
	public Downloader(Context context, String tag) {
		// The application context is kept because download casts it to App to reach the
		// LibraryManager. An activity context could not be cast that way.
		this.context = context.getApplicationContext();
		this.tag = tag;
	}

	/**
	 * @param type    kind of pack ("lib", "drv")
	 * @param version the version wanted; the pack served is the app's current one
	 * @param url     where to fetch from; null lets LibraryManager use its own sources
	 * @param fileName the main file of the pack (unused: the pack says what it holds)
	 * @throws IOException when the pack could not be fetched or unpacked
	 */
	public void download(String type, String name, String version, String url, String fileName,
			final ProgressListener listener) throws IOException, InterruptedException {
		String libId = type + "_" + name;
		LibraryManager manager = ((App) context).getFileManager();
		// Counted down once, by the first callback whose result is non-null; callbacks with only
		// progress leave it standing.
		final CountDownLatch done = new CountDownLatch(1);
		// Holds the result set by the callback's thread for the thread waiting in await; it stays
		// false unless a result of true arrives.
		final AtomicBoolean ok = new AtomicBoolean(false);
		manager.load(libId, (progress, result) -> {
			if (progress != null && listener != null) {
				listener.onProgress(progress);
			}
			if (result != null) {
				ok.set(result);
				done.countDown();
			}
			return Unit.INSTANCE;
		});
		done.await();
		if (!ok.get()) {
			throw new IOException(tag + ": cannot install " + libId + " " + version);
		}
	}
}
