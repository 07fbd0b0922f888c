/*
 * Works out the folders the print engine reads and writes, all under the app's own storage except
 * the shared storage root. Every folder a pack or temp getter returns goes through makeDir, so it
 * exists whenever it could be created. The temp folder can also be emptied of its loose files
 * first. The four one-line methods near the end only forward to the main getters under other
 * names.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders of the print engine. A driver pack (drv_hplip, drv_gutenprint, lib_k2render ...) lives
 * where the app's library manager unpacks it: its programs and native libraries in
 * {@code filesDir/<pack>}, its data (PPD files, driver data) in {@code externalFilesDir/<pack>}.
 * Every folder is created when it is asked for.
 */
public final class DirectoryUtils {

	private DirectoryUtils() {
	}

	/**
	 * The folder for temporary files: the app's external cache folder when {@code external} is set
	 * and external storage is there, else its internal cache folder. With {@code clean} the files
	 * left in it are deleted first.
	 */
	public static File getTempDir(Context context, boolean external, boolean clean) {
		// getExternalCacheDir gives null when external storage is not available. That case and
		// external set to false both fall back to the internal cache.
		File dir = external ? context.getExternalCacheDir() : null;
		if (dir == null) {
			dir = context.getCacheDir();
		}
		makeDir(dir);
		if (clean) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					// Only plain files are deleted. Subfolders and their contents stay, and a file
					// that cannot be deleted is passed over without notice.
					if (file.isFile()) {
						file.delete();
					}
				}
			}
		}
		return dir;
	}

	/** The root of the shared external storage, where older versions kept their files. */
	public static File getStorageRoot() {
		return Environment.getExternalStorageDirectory();
	}

	/** The folder of a driver pack's programs and native libraries: {@code filesDir/<packName>}. */
	public static File getExecutableDir(Context context, String packName) {
		return makeDir(new File(context.getFilesDir(), packName));
	}

	/**
	 * The folder of a driver pack's data: {@code externalFilesDir/<packName>}, or the internal pack
	 * folder when external storage is not there.
	 */
	public static File getDataDir(Context context, String packName) {
		File root = context.getExternalFilesDir(null);
		// With no external storage, a pack's data shares the folder of its programs, so getDataDir
		// and getExecutableDir return the same folder.
		if (root == null) {
			return getExecutableDir(context, packName);
		}
		return makeDir(new File(root, packName));
	}

	public static File getTempDirectory(Context context, boolean external, boolean clean) { return getTempDir(context, external, clean); }
	public static File getStorageDir(Context context, boolean external, boolean clean) { return getTempDir(context, external, clean); }
	public static File getDirectory(Context context, String packName) { return getExecutableDir(context, packName); }
	public static File getLibDir(Context context, String packName) { return getExecutableDir(context, packName); }

	private static File makeDir(File dir) {
		if (!dir.exists()) {
			// mkdirs also creates any missing parent folders.
			dir.mkdirs();
		}
		return dir;
	}
}
