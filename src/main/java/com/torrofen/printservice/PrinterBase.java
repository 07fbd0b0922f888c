/*
 * Defines what the printer lists and print screens need from a printer: its names and owner, its
 * transports and profiles, its option values, and the calls that connect a transport and queue a
 * job. Option values are listed, read and set through the printer, which takes the Option as its
 * argument.
 */
package com.torrofen.printservice;

import java.util.List;
import java.util.Vector;

/** A printer as the printer lists and the print screens see it. */
public interface PrinterBase {

	int getType();

	String getTitle();

	String getDescription();

	void setDescription(String description);

	String getOwnerName();

	String getDriverReadableName();

	String getCurrentTransportTypeName();

	List<PrinterGroup> getTransportTypes();

	List<Profile> getProfiles();

	/** Opens the transport at {@code index} of {@link #getTransportTypes()} for the driver. */
	void connectTransport(int index, DriverInstallListener listener);

	/** Queues a job of the given pages; {@code monitor} follows it to the end. */
	void print(String jobName, Vector<PageRenderer> renderers, int copies, JobMonitor monitor);

	void selectContext(ContextType contextType);

	DriverContext getDriverContext();

	void setDriverSize(int width, int height);

	List<Option> getOptionList();

	List<OptionValue> getOptionValues(Option option);

	boolean setOptionValue(Option option, OptionValue value) throws Exception;

	OptionValue getOptionValue(Option option);
}
