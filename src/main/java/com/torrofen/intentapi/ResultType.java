/*
 * Lists the outcomes a Result can report, and each constant carries one mutable message.
 * setDescription is simply a second name for setMessage.
 */
package com.torrofen.intentapi;

/**
 * Detail of a {@link Result}. Constants are shared, so a message set on one is seen by every
 * later user of that constant until it is set again.
 */
public enum ResultType {

	EMPTY,

	OK,

	ERROR_INTERNAL,

	ERROR_EXCEPTION,

	ERROR_TRANSPORT,

	ERROR_NO_CONNECTION,

	ERROR_PRINTER_OFF_NETWORK_UNREACHABLE,

	ERROR_PRINTER_UNSUPPORTED,

	ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE,

	ERROR_UNAUTHORIZED,

	ERROR_FREE_VERSION,

	ERROR_LICENSE_CHECK,

	ERROR_DRIVER,

	ERROR_LIBRARY_PACK_NOT_INSTALLED,

	ERROR_LIBRARY_PACK_INSTALLATION,

	ERROR_ETHERNET,

	ERROR_BLUETOOTH,

	ERROR_WIFIDIRECT,

	ERROR_WIFIDIRECT_DISABLED,

	ERROR_N5_PRINTER_NOT_READY,

	ERROR_CLOUD,

	ERROR_CLOUD_AUTHORIZATION_FAILED,

	/** A Windows (SMB) share could not be reached. */
	ERROR_SMB,

	/** The scanner failed while scanning. */
	ERROR_SCANNING;

	/**
	 * Starts out null for every constant and changes only through setMessage.
	 */
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * This writes the same field as setMessage, so whichever of the two is called last wins.
	 */
	public void setDescription(String description) {
		setMessage(description);
	}
}
