/*
 * Keeps cached values as plain files in one folder, with no journal. An entry exists when all of
 * its value files exist, and its recency is each file's last-modified time, which get updates.
 * edit reserves a key in the editing set, the Editor writes ".tmp" files, and commit renames them
 * into place and then trims the folder. Every step that touches the shared state is synchronized
 * on the cache, and a closed cache rejects get and edit.
 */
package com.torrofen.printhand.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A disk cache in one folder, bounded by the total size of its files: each entry is
 * {@code valueCount} files named "&lt;key&gt;.&lt;index&gt;" (keys are file-name safe, e.g. the
 * MD5 hex {@link ImageCache} makes). An entry is written to temporary files and appears only when
 * its editor commits; reading an entry marks it used, and after each commit the least recently
 * used entries are deleted until the folder is within the bound. A cache opened with another app
 * version or value count than the folder was written with starts empty.
 */
public class DiskCache {

	private static final String VERSION_FILE = "cache.version";
	private static final String TEMP_SUFFIX = ".tmp";

	private final File directory;
	private final int valueCount;
	private final long maxSize;
	/**
	 * Keys with an open editor. completeEdit's finally block removes them, and trimToSize skips
	 * them so an entry being written keeps its files.
	 */
	private final Set<String> editing = new HashSet<>();
	/**
	 * Set only by delete; calling open again makes a new instance.
	 */
	private boolean closed;

	private DiskCache(File directory, int valueCount, long maxSize) {
		this.directory = directory;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
	}

	/** Opens (making it when needed) the cache in {@code directory}. */
	public static DiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		if (valueCount <= 0 || maxSize <= 0) {
			throw new IllegalArgumentException("valueCount and maxSize must be positive");
		}
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Can't make the cache folder " + directory);
		}
		// For example, app version 3 with 2 values is stored as "3\n2\n"; any difference, or a
		// missing file, wipes the folder.
		String version = appVersion + "\n" + valueCount + "\n";
		File versionFile = new File(directory, VERSION_FILE);
		String stored = versionFile.exists() ? readString(versionFile) : null;
		if (!version.equals(stored)) {
			// This also removes the old version file, which is written again right after.
			deleteContents(directory);
			try (OutputStream out = new FileOutputStream(versionFile)) {
				out.write(version.getBytes(StandardCharsets.UTF_8));
			}
		} else {
			// Unfinished writes of an earlier run are dropped.
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().endsWith(TEMP_SUFFIX)) {
						file.delete();
					}
				}
			}
		}
		return new DiskCache(directory, valueCount, maxSize);
	}

	private static String readString(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// Reads at most 256 bytes, enough for the two numbers; an empty file gives "", which
			// never matches.
			byte[] data = new byte[(int) Math.min(file.length(), 256)];
			int len = in.read(data);
			return len > 0 ? new String(data, 0, len, StandardCharsets.UTF_8) : "";
		}
	}

	private static void deleteContents(File directory) throws IOException {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			// A failed delete counts only if the file is still there; subfolders are emptied first
			// because a folder must be empty before it can be deleted.
			if (!file.delete() && file.exists()) {
				throw new IOException("Can't delete " + file);
			}
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("The cache is closed");
		}
	}

	private File valueFile(String key, int index) {
		return new File(directory, key + "." + index);
	}

	/** The entry of {@code key}; null when there is none (or it is being written for the first time). */
	public synchronized Snapshot get(String key) throws IOException {
		checkOpen();
		File[] files = new File[valueCount];
		long now = System.currentTimeMillis();
		for (int i = 0; i < valueCount; i++) {
			files[i] = valueFile(key, i);
			// Every value must exist: one missing file, or only temp files from a first write,
			// means there is no entry.
			if (!files[i].isFile()) {
				return null;
			}
		}
		// Touching every file marks the entry as used, which moves it to the back of trimToSize's
		// oldest-first order.
		for (File file : files) {
			file.setLastModified(now);
		}
		return new Snapshot(files);
	}

	/** An editor for the entry of {@code key}; null while another editor of it is open. */
	public synchronized Editor edit(String key) throws IOException {
		checkOpen();
		// Set.add returns false for a key already reserved, so a second editor is refused instead
		// of sharing the temp files.
		if (!editing.add(key)) {
			return null;
		}
		return new Editor(key);
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	/** Closes the cache and deletes every entry. */
	public synchronized void delete() throws IOException {
		closed = true;
		editing.clear();
		deleteContents(directory);
	}

	private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
		try {
			// After delete the folder is already empty, so nothing is stored.
			if (closed) {
				return;
			}
			for (int i = 0; i < valueCount; i++) {
				File temp = editor.tempFile(i);
				// One missing temp file fails the whole entry, so a partial entry is never stored.
				if (!success || !temp.isFile()) {
					temp.delete();
					success = false;
				}
			}
			if (success) {
				for (int i = 0; i < valueCount; i++) {
					File target = valueFile(editor.key, i);
					// The old value is deleted first so the rename doesn't meet an existing file.
					target.delete();
					if (!editor.tempFile(i).renameTo(target)) {
						throw new IOException("Can't store " + target);
					}
				}
				// Runs under this same lock, so the editing set that trimToSize checks is current.
				trimToSize();
			} else {
				for (int i = 0; i < valueCount; i++) {
					editor.tempFile(i).delete();
				}
			}
		} finally {
			// Runs even when a rename throws, so the key can be edited again.
			editing.remove(editor.key);
		}
	}

	/** Deletes the least recently used entries until the folder is within the bound. */
	private void trimToSize() {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		List<File> values = new ArrayList<>();
		for (File file : files) {
			String name = file.getName();
			// Counts only value files; the version file and unfinished temp files are outside the
			// bound.
			if (file.isFile() && !name.equals(VERSION_FILE) && !name.endsWith(TEMP_SUFFIX)) {
				values.add(file);
				size += file.length();
			}
		}
		if (size <= maxSize) {
			return;
		}
		File[] byAge = values.toArray(new File[0]);
		// Sorted with the oldest last-modified time first.
		Arrays.sort(byAge, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		for (File file : byAge) {
			if (size <= maxSize) {
				break;
			}
			String name = file.getName();
			// Strips the value index: "ab12.1" gives the key "ab12".
			String key = name.substring(0, Math.max(0, name.lastIndexOf('.')));
			if (editing.contains(key)) {
				continue;
			}
			// Deletes every value of the key, so no half entry remains; later files of the same
			// key in the sorted list then fail to delete and subtract nothing. For example, with a
			// bound of 100 and an older 60-byte entry plus a newer 50-byte one, the size of 110
			// drops to 50 once the older entry goes.
			for (int i = 0; i < valueCount; i++) {
				File value = valueFile(key, i);
				long length = value.length();
				if (value.delete()) {
					size -= length;
				}
			}
		}
	}

	/** The files of one entry, as it was when read. */
	public static class Snapshot {

		private final File[] files;

		Snapshot(File[] files) {
			this.files = files;
		}

		/** Reads value {@code index} of the entry. */
		public InputStream getInputStream(int index) throws IOException {
			// Opens the file on each call; the caller closes the stream.
			return new FileInputStream(files[index]);
		}
	}

	/** Writes one entry; it appears when {@link #commit()} is called. */
	public class Editor {

		private final String key;

		Editor(String key) {
			this.key = key;
		}

		/**
		 * Temp names end in TEMP_SUFFIX, which open sweeps away and trimToSize ignores.
		 */
		File tempFile(int index) {
			return new File(directory, key + "." + index + TEMP_SUFFIX);
		}

		/** A stream writing value {@code index} of the entry. */
		public OutputStream newOutputStream(int index) throws IOException {
			// Only indices below valueCount name values of the entry.
			if (index < 0 || index >= valueCount) {
				throw new IllegalArgumentException("No value " + index);
			}
			return new FileOutputStream(tempFile(index));
		}

		/** Makes the written values the entry (every value must have been written). */
		public void commit() throws IOException {
			completeEdit(this, true);
		}
	}
}
