/*
 * Names one way of reaching a printer by its id, shown name and address.
 */
package com.torrofen.printservice;

/** A way of reaching a printer, as the printer lists offer it. */
public interface PrinterGroup {

	String getId();

	String getName();

	String getAddress();
}
