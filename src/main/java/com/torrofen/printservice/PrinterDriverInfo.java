package com.torrofen.printservice;

/** A driver that can be chosen for a printer, as the printer screens show it. */
public interface PrinterDriverInfo {

	/** The driver id (saved with the printer as its drv_name). */
	String getId();

	/** The name shown for the driver, usually the printer model it is made for. */
	String getName();

	/** Whether nothing more has to be installed before the driver can be used. */
	boolean isInstalled();
}
