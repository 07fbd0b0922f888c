/*
 * Bridges Java to the native sane-jni library through static methods and static state. saneInit
 * loads the library from a given directory and initialises it once. Almost every native call runs
 * inside synchronized(scanLock), so calls from different threads are serialised, and most wrappers
 * catch UnsatisfiedLinkError and return a default such as 11 or null. open keeps a handle-to-name
 * map so the same device cannot be opened twice, and close removes the entry. The scanning flag,
 * set during a bitmap scan, makes device discovery return 3 instead of starting. printerFromDevice
 * and printerFromPID convert between devices and a pipe-separated identifier string.
 */
package com.torrofen.printservice.core.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.core.transporttype.TransportTypeSANE;

import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;

/**
 * Use this class to communicate with native functions provided by SANE.
 * The sane-jni library is loaded in saneInit, not in a static initializer.
 */
public class SaneNative {

	public interface DeviceListener {
		public int onDevice(int count, SANEDevice device);
	}
	
	public interface ScanListener {
		public boolean onScanMessage(int total, int current, int bytes);
	}
	
	public static class SaneException extends Exception {
		public SaneException() {
		}
		public SaneException(String s) {
			super(s);
		}
	}
	
	/**
	 * Native error codes are used as ordinals into this enum, so the order of its constants must
	 * match those codes.
	 */
	public static enum ErrorDetail {
		ERRDETAIL_NO_ERROR,
		ERRDETAIL_SANE_ERROR,
		ERRDETAIL_CANNOT_WRITE,
		ERRDETAIL_NO_HANDLE,
		ERRDETAIL_BAD_PARAMS,
		ERRDETAIL_MEMORY_ERROR,
		ERRDETAIL_SANEJNI_ERROR
	}
	
	public static final int LS_OK = 0;
	public static final int LS_NOT_LOADED = 1;
	public static final int LS_FUNCS_INIT_ERROR = 2;
	public static final int LS_SANE_INIT_ERROR = 3;
	public static final int LS_NOT_INSTALLED = 4;
	
	static volatile boolean libLoaded = false;
	static volatile boolean scanning = false;
	/**
	 * Shared monitor for every wrapper that calls into the native library.
	 */
	static volatile boolean[] scanLock = { true };
	/**
	 * Maps each open handle to its device name. It is created lazily in open and updated only
	 * while scanLock is held.
	 */
	static SparseArray<String> openDevices;
	static DeviceListener deviceCallback;

	public static final String libJniName = "lib/libsanejni.so";
	private static ScanListener scanCallback;
	private static int saneError;
	private static int scanImageWidth;
	private static int scanImageHeight;
	
	private static int getDevicesLocked() {
		// 11 is returned when the native method is missing.
		int status = 11;
		synchronized(scanLock) {
			try {
				status = extGetDevices();
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
		return status;
	}
	
	private static int getDevicesStepLocked() {
		int status = 11;
		synchronized(scanLock) {
			try {
				status = extGetDevicesStep();
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
		return status;
	}
	
	public static void close(int handle) {
		synchronized(scanLock) {
			try {
				saneClose(handle);
				if (openDevices != null) {
					// The handle is dropped from the map only after saneClose returns normally.
					openDevices.remove(handle);
				}
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	public static int controlOption(int handle, int optionIndex, int action, byte[] val) {
		int status = 11;
		synchronized(scanLock) {
			try {
				status = SaneControlOption(handle, optionIndex, action, val);
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
		return status;
	}
	
	static native int extGetDevices();
	static native int extGetDevicesStep();
	
    public static String extractIPfromSaneString(String str) {
        // Create a Pattern object
        Pattern r = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");

        // Now create matcher object.
        Matcher m = r.matcher(str);
        if (m.find( ))
           return m.group();
        else
           return null;
	}
	
	public static int getDevices(DeviceListener callback) {
		if (!scanning) {
			// While a scan runs, 3 is returned and the stored listener is left unchanged.
			deviceCallback = callback;
			return getDevicesLocked();
		}
		return 3;
	}
	
	static native String[] getDevices();
	
	public static int getDevicesCallback(int count, SANEDevice dev) {
		// Forwards to the listener stored by the most recent getDevices or getDevicesStep call.
		return deviceCallback.onDevice(count, dev);
	}
	
	public static int getDevicesStep(DeviceListener callback) {
		if (!scanning) {
			deviceCallback = callback;
			return getDevicesStepLocked();
		}
		return 3;
	}
	
	static native int getErrorDetail();
	
	static native int[] getImageParams();
	
	public static ErrorDetail getJNIErrorDetail() {
		ErrorDetail errDetail = ErrorDetail.ERRDETAIL_SANEJNI_ERROR;
		try {
			// An out-of-range native code is not caught here.
			errDetail =  ErrorDetail.values()[getErrorDetail()];
		} catch (UnsatisfiedLinkError e) {
			ErrorLogger.log(e);
		}
		return errDetail;
	}
	
	static native int getLibStatus();
	
	public static String getLibStatusString(int status) {
		switch (status) {
			case LS_OK: return "LS_OK";
			case LS_NOT_LOADED: return "LS_NOT_LOADED";
			case LS_FUNCS_INIT_ERROR: return "LS_FUNCS_INIT_ERROR";
			case LS_SANE_INIT_ERROR: return "LS_SANE_INIT_ERROR";
			case LS_NOT_INSTALLED: return "LS_NOT_INSTALLED";
			default: return "UNKNOWN";
		}
	}
	
	static native int getOptionDescription(int handle, int index, Object option);
	
	public static String getParam(String searchString){
		// Truncates to at most 255 characters.
		if (searchString.length() > 255){
			return new String(searchString.substring(0,255));
		}else{
			return new String(searchString);
		}
	}
	
	public static String getParam(String source,String paramName, String delimiter){
		int startParamValue = 0;
		int startParamName = 0;
		int endParamValue = -1;
		if (paramName != null){
			startParamValue = source.indexOf(paramName);
			startParamName = paramName.length();
		}
		if(startParamValue < 0){
			return null;
		}else{
			// The delimiter is searched from the start of the name. For example,
			// "a|TITLE:V:n|MODEL:m" with "TITLE:" gives "V:n".
			endParamValue = source.indexOf(delimiter, startParamValue);
			if(endParamValue < 0){
				endParamValue = source.length();
			}
			return source.substring(startParamValue + startParamName, endParamValue );
		}
	}
	
	private static native int[] getParams(int handle);
	
	public static int getSaneError() {
		return saneError;
	}
	
	public static int getScanImageHeight() {
		return scanImageHeight;
	}
	
	public static int getScanImageWidth() {
		return scanImageWidth;
	}
	
	public static int[] imageParams() {
		int[] val = null;
		synchronized(scanLock) {
			try {
				val = getImageParams();
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
		return val;
	}
	
	public static void libCleanup() {
		try {
			saneFinalize();
			// The flag is cleared only when saneFinalize returns normally.
			libLoaded = false;
		} catch (Exception | UnsatisfiedLinkError e) {
			ErrorLogger.log(e);
			Log.e("SaneNative", "sane cleanup error");
		}
	}
	
	public static int libStatus() {
		// getLibStatus is reached only after a successful load, because libLoaded guards it.
		return libLoaded ? getLibStatus() : LS_NOT_LOADED;
	}
	
	public static int open(String name) {
		if (name == null) {
			throw new NullPointerException("scan open device: deviceName is null");
		}
		// Returns -2 for a name that is already open. It returns -1 when the native method is
		// missing, and the map records only non-negative handles.
		int devHandle = -1;
		synchronized(scanLock) {
			if (openDevices == null) {
				openDevices = new SparseArray<String>();
			}
			if (isOpen(name)) {
				devHandle = -2;
			} else {
				try {
					devHandle = saneOpen(name);
					if (devHandle >= 0) {
						openDevices.put(devHandle, name);
					}
				} catch (UnsatisfiedLinkError e) {
					ErrorLogger.log(e);
				}
			}
		}
		return devHandle;
	}
	
	private static boolean isOpen(String name) {
		// The caller must hold scanLock with openDevices created, as open ensures.
		for (int i = 0; i < openDevices.size(); i++) {
			if (name.equals(openDevices.valueAt(i))) {
				return true;
			}
		}
		return false;
	}
	
	public static int optionDescription(int handle, int index, SaneOption option) {
		int status = 11;
		synchronized (scanLock) {
			try {
				status = getOptionDescription(handle, index, option);
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
		return status;
	}

	public static Printer printerFromDevice(SANEDevice device, Set<String> printersStrings) {
		Printer printer = new Printer(9);
		printer.title = device.vendor + ":" + device.name;
		printer.model = device.model;
		String printerString = new String("sane://" + device.name + "|TITLE:" + printer.title + "|VENDOR:" + device.vendor + "|MODEL:"  + printer.model + "|.scanner");
		// A null set accepts every device. A non-null set filters out devices whose identifier it
		// lacks.
		if ((printersStrings != null) && !printersStrings.contains(printerString)) {
			return null;
		}
		printer.addPendingTransportType(new TransportTypeSANE(printerString, "sane://" + device.name));
		printer.id.add(printerString);
		ScannerDriver deviceCap = new ScannerDriver(device.vendor, device.model);
		deviceCap.addLocator(new TransportSANE(device.name, "sane://" + device.name));
		printer.setDevice(deviceCap);
		printer.capabilities = new Hashtable<>();
		return printer;
	}

	public static Printer printerFromPID(String printerString) {
		Printer printer = new Printer(9);
		printer.title = getParam(printerString, "TITLE:", "|");
		printer.model = getParam(printerString, "MODEL:", "|");
		String addrString = getParam(printerString, null, "|");
		printer.addPendingTransportType(new TransportTypeSANE(printerString, addrString));
		printer.id.add(printerString);
		ScannerDriver deviceCap = new ScannerDriver(getParam(printerString, "VENDOR:", "|"), getParam(printerString, "MODEL:", "|"));
		deviceCap.addLocator(new TransportSANE(getParam(addrString, "sane://", "|"), addrString));
		printer.setDevice(deviceCap);
		printer.capabilities = new Hashtable<>();
		return printer;
	}
	
	public static native void resetDiscovery();
	
	public static void resetDiscoveryStep() {
		synchronized(scanLock) {
			try {
				resetDiscovery();
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	static native void saneClose(int handle);
	
	private static native void saneFinalize();
	
	public static void saneInit(String cpath) throws SaneException {
		synchronized (scanLock) {
			// Loading happens only while the status is LS_NOT_LOADED. A failed initialisation
			// leaves libLoaded false, so a later call tries the load again.
			if (libStatus() == LS_NOT_LOADED) {
				try {
					System.load(cpath + "/" + libJniName);
				} catch (Throwable e) {
					libLoaded = false;
					throw new SaneException("Bad scan library format");
				}
				if (saneInitialize(cpath) != 0) {
					throw new SaneException("Error while scan library initialization");
				}
				libLoaded = true;
				setMaxBufferSize(4500000, 500000);
			}
		}
	}

	/** As {@link #saneInit(String)}; the library lies under {@code cpath}. */
	public static void saneInit(String cpath, Context context) throws SaneException {
		saneInit(cpath);
	}

	private static native int saneInitialize(String cpath);
	
	static native int saneOpen(String name);
	
	static native byte[] saneScan(int fd, int[] params);
	
	public static Bitmap scan(int fd, String[] errorMsg) {
		scanning = true;
		Bitmap scannedImage = null;
		int status = 11;
		try {
			status = Start(fd);
			if (status == 0) {
				int[] params = getParams(fd);
				// Entries 2 and 3 of the native parameters are used as width and height.
				scanImageWidth = params[2];
				scanImageHeight = params[3];
				// A bitmap is allocated only when no error array is given. Otherwise the native
				// scan receives null.
				if (errorMsg == null) {
					scannedImage = Bitmap.createBitmap(params[2], params[3], Bitmap.Config.ARGB_8888);
				}
				status = ScanImage(fd, scannedImage, errorMsg, params);
				if (status != 0) {
					scannedImage = null;
				}
			}
			// saneError keeps the last scan status for getSaneError. The finally block clears
			// scanning even when a native call throws.
			saneError = status;
		} finally {
			scanning = false;
		}
		return scannedImage;
	}
	
	public static byte[] scan(int fd, int[] errorMsg) {
		// The int array is passed straight to the native scan as its parameter array.
		synchronized (scanLock) {
			byte[] data = null;
			try {
				data = saneScan(fd, errorMsg);
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
			return data;
		}
	}
	
	private static native int ScanImage(int fd, Bitmap scannedImage, String[] errorMsg, int[] params);
	
	private static boolean scanMsg(int param, int total, int current) {
		ScanListener callback = scanCallback;
		// With no listener registered, true is returned.
		return callback != null ? callback.onScanMessage(param, total, current) : true;
	}
	
	public static String[] searchDevices() {
		String[] result = null;
		synchronized (scanLock) {
			try {
				result = getDevices();
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
		return result;
	}
	
	private static native int Start(int fd);
	
	static native int SaneControlOption(int handle, int optionIndex, int action, byte val[]);
	
	static native void setMaxBufferSize(int maxDataSize, int minDataSize);
	
	public static void setScanHandle(ScanListener callback) {
		scanCallback = callback;
	}
	
	public static native int tryJPEG(String jpgPath);
	
	static native int SaneWordSize();
	
	public static int wordSize() {
			// Returns 11 when the native method is missing. readValue sizes type 0 buffers from
			// this value.
			int wordSize = 11;
		synchronized (scanLock) {
			try {
				wordSize = SaneWordSize();
			} catch (UnsatisfiedLinkError e) {
				ErrorLogger.log(e);
			}
		}
		return wordSize;
	}	
}
