/*
 * Turns a printer's model, title and capabilities into a working Driver. getDriverInfos asks the
 * built registry for matches, keeps only families listed in FAMILIES and caches the result;
 * detectDevice prefers the driver saved with the printer, falls back to the best match, makes sure
 * its pack is installed through prepareDriver and installDriverFiles, then builds the Driver with
 * createDevice. Library packs are zip archives unpacked into their own folder and marked installed
 * by a marker file, which is all that later checks read. The scan helpers give the scan library's
 * path and the installed scan packs' backends.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverABLE;
import com.torrofen.printservice.core.driver.DriverBrotherHbp;
import com.torrofen.printservice.core.driver.DriverBrotherPJMWRJ;
import com.torrofen.printservice.core.driver.DriverDatamax;
import com.torrofen.printservice.core.driver.DriverESCPOS;
import com.torrofen.printservice.core.driver.DriverEltron;
import com.torrofen.printservice.core.driver.DriverOKI;
import com.torrofen.printservice.core.driver.DriverPRT;
import com.torrofen.printservice.core.driver.DriverPlanon;
import com.torrofen.printservice.core.driver.DriverRego;
import com.torrofen.printservice.core.driver.DriverTSC;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.core.library.PrinterBackend;
import com.torrofen.printservice.core.library.PrinterDriverRegistry;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.util.PrinterFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.render.DriverRegistry;
import app.render.PrintConfig;
import app.render.RenderSource;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import render.DriverType;

/**
 * Picks and makes the drivers of printers. The built driver registry (app.render.DriverRegistry)
 * tells which driver families and drivers fit a printer's model; each family that prints in the same
 * printer language as one of this engine's Driver classes is made as that class (see {@link #FAMILIES}),
 * with the registry's driver id as the driver's pid and its name as the printer name.
 * Families that are not part of the app come in library packs (PrinterDriverRegistry), installed
 * here before use.
 */
public class PrinterCore {

	/** Makes the Driver of a family: (pid, printerName, transport, context). */
	public interface DriverFactory {
		/**
		 * Has the shape of the Driver classes' constructors, so each map entry below is a
		 * constructor reference.
		 */
		Driver create(String pid, String printerName, Transport transport, Context context);
	}

	/**
	 * Family id of the built registry -> the Driver of the same printer language. Only pairings that
	 * both sides' code makes clear are listed.
	 */
	public static final Map<String, DriverFactory> FAMILIES;

	static {
		// Filled once in the static block and then wrapped read-only, so the pairings cannot be
		// changed at run time.
		Map<String, DriverFactory> m = new HashMap<String, DriverFactory>();
		// ZPL/CPCL labels; the "_zpl" suffix of the driver id is what DriverZebra tests
		m.put("internal|||generic_zebra", DriverZebra::new);
		// EPL labels
		m.put("internal|||generic_eltron_epl", DriverEltron::new);
		// TSPL labels of the TSC Alpha series
		m.put("internal|||tsc_alpha", DriverTSC::new);
		// Datamax-O'Neil microFlash (ESC based)
		m.put("internal|||generic_datamax", DriverDatamax::new);
		// ESC/POS receipts
		m.put("internal|||escpos", DriverESCPOS::new);
		// PlanOn PrintStik
		m.put("internal|||planon_printstik", DriverPlanon::new);
		// Rego RG-M* mobile printers
		m.put("internal|||rego", DriverRego::new);
		// OKI ML 9 pin dot matrix
		m.put("internal|||generic_oki9pin", DriverOKI::new);
		// Brother PJ/MW/RJ mobile printers
		m.put("internal|||brother_pjmw", DriverBrotherPJMWRJ::new);
		// Able Systems (ESC based)
		m.put("internal|||able_systems", DriverABLE::new);
		// PRT MPT-II/III; a name ending in "III" picks the 3 inch rolls
		m.put("internal|||prt_mpt", DriverPRT::new);
		// Brother inkjets, host based printing with JPEG pages (BH9/BH11/BHS13 in the driver id)
		m.put("internal|||generic_hbp_jpeg", DriverBrotherHbp::new);
		FAMILIES = Collections.unmodifiableMap(m);
	}

	private final Context context;
	/** Drivers matched so far, by printer model and title; the searches read it to name found printers' drivers. */
	private final Map<String, List<PrinterDriverInfo>> driverCache = new ConcurrentHashMap<String, List<PrinterDriverInfo>>();

	/** @param prefs the engine's preferences (the drivers read their own from the context) */
	public PrinterCore(Context context, SharedPreferences prefs) {
		// Only the context is kept; prefs is not stored.
		this.context = context;
	}

	/** The drivers matched so far, keyed by {@link #cacheKey(String, String)}. */
	public Map<String, List<PrinterDriverInfo>> getDriverCache() {
		// Returns the live concurrent map rather than a copy, so callers see entries added by
		// later searches.
		return driverCache;
	}

	public static String cacheKey(String model, String title) {
		// Joins with a bar, so model A and title B give "A|B"; a null model or title becomes the
		// text null inside the key.
		return model + "|" + title;
	}

	/** What is known of the printer, as the registry matches it (mDNS/IPP keys of its capabilities). */
	static PrintConfig toConfig(TransportType transportType, Printer printer) {
		// caps is null when nothing was learned of the printer; every lookup below is guarded for
		// that.
		Map<String, String> caps = printer.capabilities;
		String language = caps != null ? caps.get("pdl") : null;
		String command = null;
		String urf = null;
		boolean color = false;
		if (caps != null) {
			// The USB command-set key wins over the network one when both are present, e.g.
			// usb_CMD=ZPL and CMD=PDF give ZPL.
			command = caps.get("usb_CMD") != null ? caps.get("usb_CMD") : caps.get("CMD");
			urf = caps.get("URF");
			// Either T or true, in any case, counts as color; a missing key gives false.
			color = "T".equalsIgnoreCase(caps.get("Color")) || "true".equalsIgnoreCase(caps.get("Color"));
		}
		// Only a transport type named exactly IPP marks the printer as IPP; a null type counts as
		// not IPP.
		boolean ipp = transportType != null && "IPP".equals(transportType.getName());
		return new PrintConfig(printer.model, printer.title, language, command, color, ipp, urf, null, null);
	}

	/**
	 * The drivers that fit the printer, best first: the registry's matches of the printer's model and
	 * title, of the families this engine has a Driver for.
	 */
	public List<PrinterDriverInfo> getDriverInfos(TransportType transportType, Printer printer) {
		List<PrinterDriverInfo> infos = new ArrayList<PrinterDriverInfo>();
		PrintConfig config = toConfig(transportType, printer);
		// The registry is searched by title and the built config, and its order is kept, so the
		// first match kept is the best one that detectDevice takes.
		List<kotlin.Pair<RenderSource, DriverType>> found = DriverRegistry.findDriverHandles(context, null, printer.getTitle(), config);
		for (kotlin.Pair<RenderSource, DriverType> match : found) {
			RenderSource source = match.getFirst();
			// The backend's driver id is the family id that FAMILIES is keyed on.
			String familyId = source.getBackend().getDriverId();
			// Matches of families with no Driver here are dropped, so the list can be empty even
			// when the registry found drivers.
			if (FAMILIES.containsKey(familyId)) {
				DriverInfoBase info = new DriverInfoBase(familyId, source.getId(), source.getName(), match.getSecond().ordinal());
				// contains uses DriverInfoBase.equals on id and name, so a driver matched twice
				// keeps its first, better-ranked position.
				if (!infos.contains(info)) {
					infos.add(info);
				}
			}
		}
		// Each search overwrites the cache entry for this model and title, an empty list included.
		driverCache.put(cacheKey(printer.model, printer.title), infos);
		return infos;
	}

	/** The driver saved with a printer (its drv_name and drv_readable_name), or null when no family has that id. */
	public DriverInfoBase getDriverInfo(String id, String name) {
		// Looks the driver up by its saved id and name; a driver whose family has no Driver class
		// here is treated as not found.
		RenderSource source = DriverRegistry.findDriver(id, name);
		if (source == null || !FAMILIES.containsKey(source.getBackend().getDriverId())) {
			return null;
		}
		// Rank -1 marks a driver taken from the saved settings rather than from matching.
		return new DriverInfoBase(source.getBackend().getDriverId(), source.getId(), source.getName(), -1);
	}

	/** Every driver of the families this engine has a Driver for, to choose one by hand. */
	public Vector<PrinterFileInfo> getDriverList(TransportType transportType) throws InterruptedException {
		// Blocks the calling thread until the registry's suspending loader finishes; an interrupt
		// while waiting surfaces as InterruptedException.
		DriverRegistry.DriverGroup all = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
				(scope, continuation) -> DriverRegistry.loadDriverHandles(context, null, null, null, continuation));
		Vector<PrinterFileInfo> list = new Vector<PrinterFileInfo>();
		// The top-level branches are families named by family id, and their leaves are that
		// family's drivers.
		for (DriverRegistry.DriverGroup family : all.getBranches()) {
			if (FAMILIES.containsKey(family.getName())) {
				for (RenderSource source : family.getLeaves()) {
					PrinterFileInfo info = new PrinterFileInfo(family.getName(), source.getId(), source.getName());
					if (!list.contains(info)) {
						list.add(info);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Makes the driver's files ready: a family of the app needs none; another family's library pack
	 * (named as the family) is installed when it is not yet.
	 * @param replaceCurrentPrinter unused here: the caller clears its current printer when this fails
	 * @return false when the family's pack is not in the pack list
	 */
	public boolean prepareDriver(DriverInfoBase driverInfo, boolean replaceCurrentPrinter, DriverInstallListener listener) throws Exception {
		String familyId = driverInfo.getFamilyId();
		// An internal family needs no files; it counts as ready only when FAMILIES has a Driver
		// for it.
		if (familyId.startsWith(DriverInfoBase.INTERNAL_PREFIX)) {
			return FAMILIES.containsKey(familyId);
		}
		// The pack is looked up with the family id as its name.
		PrinterDriverRegistry pack = PrinterDriverRegistry.find(context, familyId);
		if (pack == null) {
			return false;
		}
		// Installs without overwriting, so a pack already marked installed returns true at once;
		// the archive is kept.
		return installDriverFiles(pack, pack.getSource(), false, listener, false);
	}

	/** Makes the Driver of the family, sending through the transport. */
	public Driver createDevice(DriverInfoBase driverInfo, Transport transport) throws Exception {
		DriverFactory factory = FAMILIES.get(driverInfo.getFamilyId());
		// A family missing from FAMILIES fails with an exception here, whereas detectDevice
		// returns null for the cases it checks.
		if (factory == null) {
			throw new Exception("no driver for the family " + driverInfo.getFamilyId());
		}
		// The registry's driver id becomes the Driver's pid and its name the printer name.
		return factory.create(driverInfo.getId(), driverInfo.getName(), transport, context);
	}

	/**
	 * Makes the printer's driver for the transport type: the one saved with the printer, or else the
	 * best match of its model.
	 * @return the driver, or null when no driver fits or its files can't be had
	 */
	public Driver detectDevice(TransportType transportType, Printer printer, DriverInstallListener listener) throws Exception {
		DriverInfoBase info = null;
		// Both saved fields are needed for the lookup; if either is missing or the lookup finds
		// nothing, matching starts over from the model.
		if (printer.drv_name != null && printer.drv_readable_name != null) {
			info = getDriverInfo(printer.drv_name, printer.drv_readable_name);
		}
		if (info == null) {
			List<PrinterDriverInfo> infos = getDriverInfos(transportType, printer);
			if (infos.isEmpty()) {
				return null;
			}
			// The cast holds because getDriverInfos only adds DriverInfoBase entries; the first
			// one is the best rank.
			info = (DriverInfoBase) infos.get(0);
		}
		// A pack that cannot be found gives null instead of a Driver whose files are missing.
		if (!prepareDriver(info, false, listener)) {
			return null;
		}
		// The Driver sends through the transport that the transport type hands out.
		return createDevice(info, transportType.getTransport());
	}

	/**
	 * Installs a library pack; a pack that adds to the main pack of its type gets the main pack
	 * installed first.
	 * @return true when the pack is installed
	 */
	public boolean installDriver(PrinterBackend backend, boolean additional, DriverInstallListener listener) {
		// onStart is always called first, and onFinish exactly once on both the success and the
		// failure path.
		listener.onStart();
		try {
			// Only an add-on pack read from the pack list pulls in the main packs of its type
			// first; each of those is skipped if already marked installed.
			if (additional && !backend.isMain() && backend instanceof PrinterDriverRegistry) {
				for (PrinterDriverRegistry pack : PrinterDriverRegistry.loadList(context, ((PrinterDriverRegistry) backend).getType(), false)) {
					if (pack.isMain()) {
						installDriverFiles(pack, pack.getSource(), false, listener, false);
					}
				}
			}
			// The same listener gets progress for the main packs and for this one, so the
			// percentage starts again for each pack.
			boolean ok = installDriverFiles(backend, backend.getSource(), false, listener, false);
			listener.onFinish(Result.OK);
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.logError(e);
			Result result = Result.SETUP_ERROR;
			ResultType resultType = ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
			// The exception message travels in the result type so the listener can show why the
			// install failed.
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			listener.onFinish(result);
			return false;
		}
	}

	/**
	 * Unpacks a pack's archive (zip) into the pack's folder and marks it installed.
	 * @param source the archive: a file path, or "asset:" and a path in the assets
	 * @param deleteSource delete the archive file once unpacked
	 * @param listener told the progress (percent), may be null
	 * @param overwrite unpack again although the pack is installed
	 */
	public boolean installDriverFiles(PrinterBackend backend, String source, boolean deleteSource, DriverInstallListener listener, boolean overwrite) throws Exception {
		// The pack's folder is the install target, and the marker inside it is what isInstalled
		// checks.
		File dir = new File(backend.getPath());
		File mark = new File(dir, PrinterDriverRegistry.INSTALLED_MARK);
		// Without overwrite, a marked pack is left as it is and no archive is opened.
		if (mark.exists() && !overwrite) {
			return true;
		}
		InputStream in;
		long total;
		if (source.startsWith("asset:")) {
			in = context.getAssets().open(source.substring("asset:".length()));
			// For an asset the size is what available() reports on the fresh stream, for a file
			// its length; this is the denominator of the progress percent.
			total = in.available();
		} else {
			File file = new File(source);
			if (!file.exists()) {
				throw new FileNotFoundException(source);
			}
			in = new FileInputStream(file);
			total = file.length();
		}
		if (!dir.exists() && !dir.mkdirs()) {
			// The stream is closed here because the try that closes it further down has not begun
			// yet.
			in.close();
			throw new IOException("can't make " + dir);
		}
		// The old marker goes first, so an unpack that fails midway leaves the pack counted as not
		// installed.
		mark.delete();
		// The trailing separator makes the prefix test exact, so a sibling folder such as packX
		// does not pass as inside pack.
		String root = dir.getCanonicalPath() + File.separator;
		// Counts the archive's compressed bytes, the same unit as total.
		CountingInput counting = new CountingInput(in);
		ZipInputStream zip = new ZipInputStream(counting);
		try {
			byte[] buffer = new byte[64 * 1024];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				// An entry whose canonical path leaves the pack folder, such as ../x, stops the
				// install with an error before anything of it is written.
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("pack entry outside its folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made here because a zip need not list directory entries
				// before the files in them.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int n;
					// zip.read returns -1 at the end of the current entry, which ends this copy
					// loop.
					while ((n = zip.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
				if (listener != null && total > 0) {
					// The percent comes from compressed bytes read, e.g. 300000 of 1200000 gives
					// 25; min caps it at 100 when reading runs past total.
					listener.onProgress((int) Math.min(100, counting.count * 100 / total));
				}
			}
		} finally {
			// Closing the zip also closes the counting stream and the source stream under it.
			zip.close();
		}
		// createNewFile returns false when the marker already exists, so only a marker still
		// missing afterwards is an error.
		if (!mark.createNewFile() && !mark.exists()) {
			throw new IOException("can't mark " + dir + " installed");
		}
		// An asset is never deleted; a file archive is deleted only after the pack is marked.
		if (deleteSource && !source.startsWith("asset:")) {
			new File(source).delete();
		}
		return true;
	}

	/** Whether the library pack of this name is installed. */
	public static boolean isPackInstalled(String name) {
		try {
			// Uses the manager's static context rather than an instance one; a failure to read the
			// pack list counts as not installed.
			PrinterDriverRegistry pack = PrinterDriverRegistry.find(PrintersManager.context, name);
			return pack != null && pack.isInstalled();
		} catch (IOException e) {
			PrintersManager.logError(e);
			return false;
		}
	}

	/** The scan library's file in the main scan pack, or null when the pack list names no such pack. */
	public String getSaneLibName() {
		try {
			// loadDefault throws when no main SANE pack is listed, which becomes null here; the
			// path is built whether or not that pack is installed.
			return PrinterDriverRegistry.loadDefault(context).getPath() + "/" + SaneNative.libJniName;
		} catch (IOException e) {
			return null;
		}
	}

	/** The scan backends of the installed scan packs. */
	public List<String> getBackendNames() {
		List<String> names = new ArrayList<String>();
		try {
			// Only installed SANE packs are read, and each backend adds its name through
			// DriverEntry.toString.
			for (PrinterDriverRegistry pack : PrinterDriverRegistry.loadList(context, PrinterDriverRegistry.TYPE_SANE, true)) {
				for (Iterator<PrinterDriverRegistry.DriverEntry> i = pack.getEntries(); i.hasNext();) {
					names.add(i.next().toString());
				}
			}
		} catch (IOException e) {
			// A read failure is logged and the names gathered up to that point are still returned.
			PrintersManager.logError(e);
		}
		return names;
	}

	/** Counts the bytes read, for the progress of an unpacking. */
	private static class CountingInput extends java.io.FilterInputStream {
		/**
		 * Package-visible so installDriverFiles can read it; it grows by every byte read through
		 * either read method.
		 */
		long count;

		CountingInput(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			// The -1 of end of stream is not counted.
			if (b >= 0) {
				count++;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			// Only positive reads are counted, so -1 and 0 leave the count unchanged.
			if (n > 0) {
				count += n;
			}
			return n;
		}
	}
}
