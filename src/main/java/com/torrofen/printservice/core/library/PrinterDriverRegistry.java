/*
 * Reads the pack list from the bundled asset and from a list file the app keeps, making one
 * PrinterDriverRegistry per line with its folder under the app's files folder. Whether a pack is
 * installed is decided only by the marker file in that folder, so remove here only deletes that
 * marker. An installed pack's backend list is parsed on demand into DriverEntry objects, which
 * buildEntryMap indexes by lower-case model word. Nothing is cached: every lookup reads the lists
 * again.
 */
package com.torrofen.printservice.core.library;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A library pack as the pack list describes it, with the backends it holds once installed.
 * <p>
 * The pack list is read from the app's assets ({@value #LIST_ASSET}) and from the list the app keeps
 * among its files ({@value #LIST_FILE}); one pack a line: {@code name|type|title|main|source}, where
 * main is "true" for the main pack of its type and source is where the pack's archive is (a file
 * path, or "asset:" and a path in the assets; empty: the asset {@code printservice/<name>.zip}).
 * An installed pack lists its backends in {@value #BACKENDS_FILE}, one a line:
 * {@code backend|vendor|model words (;)|device name ({address} is replaced)|excluded model words (;)}.
 */
public class PrinterDriverRegistry implements PrinterBackend {

	public static final String LIST_ASSET = "printservice/libraries.list";
	public static final String LIST_FILE = "libraries.list";
	public static final String BACKENDS_FILE = "backends.list";
	/** Written into a pack's folder once all its files are there. */
	public static final String INSTALLED_MARK = ".installed";
	/** The type of the scan library packs. */
	public static final String TYPE_SANE = "SANE";

	private final String name;
	private final String type;
	private final String title;
	private final boolean main;
	private final String source;
	private final String path;

	/**
	 * Package-private: packs are made only by the list reader below.
	 */
	PrinterDriverRegistry(String name, String type, String title, boolean main, String source, String path) {
		this.name = name;
		this.type = type;
		this.title = title;
		this.main = main;
		this.source = source;
		this.path = path;
	}

	/** The folder packs are installed into, one sub-folder each (as DirectoryUtils.getExecutableDir names them). */
	public static File getLibrariesDir(Context context) {
		// Packs sit directly under the app's files folder, beside the kept list file.
		return context.getFilesDir();
	}

	/**
	 * Reads the pack list.
	 * @param type only packs of this type, or all when null
	 * @param installedOnly only packs that are installed
	 */
	public static List<PrinterDriverRegistry> loadList(Context context, String type, boolean installedOnly) throws IOException {
		// Keyed by pack name in first-read order, so a later line of the same name replaces the
		// earlier pack but keeps its place.
		Map<String, PrinterDriverRegistry> packs = new LinkedHashMap<String, PrinterDriverRegistry>();
		// list may return null; the asset list is opened only when it is really there, so a
		// missing asset does not make open throw.
		String[] assets = context.getAssets().list("printservice");
		// The name looked for is LIST_ASSET without its folder prefix.
		if (assets != null && Arrays.asList(assets).contains(LIST_ASSET.substring("printservice/".length()))) {
			readList(context, context.getAssets().open(LIST_ASSET), packs);
		}
		File listFile = new File(context.getFilesDir(), LIST_FILE);
		if (listFile.exists()) {
			// a pack in the kept list replaces the one of the same name from the assets
			readList(context, new FileInputStream(listFile), packs);
		}
		List<PrinterDriverRegistry> result = new ArrayList<PrinterDriverRegistry>();
		for (PrinterDriverRegistry pack : packs.values()) {
			// A null type keeps every type; installedOnly checks each pack's marker on disk.
			if ((type == null || type.equals(pack.type)) && (!installedOnly || pack.isInstalled())) {
				result.add(pack);
			}
		}
		return result;
	}

	private static void readList(Context context, InputStream in, Map<String, PrinterDriverRegistry> packs) throws IOException {
		// Lines are read as UTF-8, and the stream is closed whatever happens.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Limit -1 keeps empty trailing fields, so "a|SANE|A|true|" splits into five
				// fields with an empty source.
				String[] f = line.split("\\|", -1);
				// Fewer than four fields aborts the whole list, not only this line.
				if (f.length < 4) {
					throw new IOException("bad pack line: " + line);
				}
				// An empty or missing source falls back to the pack's asset, e.g. name pack1 gives
				// asset:printservice/pack1.zip.
				String source = f.length > 4 && f[4].length() > 0 ? f[4] : "asset:printservice/" + f[0] + ".zip";
				String path = new File(getLibrariesDir(context), f[0]).getPath();
				// main is true only for the exact lower-case text true.
				packs.put(f[0], new PrinterDriverRegistry(f[0], f[1], f[2], "true".equals(f[3]), source, path));
			}
		} finally {
			reader.close();
		}
	}

	/** All packs of the list. */
	public static List<PrinterDriverRegistry> loadAll(Context context) throws IOException {
		return loadList(context, null, false);
	}

	/** The main scan library pack, which the scan backends' packs build on. */
	public static PrinterDriverRegistry loadDefault(Context context) throws IOException {
		// The first main SANE pack in list order wins.
		for (PrinterDriverRegistry pack : loadList(context, TYPE_SANE, false)) {
			if (pack.isMain()) {
				return pack;
			}
		}
		throw new IOException("no main " + TYPE_SANE + " pack in the pack list");
	}

	/** The pack of the given name, or null. */
	public static PrinterDriverRegistry find(Context context, String name) throws IOException {
		// A linear search over a freshly read list; the name must match exactly, case included.
		for (PrinterDriverRegistry pack : loadAll(context)) {
			if (pack.name.equals(name)) {
				return pack;
			}
		}
		return null;
	}

	/**
	 * Takes the pack of the given name off the installed packs: its installed mark is deleted, so it
	 * no longer counts as installed (its files are for the caller to delete).
	 * @return whether an installed pack of that name was there
	 */
	public static boolean remove(Context context, String name) {
		try {
			PrinterDriverRegistry pack = find(context, name);
			// A pack that is listed but not marked counts as not removed.
			if (pack == null || !pack.isInstalled()) {
				return false;
			}
			// Also returns false when the marker could not be deleted.
			return new File(pack.path, INSTALLED_MARK).delete();
		} catch (IOException e) {
			com.torrofen.printservice.PrintersManager.logError(e);
			return false;
		}
	}

	/**
	 * Maps each model word of the installed packs' backends (lower case) to its backend, for matching
	 * the title or model of a found printer; the first pack listing a word keeps it.
	 */
	public static Map<String, DriverEntry> buildEntryMap(Context context, List<PrinterDriverRegistry> packs) throws IOException {
		// Insertion order follows pack and entry order, and containsKey keeps the first backend
		// for each word, e.g. two packs both listing mx map it to the earlier pack's backend.
		Map<String, DriverEntry> map = new LinkedHashMap<String, DriverEntry>();
		for (PrinterDriverRegistry pack : packs) {
			// Reads each given pack's backends file whether or not the pack is marked installed; a
			// pack without the file adds nothing.
			for (DriverEntry entry : pack.readEntries()) {
				for (String word : entry.models) {
					if (!map.containsKey(word)) {
						map.put(word, entry);
					}
				}
			}
		}
		return map;
	}

	private List<DriverEntry> readEntries() throws IOException {
		File file = new File(path, BACKENDS_FILE);
		// A missing backends file gives an empty list rather than an error.
		if (!file.exists()) {
			return Collections.emptyList();
		}
		List<DriverEntry> entries = new ArrayList<DriverEntry>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Missing trailing fields default to empty text or no words, so a line with only a
				// backend name is accepted.
				String[] f = line.split("\\|", -1);
				entries.add(new DriverEntry(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? words(f[2]) : new String[0],
						f.length > 3 ? f[3] : "", f.length > 4 ? words(f[4]) : new String[0]));
			}
		} finally {
			reader.close();
		}
		return entries;
	}

	private static String[] words(String field) {
		List<String> words = new ArrayList<String>();
		// Words are split on semicolons, trimmed, lower-cased and empties dropped, so " MX ;; Pro"
		// gives mx and pro.
		for (String w : field.split(";")) {
			if (w.trim().length() > 0) {
				// Locale.US keeps the lower-casing the same whatever the device language.
				words.add(w.trim().toLowerCase(Locale.US));
			}
		}
		return words.toArray(new String[0]);
	}

	/** The backends of the installed pack. */
	public Iterator<DriverEntry> getEntries() throws IOException {
		return readEntries().iterator();
	}

	public boolean isInstalled() {
		// Only the marker counts; an unpacked folder without it is not installed.
		return new File(path, INSTALLED_MARK).exists();
	}

	@Override
	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public boolean isMain() {
		return main;
	}

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public String getPath() {
		return path;
	}

	/**
	 * The size of the pack's archive in KB, as the pack choosers show it: the file's length, or
	 * the asset's length for an "asset:" source (0 when it can't be read).
	 */
	public int getSize() {
		try {
			if (source.startsWith("asset:")) {
				// An asset can be opened only through the manager's static context; without it the
				// size is 0.
				Context context = com.torrofen.printservice.PrintersManager.context;
				if (context == null) {
					return 0;
				}
				// openFd works only on assets stored uncompressed; for a compressed one it throws,
				// which gives 0 below.
				android.content.res.AssetFileDescriptor fd = context.getAssets().openFd(source.substring("asset:".length()));
				try {
					// Integer division rounds down, so 1500 bytes show as 1 KB and anything under
					// 1024 bytes as 0.
					return (int) (fd.getLength() / 1024);
				} finally {
					fd.close();
				}
			}
			// A missing file has length 0, so it shows as 0 KB.
			return (int) (new File(source).length() / 1024);
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return name;
	}

	/** A scan backend of a pack: its name is the name the scan library's dll.conf lists. */
	public static class DriverEntry {
		private final String backend;
		private final String vendor;
		/**
		 * Package-visible so buildEntryMap can index the words directly.
		 */
		final String[] models;
		private final String deviceName;
		private final String[] excluded;

		DriverEntry(String backend, String vendor, String[] models, String deviceName, String[] excluded) {
			this.backend = backend;
			this.vendor = vendor;
			this.models = models;
			this.deviceName = deviceName;
			this.excluded = excluded;
		}

		public String getVendor() {
			return vendor;
		}

		/** The scan library's device name of the device at this address, or null when the backend names none. */
		public String getDeviceName(String address) {
			// An empty pattern or a null address gives null; e.g. pattern net:{address} with
			// address host1 gives net:host1.
			if (deviceName.length() == 0 || address == null) {
				return null;
			}
			return deviceName.replace("{address}", address);
		}

		/** Whether the backend does not serve this model although a model word matches. */
		public boolean isExcluded(String model) {
			// The excluded words are already lower case, so lowering the model makes the substring
			// test case-insensitive; a null model throws.
			String m = model.toLowerCase(Locale.US);
			for (String word : excluded) {
				if (m.contains(word)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString() {
			// The backend name is what getBackendNames collects.
			return backend;
		}
	}
}
