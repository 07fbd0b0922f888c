/*
 * Holds one printer or scanner entry: its ids, owner, transport types, per-context print option
 * choices, scan option choices and saved profiles, along with the attached print driver and any
 * SANE scan device. An entry is built either from its own saved XML (the Element constructor, with
 * saveToXml writing the same tags back) or from Java serialization through restore, which
 * reattaches the Android Context and the driver's transport. Stored option choices are pushed onto
 * a driver by attachDriver and onto a scan device by applyScanOptions or mergeFrom; changes made
 * later through setOptionValue or setOption are written back to the stored maps and saved with
 * MemoryUtils.save. Print jobs from every instance go through one static single-thread executor,
 * so they run one after another in the order they are submitted.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DriverContext;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Profile;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverDevice;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterContextImages;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValue;
import com.torrofen.printservice.core.printerparameters.PrinterParameter;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanJob;
import com.torrofen.printservice.core.scan.ScanOption;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.BTTransportType;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeCloud;
import com.torrofen.printservice.core.transporttype.TransportTypeComparator;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeN5;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.core.transporttype.TransportTypeStarMicronics;
import com.torrofen.printservice.core.transporttype.TransportTypeUSB;
import com.torrofen.printservice.core.transporttype.TransportTypeWRPT;
import com.torrofen.printservice.util.MemoryUtils;
import com.torrofen.printservice.util.Pair;
import com.torrofen.printservice.util.PrinterEquality;
import com.torrofen.printservice.util.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serializable: the fields marked transient (pending transport types, scan options, device) are
 * not written, and restore rebuilds the first two as empty collections.
 */
public class Printer implements PrinterBase, Serializable {

	/**
	 * Unbounded queue shared by every Printer, so submitting a job never blocks and jobs wait here
	 * while the single worker is busy.
	 */
	private static final LinkedBlockingQueue<Runnable> jobQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * One core and one maximum thread, so print jobs from all printers never overlap.
	 */
	private static final PrintExecutor executor = new PrintExecutor(1, 1, 600, TimeUnit.SECONDS, jobQueue);
	
	/**
	 * Transport types kept apart from listTransportTypes; mergeFrom adds to it for SANE printers,
	 * getConnectionString falls back to it, and refreshType looks at its size.
	 */
	public transient CopyOnWriteArrayList<TransportType> pendingTransportTypes;
	/**
	 * Attribute name to attribute value, copied from the details/capabilities element by
	 * loadFromXml or loadWithSuffix; each of those calls replaces it with a new table.
	 */
	public Hashtable<String, String> capabilities;
	public CopyOnWriteArraySet<String> id;
	/**
	 * Kept sorted by TransportTypeComparator, because mergeFrom finds insertion points with a
	 * binary search; connectTransport and openTransport select entries by position.
	 */
	public CopyOnWriteArrayList<TransportType> listTransportTypes;
	
	public boolean online;
	public int type;
	public String title;
	public String model;
	public String description;
	public String currentTransportTypeName;
	public String drv_name;
	public String drv_readable_name;
	public User owner;

	private String clientId; 	
	private String latitude;
	private String longitude;
	/**
	 * For each context type, option id mapped to (value id, user-selected flag). This is what
	 * saveToXml writes when no driver is attached, and what attachDriver applies to a newly
	 * attached driver.
	 */
	private Map<ContextType, Map<String, Pair<String, Boolean>>> options;
	/**
	 * SANE option id mapped to value id. It is filled from the saved XML or from the device,
	 * pushed to the device by applyScanOptions, and updated by setOption.
	 */
	private transient volatile Map<String, String> scanOptions;
	/**
	 * Print driver; the option, context and printing methods all go through it. Unlike device, it
	 * is serialized, and restore requires it to be present.
	 */
	private Driver driver;
	// DriverDevice for Sane
	private transient DriverDevice device = null;
	
	private String guid;
	private String shareId;
	private List<Profile> listProfiles;

	/**
	 * Creates an empty printer of the given type, with every collection initialised so that later
	 * adds and merges need no null checks.
	 */
	public Printer(int type) {
		this.type = type;
		this.listTransportTypes = new CopyOnWriteArrayList<TransportType>();
		this.pendingTransportTypes = new CopyOnWriteArrayList<TransportType>();
		this.options = new EnumMap<ContextType, Map<String, Pair<String, Boolean>>>(ContextType.class);
		this.scanOptions = new HashMap<String, String>();
		id = new CopyOnWriteArraySet<String>();
		this.listProfiles = new ArrayList<Profile>();
	}
	
	/**
	 * Rebuilds a printer from the printer element that saveToXml writes. Child tags that are
	 * absent are left as whatever XmlUtils.getChildText returns for them. Integer.valueOf throws
	 * when the type tag, or a profile's type or id tag, is not a number, and that exception is not
	 * caught here.
	 */
	public Printer(Element element) {

		pendingTransportTypes = new CopyOnWriteArrayList<TransportType>();
		listTransportTypes = new CopyOnWriteArrayList<TransportType>();
		
		listProfiles = new ArrayList<Profile>();

		id = new CopyOnWriteArraySet<String>();
		// getElementsByTagName searches all descendants, so only "id" elements that are direct
		// children of the printer are used. Every child node's value is added, including text nodes.
		NodeList nodes = element.getElementsByTagName("id");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id") && node.getParentNode() == element) {
				NodeList entries = node.getChildNodes();
				for (int j = 0; j < entries.getLength(); j++) {
					Node e = entries.item(j);
					// Each id element is expected to hold one text node, so each id element adds
					// one string.
					id.add(e.getNodeValue());
				}
			}
		}

		options = new EnumMap<ContextType, Map<String, Pair<String, Boolean>>>(ContextType.class);

		// Assigned before the transport-type block below, which tests it and may change it to 1.
		this.type = Integer.valueOf(XmlUtils.getChildText(element, "type"));
		title = XmlUtils.getChildText(element, "title");
		model = XmlUtils.getChildText(element, "model");
		description = XmlUtils.getChildText(element, "description");
		currentTransportTypeName = XmlUtils.getChildText(element, "current_transport_type_name");
		owner = new User();
		owner.address = XmlUtils.getChildText(element, "owner.address");
		owner.city = XmlUtils.getChildText(element, "owner.city");
		owner.country = XmlUtils.getChildText(element, "owner.country");
		owner.email = XmlUtils.getChildText(element, "owner.email");
		owner.id = XmlUtils.getChildText(element, "owner.id");
		owner.name = XmlUtils.getChildText(element, "owner.name");
		owner.nick = XmlUtils.getChildText(element, "owner.nick");
		owner.password = XmlUtils.getChildText(element, "owner.password");
		owner.phone = XmlUtils.getChildText(element, "owner.phone");
		owner.state = XmlUtils.getChildText(element, "owner.state");
		owner.zip = XmlUtils.getChildText(element, "owner.zip");
		drv_name = XmlUtils.getChildText(element, "drv_name");
		drv_readable_name = XmlUtils.getChildText(element, "drv_readable_name");
		latitude = XmlUtils.getChildText(element, "latitude");
		longitude = XmlUtils.getChildText(element, "longitude");

		// Searches all descendants for options elements, but only the first matching element is
		// read, because of the break at the end of the loop.
		NodeList options = element.getElementsByTagName("options");
		if (options.getLength() > 0)
			this.options.clear();
		for (int i = 0; i < options.getLength(); i++) {
			Node node = options.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("options")) {
				NodeList nodes2 = node.getChildNodes();

				// Chooses the format from the first child that decides it. A DEFAULT child means
				// the per-context layout read by readOptions; a paper child, or neither, means the
				// older flat layout read by readFromOldConfig.
				boolean old = true;

				for (int j = 0; j < nodes2.getLength(); j++) {
					Node node2 = nodes2.item(j);
					if (node2.getNodeType() == Node.ELEMENT_NODE) {
						if (node2.getNodeName().equals(ContextType.DEFAULT.name())) {
							old = false;
							break;
						} else if (node2.getNodeName().equals("paper")) {
							old = true;
							break;
						}
					}
				}

				if (old) {
					readFromOldConfig(node, this.options);
				} else {
					readOptions(node, this.options);
				}
				// Stops after the first options element, so a second one anywhere in the tree is
				// ignored.
				break;
			}
		}

		// Each child element of scan_options gives its tag name as the option id and its first
		// child's text as the value id. An empty element would make getFirstChild() null and
		// throw.
		this.scanOptions = new HashMap<String, String>();
		NodeList scanOption = element.getElementsByTagName("scan_options");
		MemoryUtils.log("Printer", "creating scan_options");
		if (scanOption != null) {
			MemoryUtils.log("Printer", "node != null");
			for (int i = 0; i < scanOption.getLength(); i++) {
				Node node = scanOption.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("scan_options")) {
					NodeList nodes2 = node.getChildNodes();
					for (int j = 0; j < nodes2.getLength(); j++) {
						if (nodes2.item(j).getNodeType() == Node.ELEMENT_NODE) {
							scanOptions.put(nodes2.item(j).getNodeName(), nodes2.item(j).getFirstChild().getNodeValue());
						}
					}
				}
			}
		} else
			MemoryUtils.log("Printer", "node == null");

		// network (6) and USB (7) printers store a single transport type
		if (this.type == 6 || this.type == 7) {
			try {
				TransportType trt = null;
				// The three transport_type.* tags are only written by saveToXml for types 6 and 7,
				// which is why they are only read here under the same test.
				String tt_id = XmlUtils.getChildText(element, "transport_type.id");
				String tt_name = XmlUtils.getChildText(element, "transport_type.name");
				String tt_connectionString = XmlUtils.getChildText(element, "transport_type.connectionString");
				// Chooses the TransportType class by exact name. The IPP transport is also given a
				// fixed client label. A name that matches none of these leaves trt null.
				if ("RAW".equals(tt_name))
					trt = new TransportTypeRAW(tt_id, tt_connectionString);
				else if ("LPD".equals(tt_name))
					trt = new TransportTypeLPD(tt_id, tt_connectionString);
				else if ("IPP".equals(tt_name))
					trt = new TransportTypeIPP(tt_id, tt_connectionString, "PH4Android");
				else if ("BJNP".equals(tt_name))
					trt = new TransportTypeBJNP(tt_id, tt_connectionString);
				else if ("WRPT".equals(tt_name))
					trt = new TransportTypeWRPT(tt_id, tt_connectionString);
				else if ("StarMicronics".equals(tt_name))
					trt = new TransportTypeStarMicronics(tt_id, tt_connectionString);
				else if ("bluetooth".equals(tt_name.toLowerCase())) {
					// For BTprinters
					trt = new BTTransportType(tt_id, tt_connectionString);
					// A saved Bluetooth transport changes the printer's type to 1 and its current
					// transport name to "Bluetooth", overriding the values read above.
					this.type = 1;
					this.currentTransportTypeName = "Bluetooth";
				}
				this.listTransportTypes.add(trt);
			} catch (Exception e) {
				// Any failure here, such as a missing transport_type.name causing toLowerCase to
				// throw, is reported. The rest of the printer still loads, and no transport is
				// added.
				e.printStackTrace();
				PrintersManager.reportException(e);
			}
		}

		// Profile elements are found at any depth, which matches saveToXml nesting them under
		// profiles. Integer.valueOf throws on a missing or non-numeric id or type.
		NodeList listProfileNodes = element.getElementsByTagName("profile");
		for (int i = 0; i < listProfileNodes.getLength(); i++) {
			Node profileNode = listProfileNodes.item(i);			
						
			String id = XmlUtils.getChildText(profileNode, "id");
			String type = XmlUtils.getChildText(profileNode, "type");
			String printerId = XmlUtils.getChildText(profileNode, "printerId");
			String name = XmlUtils.getChildText(profileNode, "name");
			String price = XmlUtils.getChildText(profileNode, "price");	
			String priceCurrency = XmlUtils.getChildText(profileNode, "priceCurrency");	
			String spotId = XmlUtils.getChildText(profileNode, "spotId");
			String dpi = XmlUtils.getChildText(profileNode, "dataDpi");
			String paper = XmlUtils.getChildText(profileNode, "dataPaper");
			
			// Each restored profile starts with an empty list as its last constructor argument;
			// id, spot, paper, currency and dpi are set afterwards from the tags read above.
			Profile profile = new Profile(name, Integer.valueOf(type), price, printerId, new ArrayList<>());
			profile.setId(Integer.valueOf(id).intValue());
			profile.setSpotId(spotId);
			profile.setDataPaper(paper);
			profile.setPriceCurrency(priceCurrency);
			profile.setDataDpi(dpi);
			
			listProfiles.add(profile);
		}
		
	}
	
	/**
	 * setter
	 * @param d DriverDevice
	 */

	public void setDevice(DriverDevice d) {
		device = d;
	}

	// scan options of the attached Sane device, or null if there is none
	
	public List<ScanOption> getScanOptions() {
		// The SANE device supplies the list; null when no device has been set.
		return (device != null) ? device.getScanOptions(): null;
	}
	/**
	 * Applies the stored scan options to the device, or stores the device's
	 * current values if none are stored.
	 */
	private void applyScanOptions() {
		// The result depends on which side holds data. When nothing is stored, the device's
		// current values are copied into scanOptions. Otherwise every stored id is matched to the
		// device option with the same id, and that option is set to the stored value. Calls device
		// without a null check, so a device must already be set.
		List<ScanOption> result = device.getScanOptions();
		MemoryUtils.log("Printer", "read scan options callback");
		if (scanOptions.isEmpty()) {
			MemoryUtils.log("Printer", "scan options isEmpty");
			if (result != null){ 
				for (ScanOption opt : result) {
					scanOptions.put(((SaneOption)opt).getId(), ((SaneOption)opt).getValue().getId());
				}
			}
		} else {
			if (result != null) {
				MemoryUtils.log("Printer", "scan options not Empty");
				// Nested loop: a stored id that has no device option is skipped. A value the
				// device refuses is reported, and the remaining options are still applied.
				for (String fromserver : scanOptions.keySet()) {
					for (ScanOption forscanner : result) {
						if (((SaneOption)forscanner).getId().equals(fromserver)) {
							try {
								String recover = scanOptions.get(fromserver);
								((SaneOption) forscanner).SetValue(recover);
							} catch (Exception ex) {
								MemoryUtils.log("Printer", "value not setted");
								PrintersManager.reportException(ex);
							}
						}
					}
				}
			} else {MemoryUtils.log("Printer", "scan options are null");}
		}
	}
	
	public boolean isReady() {
		return device.isReady();
	}
	
	public PrinterParameter getOption(String option) {
		return device.getOption(option);
	}

	/**
	 * Applies scan settings staged for this printer's scanner (by a scan preview): each option id
	 * of {@code settings} gets the value of the id it maps to, looked up among the values of that
	 * option in {@code options} (the options the settings were chosen from; the device's own when
	 * null). Values the device takes are kept with the printer as setOption keeps them; a value it
	 * refuses is reported and the others still apply. Nothing happens without a scan device.
	 */
	public void applyScanSettings(Map<String, String> settings, List<ScanOption> options) {
		if (settings == null || device == null) {
			return;
		}
		// Values are looked up in the option list the settings were chosen from, so a value id is
		// matched against that option's own value objects.
		List<ScanOption> choices = options != null ? options : getScanOptions();
		if (choices == null) {
			return;
		}
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			for (ScanOption option : choices) {
				List<OptionValue> values = option.getValuesList();
				if (!option.getId().equals(setting.getKey()) || values == null) {
					continue;
				}
				for (OptionValue value : values) {
					// setOption needs a PrinterParameter, so value objects of other types are
					// skipped even when their id matches.
					if (value.getId().equals(setting.getValue()) && value instanceof PrinterParameter) {
						try {
							setOption(option.getId(), (PrinterParameter) value);
						} catch (Exception e) {
							PrintersManager.reportException(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the device's answer to the first call. Only when that call reports success is the
	 * device asked again. When the second call also succeeds, the value replaces the stored entry
	 * in scanOptions and the whole printer is saved.
	 */
	public boolean setOption(String option, PrinterParameter value) throws Exception {
		boolean result = device.setOption(option, value);
		if(result) {
			 if(device.setOption(option, value)) {
					scanOptions.remove(option);
					scanOptions.put(option, value.getValue());
					MemoryUtils.save(this);
				}
		}  
		return result;
	}

	//ask to sane a start scan with the other specified param
	public boolean startScan(ScanJob job, String[] formats, int dinamixPPI, int halfTone, boolean colorful) {
		return device.startScan(job, formats, dinamixPPI, halfTone, colorful);
	}

	public boolean startScanWithFlags(ScanJob job, String[] format, int dinamixPPI, int halfTone, boolean colorful) {
		return device.startScanWithFlags(job, format, dinamixPPI, halfTone, colorful);
	}

	/**
	 * return if the Sane library is ready
	 * and if this printer is bound to a sane device
	 * @return boolean
	 */

	
	public boolean isSaneDevice() {
		if (SaneNative.libStatus() == 0) {
			for (String t : id) 
				if (t.startsWith("sane://")) {
					return true;
				}
		}
		return false;
	}
		
	public boolean hasNoDevice() {
		return device == null;
	}
	
	public void closeDevice() {
		device.close();
	}

	/**
	 * Reads the per-context layout, in which each child is named after a ContextType constant and
	 * each option element carries a user_selected attribute. An option element with no child (no
	 * value) is skipped.
	 */
	private void readOptions(Node node, Map<ContextType, Map<String, Pair<String, Boolean>>> options) {
		NodeList nodes2 = node.getChildNodes();
		for (int i = 0; i < nodes2.getLength(); i++) {
			Node node2 = nodes2.item(i);
			if (node2.getNodeType() == Node.ELEMENT_NODE) {
				// ContextType.valueOf throws for a child whose name is not a constant, and that
				// stops the whole read.
				ContextType type = ContextType.valueOf(node2.getNodeName());
				Map<String, Pair<String, Boolean>> contextMap = new HashMap<String, Pair<String, Boolean>>();
				NodeList nodes3 = node2.getChildNodes();
				for (int j = 0; j < nodes3.getLength(); j++) {
					Node option = nodes3.item(j);
					if (option.getNodeType() == Node.ELEMENT_NODE) {
						String optionName = option.getNodeName();
						String optionValue = null;
						Node opv = option.getFirstChild();
						if (opv != null) {
							optionValue = opv.getNodeValue();
						} else {
							continue;
						}
						// The flag is true only for the exact text "true". The attribute is
						// required, because getNamedItem is dereferenced without a check.
						boolean optionForce = "true".equals(option.getAttributes().getNamedItem("user_selected").getNodeValue());
						Pair<String, Boolean> pair = new Pair<String, Boolean>(optionValue, optionForce);
						contextMap.put(optionName, pair);
					}
				}
				options.put(type, contextMap);
			}
		}
	}
	
	/**
	 * Converts the older flat layout into three contexts. paper, paper_files and paper_images each
	 * become the "paper" entry of DEFAULT, FILES and IMAGES respectively. Every other tag is
	 * copied into all three contexts.
	 */
	private void readFromOldConfig(Node node, Map<ContextType, Map<String, Pair<String, Boolean>>> options) {
		NodeList nodes2 = node.getChildNodes();
		Map<String, Pair<String, Boolean>> contextMap = new HashMap<String, Pair<String, Boolean>>();
		Map<String, Pair<String, Boolean>> contextMapFiles = new HashMap<String, Pair<String, Boolean>>();
		Map<String, Pair<String, Boolean>> contextMapImages = new HashMap<String, Pair<String, Boolean>>();
		for (int i = 0; i < nodes2.getLength(); i++) {
			Node node2 = nodes2.item(i);
			if (node2.getNodeType() == Node.ELEMENT_NODE) {
				String name = node2.getNodeName();
				String value = node2.getFirstChild().getNodeValue();
				// Paper tags count as user-selected unless their value is "auto" (in any case);
				// all other options always do. Example: paper_files holding "auto" gives FILES
				// "paper" = ("auto", false), and paper holding "default_A4" gives DEFAULT "paper"
				// = ("A4", true).
				boolean user_selected = name.startsWith("paper") ? !value.equalsIgnoreCase("auto") : true;
				// The default_ prefix is removed only after the user-selected flag has been
				// decided from the full value.
				if (value.startsWith("default_")) {
					value = value.substring("default_".length());
				}
				if (name.equals("paper")) {
					contextMap.put("paper", new Pair<String, Boolean>(value, user_selected));
				} else if (name.equals("paper_files")) {
					contextMapFiles.put("paper", new Pair<String, Boolean>(value, user_selected));
				} else if (name.equals("paper_images")) {
					contextMapImages.put("paper", new Pair<String, Boolean>(value, user_selected));
				} else {
					contextMap.put(name, new Pair<String, Boolean>(value, user_selected));
					contextMapFiles.put(name, new Pair<String, Boolean>(value, user_selected));
					contextMapImages.put(name, new Pair<String, Boolean>(value, user_selected));
				}
			}
		}
		// All three contexts are replaced, even when one of them ended up empty.
		options.put(ContextType.DEFAULT, contextMap);
		options.put(ContextType.FILES, contextMapFiles);
		options.put(ContextType.IMAGES, contextMapImages);
	}

	/**
	 * Writes the same tags that the Element constructor reads, under a new printer child of
	 * parent.
	 */
	public void saveToXml(Element parent) {
		Element printer = XmlUtils.addChild(parent, "printer");
		for (String tid : id) {
			XmlUtils.addTextChild(printer, "id", tid);
		}
		XmlUtils.addTextChild(printer, "type", Integer.toString(type));
		XmlUtils.addTextChild(printer, "title", title);
		XmlUtils.addTextChild(printer, "model", model);
		XmlUtils.addTextChild(printer, "description", description);
		XmlUtils.addTextChild(printer, "current_transport_type_name", currentTransportTypeName);
		XmlUtils.addTextChild(printer, "owner.address", owner.address);
		XmlUtils.addTextChild(printer, "owner.city", owner.city);
		XmlUtils.addTextChild(printer, "owner.country", owner.country);
		XmlUtils.addTextChild(printer, "owner.email", owner.email);
		XmlUtils.addTextChild(printer, "owner.id", owner.id);
		XmlUtils.addTextChild(printer, "owner.login", owner.login);
		XmlUtils.addTextChild(printer, "owner.name", owner.name);
		XmlUtils.addTextChild(printer, "owner.nick", owner.nick);
		XmlUtils.addTextChild(printer, "owner.password", owner.password);
		XmlUtils.addTextChild(printer, "owner.phone", owner.phone);
		XmlUtils.addTextChild(printer, "owner.state", owner.state);
		XmlUtils.addTextChild(printer, "owner.zip", owner.zip);
		XmlUtils.addTextChild(printer, "latitude", latitude);
		XmlUtils.addTextChild(printer, "longitude", longitude);
		XmlUtils.addTextChild(printer, "drv_name", drv_name);
		XmlUtils.addTextChild(printer, "drv_readable_name", drv_readable_name);

		// When a driver is attached, its live option values are written, so choices made since
		// loading are included; otherwise the stored map is written. Contexts for which the driver
		// returns null are left out.
		if (driver != null) {			
			Element elementOptions = XmlUtils.addChild(printer, "options");
			for (ContextType type : ContextType.values()) {
				PrinterContext context = driver.getPrinterContext(type);
				if (context != null) {
					Element e = XmlUtils.addChild(elementOptions, type.name());
					List<Option> options = context.getOptions();
					for (Option o : options) {
						Document doc = e.getOwnerDocument();
						Element option = doc.createElement(o.getId());
						PrinterOption oo = (PrinterOption) o;
						// Written as an attribute because readOptions reads user_selected from an
						// attribute, not from text.
						option.setAttribute("user_selected", oo.isUserSelected() ? "true" : "false");
						option.appendChild(doc.createTextNode(oo.getCurrentValue().getId()));
						e.appendChild(option);
					}
				}
			}
		} else if (options != null) {
			Element elementOptions = XmlUtils.addChild(printer, "options");
			for (ContextType type : ContextType.values()) {
				Map<String, Pair<String, Boolean>> contextMap = options.get(type);
				if (contextMap != null) {
					Element e = XmlUtils.addChild(elementOptions, type.name());
					for (Map.Entry<String, Pair<String, Boolean>> next : contextMap.entrySet()) {
						Document doc = e.getOwnerDocument();
						Element option = doc.createElement(next.getKey());
						option.setAttribute("user_selected", next.getValue().second ? "true" : "false");
						option.appendChild(doc.createTextNode(next.getValue().first));
						e.appendChild(option);
					}
				}
			}
		}
		if (this.isSaneDevice() && device!=null) {
			List<ScanOption> elementScanOption = this.getScanOptions();
			if (elementScanOption !=null) {
				Element elementOptions = XmlUtils.addChild(printer, "scan_options");
				for (ScanOption so : elementScanOption) {
					XmlUtils.addTextChild(elementOptions, ((SaneOption)so).getId(), ((SaneOption)so).getValue().getId());
				}
			}
		}

		// Only the first transport type is saved, matching the single transport that the
		// constructor restores for these two types.
		if (this.type == 6 || this.type == 7) {
			TransportType tt = listTransportTypes.get(0);
			XmlUtils.addTextChild(printer, "transport_type.id", tt.id);
			XmlUtils.addTextChild(printer, "transport_type.name", tt.name);
			XmlUtils.addTextChild(printer, "transport_type.connectionString", tt.connectionString);
		}
		
		// getDataPaper() is called with toString() rather than String.valueOf, so every profile
		// needs a non-null paper value here.
		if (listProfiles != null) {
			Element listProfilesElement = XmlUtils.addChild(printer, "profiles");
			for (Profile p : listProfiles) {
				Element profileElement = XmlUtils.addChild(listProfilesElement, "profile");
				XmlUtils.addTextChild(profileElement, "id", String.valueOf(p.getId()));
				XmlUtils.addTextChild(profileElement, "type", String.valueOf(p.getType()));
				XmlUtils.addTextChild(profileElement, "printerId", String.valueOf(p.getPrinterId()));
				XmlUtils.addTextChild(profileElement, "name", String.valueOf(p.getName()));
				XmlUtils.addTextChild(profileElement, "price", String.valueOf(p.getPrice()));
				XmlUtils.addTextChild(profileElement, "priceCurrency", String.valueOf(p.getPriceCurrency()));
				XmlUtils.addTextChild(profileElement, "spotId", String.valueOf(p.getSpotId()));
				XmlUtils.addTextChild(profileElement, "dataDpi", String.valueOf(p.getDataDpi()));
				XmlUtils.addTextChild(profileElement, "dataPaper", p.getDataPaper().toString());
			}
	    }
	}

	/**
	 * Loads printer from XML's <printer> tag.
	 * 
	 * @param owner
	 * @param elPrinter
	 */
	public void loadFromXml(User owner, Element elPrinter) {

		// Used for printers from a server listing. Public-id is added to the existing ids rather
		// than replacing them.
		id.add(XmlUtils.getChildText(elPrinter, "public-id"));

		// Accepts "true" in any letter case, unlike loadWithSuffix, which requires exactly "True".
		online = "true".equals(elPrinter.getAttribute("online").toLowerCase());
		description = (XmlUtils.getChildText(elPrinter, "location"));
		title = XmlUtils.getChildText(elPrinter, "title");
		model = XmlUtils.getChildText(elPrinter, "model");
		latitude = XmlUtils.getChildText(elPrinter, "latitude");
		longitude = XmlUtils.getChildText(elPrinter, "longitude");

		// An owner element in the listing takes precedence; without one, the owner passed in is
		// used.
		Element elOwner = XmlUtils.getChild(elPrinter, "owner");
		if (elOwner != null) {
			this.owner = new User();
			this.owner.readFromXml(elOwner);
		} else {
			this.owner = owner;
		}

		Element elDetails = XmlUtils.getChild(elPrinter, "details");
		// Each attribute of details/capabilities becomes one entry, keyed by attribute name. The
		// table is replaced, so earlier capabilities are dropped.
		capabilities = new Hashtable<String, String>();
		Element elCaps = XmlUtils.getChild(elDetails, "capabilities");
		if (elCaps != null) {
			NamedNodeMap nnm = elCaps.getAttributes();
			for (int i = 0; i < nnm.getLength(); i++) {
				Node n = nnm.item(i);
				capabilities.put(n.getNodeName(), n.getNodeValue());
			}
		}
	}

	/**
	 * @return the client id, or else the first of the printer's ids.
	 */
	public String getPrimaryId() {
		// Relies on the insertion order of the id set. With no client id and no ids at all,
		// indexing the empty array throws.
		return clientId != null ? clientId : (String) getIds().toArray()[0];
	}
	
	@Override
	public List<Profile> getProfiles() {
		return listProfiles;
	}

	public void addTransportType(TransportType tt) {
		this.listTransportTypes.add(tt);
	}
	
	public void addPendingTransportType(TransportType pendtt) {
		this.pendingTransportTypes.add(pendtt);
	}
	
	public boolean hasDriver() {
		return driver != null;
	}
	
	@Override
	public String getDriverReadableName() {
		return drv_readable_name;
	}
	
	@Override
	public String getCurrentTransportTypeName() {
		return currentTransportTypeName;
	}

	public void setCurrentTransportTypeName(String name) {
		currentTransportTypeName = name;
	}
	
	/**
	 * Binds the driver and brings it and the stored choices into agreement for every context type.
	 * Returns false, and changes nothing, for a null driver.
	 */
	public boolean attachDriver(Driver d) {
		if (d != null) {
			this.driver = d;
			// Credentials come from the owner, so owner must already be set.
			driver.setCredentials(owner.login, owner.password);
			
			drv_name = driver.getPid();
			drv_readable_name = driver.getPrinterName();

			// For each context there are two directions. A context with no stored choices takes
			// the driver's current values as its stored values. A context that has stored choices
			// pushes them onto the driver: for each driver option with a stored id, the value
			// whose id matches is set, along with the stored user-selected flag.
			for (ContextType cType : ContextType.values()) {
				List<Option> printerOptionsForType = driver.getPrinterContext(cType).getOptions();
				Map<String, Pair<String, Boolean>> printerOptionsForTypeXml = options.get(cType);
				if (printerOptionsForTypeXml == null) {
					printerOptionsForTypeXml = new HashMap<String, Pair<String, Boolean>>();
					options.put(cType, printerOptionsForTypeXml);
				}
				if (printerOptionsForTypeXml.isEmpty()) {
					for (Option o : printerOptionsForType) {
						PrinterOption po = (PrinterOption) o;
						printerOptionsForTypeXml.put(o.getId(), new Pair<String, Boolean>(po.getCurrentValue().getId(), po.isUserSelected()));
					}
				} else {
					for (Option o : printerOptionsForType) {
						String optionId = o.getId();
						if (printerOptionsForTypeXml.containsKey(optionId)) {
							for (OptionValue ov : o.getValuesList()) {
								// A stored value id that is no longer among the option's values
								// matches nothing, so the driver keeps its own current value.
								if (ov.getId().equals(printerOptionsForTypeXml.get(optionId).first)) {
									try {
										((PrinterOption) o).setValue(ov, printerOptionsForTypeXml.get(optionId).second);
									} catch (Exception e) {
										PrintersManager.reportException(e);
									}
								}
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void connectTransport(final int index, final DriverInstallListener listener) {
		// Without a driver, nothing happens and the listener is never called.
		if (driver != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						listener.onStart();

						// Runs on a new thread, so the listener callbacks arrive off the caller's
						// thread. index must be a valid position in listTransportTypes, otherwise
						// the catch reports a transport setup error.
						Transport transport = listTransportTypes.get(index).createTransport();
						transport.setKeepAlive(true);
						transport.open();

						driver.setTransport(transport);
						currentTransportTypeName = listTransportTypes.get(index).getName();
						
						MemoryUtils.save(Printer.this);
						listener.onFinish(Result.OK);
					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportException(e);
						// Failures reach the listener as SETUP_ERROR carrying ERROR_TRANSPORT and
						// the exception's message; no exception is thrown to the caller.
						Result result = Result.SETUP_ERROR;
						ResultType resultType = ResultType.ERROR_TRANSPORT;
						resultType.setMessage(e.getMessage());
						result.setType(resultType);
						listener.onFinish(result);
					}
				}
			}).start();
		}
	}
	
	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public String getOwnerName() {
		return owner.name;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public List<PrinterGroup> getTransportTypes() {
		// Returns a new list, so callers can change it without touching listTransportTypes.
		List<PrinterGroup> result = new ArrayList<PrinterGroup>();
		result.addAll(listTransportTypes);
		return result;
	}
	
	public Set<String> getIds() {
		return id;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Printer) {
			return PrinterEquality.areEqual(this, (Printer) o);
		}
		return false;
	}
	
	public String getConnectionString() {
		// Uses the first transport type's address. Only if there are none does it fall back to the
		// first pending one. Returns null when both lists are empty.
		List<PrinterGroup> groups = getTransportTypes();
		String result = null;
		for (PrinterGroup group : groups) {
			result = MemoryUtils.formatAddress(group.getAddress());
			break;
		}
		if (result == null) {
			for (TransportType tt : pendingTransportTypes) {
				result = MemoryUtils.formatAddress(tt.getAddress());
				break;
			}
		}
		return result;
	}

	/** The printer's address, as getConnectionString() gives it. */
	public String getAddress() { return getConnectionString(); }

	/** The name shown for the printer, its title. */
	public String getDisplayName() { return getTitle(); }

	public void refreshType() {
		// Type becomes 10 only when both transport lists are non-empty; otherwise the type is left
		// as it is.
		if (pendingTransportTypes.size() > 0 && listTransportTypes.size() > 0) {
			type = 10;
		}
	}
	
	/**
	 * Merges ids and transport types from another printer.
	 * 
	 * @return true if something has been added/merged.
	 */

	public boolean mergeFrom(PrinterBase printer2) {
		// Throws ClassCastException for any PrinterBase that is not a Printer.
		Printer qp = (Printer)printer2;
		boolean changed = false;
		// A SANE entry with no transports takes its descriptive fields from the other printer.
		if (this.isSaneDevice() && this.listTransportTypes.isEmpty()) {
			this.owner = qp.owner;
			this.title = qp.title;
			this.model = qp.model;
			this.capabilities = qp.capabilities;
		}
		// The source printer's kind decides the list: pending types are merged when it is a SANE
		// device, regular types otherwise. Types already present (by contains) are skipped.
		if (qp.isSaneDevice()) {
			for (TransportType tt : qp.pendingTransportTypes) {
				if (!this.pendingTransportTypes.contains(tt)) {
					this.setDevice(qp.device);
					// The binary search needs the list sorted by TransportTypeComparator, and
					// inserting at the returned point keeps it sorted. Example: a result of -3
					// means "not found, belongs at 2", so the new type is added at index 2.
					int index = Collections.binarySearch (this.pendingTransportTypes, tt, new TransportTypeComparator());
				    if (index < 0)
				    	this.pendingTransportTypes.add(-(index+1), tt);
				    else
				    	this.pendingTransportTypes.add(index, tt);
					changed = true;
				}
			}
		} else {
			for (PrinterGroup tt : printer2.getTransportTypes()) {
				if (!this.listTransportTypes.contains(tt)) {
					int index = Collections.binarySearch (this.listTransportTypes, (TransportType)tt, new TransportTypeComparator());
				    if (index < 0)
				    	this.listTransportTypes.add(-(index+1), (TransportType)tt);
				    else
				    	this.listTransportTypes.add(index, (TransportType)tt);
					changed = true;
				}
			}
		}
		// Ids are always united, and set semantics drop duplicates. This does not count as a
		// change.
		for (String tid : qp.id)
			id.add(tid);
		// Pushes the stored scan choices to the device, or captures the device's values when none
		// are stored; this needs this printer's device to be set.
		if (qp.isSaneDevice()) {
			this.applyScanOptions();
		}
		//refresh the type.
		if (changed) this.refreshType();
		return changed;
	}
	
	@Override
	public void print(String jobName, Vector<PageRenderer> renderers, int copies, JobMonitor monitor) {
		String printType = "print_remote";

		Hashtable<String, String> arr_types = new Hashtable<String, String>();
		if (isLocal()) {
			printType = "print_local";
		}
		
		for (String str : id) {
			if (str.endsWith("cloudprint.google."))
				printType = "print_cloud";
		}
		
		if (printType.startsWith("print_local")) {
			String key = "";
			for (int i = 0; i < this.listTransportTypes.size(); i++) {
				key = this.listTransportTypes.get(i).connectionString;
				int pos = key.indexOf("://");
				if (pos > 0) {
					arr_types.put(this.listTransportTypes.get(i).name, listTransportTypes.get(i).connectionString.substring(0, pos));
				}
			}
		}
		
		// The job name is set on the driver before queuing. A job submitted while another is
		// queued can therefore change the name the earlier one sees.
		driver.setPrintJobName(jobName);
		// Queued on the static single-thread executor; the call returns without waiting for the
		// job. Requires a driver.
		executor.executeJob(driver, renderers, copies, monitor);
	}
	
	@Override
	public void selectContext(ContextType contextType) {
		if (driver != null) {
			driver.setContextType(contextType);
		}
	}
	
	private boolean isLocal() {
		for (String str : id) {
			if (str.endsWith(".local.") || str.startsWith("smb://"))
				return true;
		}
		return false;
	}
	
	@Override
	public DriverContext getDriverContext() {
		return driver.getCurrentPrinterContext();
	}

	/** The transport the attached driver prints through; null without a driver or transport. */
	public Transport getDriverTransport() {
		return driver != null ? driver.getTransport() : null;
	}
	
	public PrinterContext getPrinterContext(ContextType cType) throws Exception {
		return driver.getPrinterContext(cType);
	}
	
	@Override
	public void setDriverSize(int width, int height) {
		if (driver != null) {
			driver.setCurrentContextSize(width, height);
		}
	}
	
	@Override
	public List<Option> getOptionList() {
		List<Option> list = new ArrayList<Option>();
		if (driver != null) {
			list = driver.getCurrentPrinterContext().getOptions();
		}
		return list;
	}

	@Override
	public List<OptionValue> getOptionValues(Option option) {
		return option.getValuesList();
	}

	@Override
	public boolean setOptionValue(Option option, OptionValue value) throws Exception {
		try {
			// Marks the new value as user-selected on the option itself.
			boolean success = ((PrinterOption) option).setValue(value, true);
			if (driver != null) {
				// The stored map updated is the one for the driver's current context, so the
				// choice is kept per context and saved at once.
				Map<String, Pair<String, Boolean>> map = options.get(driver.getContextType());
				map.put(option.getId(), new Pair<String, Boolean>(value.getId(), true));
				// Image contexts also apply the photo-mode handling for this option and value.
				if (driver.getContextType() == ContextType.IMAGES) {
					((PrinterContextImages) driver.getCurrentPrinterContext()).applyPhotoMode(option, value);
				}
				MemoryUtils.save(this);
			}
			return success;
		} catch (Exception e) {
			PrintersManager.reportException(e);
			throw e;
		}
	}

	@Override
	public OptionValue getOptionValue(Option option) {
		// Compares exact classes, so only a plain SaneOption takes the first branch; everything
		// else is treated as a PrinterOption.
		if (option.getClass().equals(SaneOption.class))
			return ((SaneOption)option).getValue();
		return ((PrinterOption) option).getCurrentValue();
	}

	/**
	 * Loads printer from XML's <printer> tag.
	 */
	public String loadWithSuffix(Element item, String suffix) {
		// The returned id is public-id + "@" + suffix; for example, public-id abc with suffix s
		// gives "abc@s".
		String tmp = XmlUtils.getChildText(item, "public-id")+"@"+suffix;
		id.add(tmp);
		// Requires exactly "True", so "true" reads as offline here.
		online = "True".equals(item.getAttribute("online"));
		description = XmlUtils.getChildText(item, "location");
		title = XmlUtils.getChildText(item, "title");
		model = XmlUtils.getChildText(item, "model");

		Element elOwner = XmlUtils.getChild(item, "owner");
		// Without an owner element, the existing owner is kept, unlike loadFromXml, which uses a
		// passed-in owner.
		if (elOwner != null) {
			owner = new User();
			owner.readFromXml(elOwner);
		}

		Element elDetails = XmlUtils.getChild(item, "details");
		capabilities = new Hashtable<String, String>();
		Element elCaps = XmlUtils.getChild(elDetails, "capabilities");
		if (elCaps != null) {
			NamedNodeMap nnm = elCaps.getAttributes();
			for (int i = 0;i < nnm.getLength(); i++) {
				Node n = nnm.item(i);
				capabilities.put(n.getNodeName(), n.getNodeValue());
			}
		}
		return tmp;
	}
	
	//method to read Sane properties
	public String getDeviceName() { return device.getName();}
	public String getDeviceModel() {return device.getModel();}
	public String getDeviceHost() {
		String ret = device.getHost();
		// Drops everything after the last colon when one appears after the first character; for
		// example, "scanhost:6566" becomes "scanhost". Strings with no colon, or with one only at
		// position 0, are returned unchanged.
		int pos = ret.lastIndexOf(':');
		return (pos>0) ? ret.substring(0, pos) : ret ;
	}
	
	/*
	 *	used to pass special data and preference to a driver before to print a single job
	 */
	public void applyDriverSettings(int dinamixPaperType, int dinamixPPI, int dinamixHalfTone) {
		if (driver != null) {
			driver.onPrepare(dinamixPaperType, dinamixPPI, dinamixHalfTone);
		}
	}

	// Opens the first transport to check the connection, then closes it; throws if there is none or it fails.
	public void openTransport() throws Exception {
		// Only the first transport type is tried. A failure to open propagates, and with no
		// transport types a bare Exception is thrown.
		List<PrinterGroup> groups = getTransportTypes();
		if (groups != null && groups.size() > 0) {
			TransportType transportType = (TransportType) groups.get(0);
			Transport transport = transportType.createTransport();
			transport.setKeepAlive(true);
			transport.open();
			transport.close();
		}
		else {
			throw new Exception();
		}
	}
	
	/**
	 * Deserializes a printer and reconnects everything that needs an Android Context. The stream
	 * must hold a Printer with a driver; the device stays null because it is transient.
	 */
	public static Printer restore(ObjectInputStream ois, Context context) throws IOException, ClassNotFoundException {
		// Using the application context keeps the restored objects from holding a shorter-lived
		// Activity context.
		context = context.getApplicationContext();
		Printer obj = (Printer) ois.readObject();
		for (TransportType tt : obj.listTransportTypes) {
			if (tt instanceof TransportTypeCloud) {
				((TransportTypeCloud) tt).preferences = PreferenceManager.getDefaultSharedPreferences(context);
			} else if (tt instanceof TransportTypeN5) {
				((TransportTypeN5) tt).context = context;
			} else if (tt instanceof TransportTypeUSB) {
				((TransportTypeUSB) tt).context = context;
			}
			// The driver gets a fresh transport from the type whose name equals the saved current
			// name. The loop ends at that first match.
			if (obj.currentTransportTypeName.equals(tt.getName())) {
				obj.driver.setTransport(tt.createTransport());
				break;
			}
		}
		obj.driver.context = context;
		// Every option of every driver context, and each of its values, default value and current
		// value, gets the context, since all of these hold one.
		Iterator<Map.Entry<ContextType, PrinterContext>> iter = obj.driver.printerContexts.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<ContextType, PrinterContext> entry = iter.next();
			for (Map.Entry<String, Option> option : entry.getValue().printerOptions.entrySet()) {
				PrinterOption printerOption = (PrinterOption) option.getValue();
				printerOption.context = context;
				for (OptionValue ov : printerOption.listValues) {
					((PrinterOptionValue) ov).context = context;
				}
				printerOption.value.context = context;
				printerOption.defaultValue.context = context;
			}
		}
		// Transient fields come back null after deserialization, so these two are recreated empty.
		obj.pendingTransportTypes = new CopyOnWriteArrayList<TransportType>();
		obj.scanOptions = new HashMap<String, String>();
		return obj;
	}
	
	/**
	 * Runs print jobs; a subclass only to add executeJob.
	 */
	static class PrintExecutor extends ThreadPoolExecutor {
		
		public PrintExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queueu) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, queueu);
		}
		
		public void executeJob(final Driver driver, final Vector<PageRenderer> pages, final int copies, final JobMonitor monitor) {
			// The Thread object is used only as a Runnable and is never started itself; the pool's
			// worker runs it.
			execute(new Thread() {
				@Override
				public void run() {
					try {
						// An empty page list skips the driver entirely, so no job runs and the
						// monitor is not passed to the driver.
						if (pages.size() > 0) {
							driver.checkPrintAllowed(pages, copies, monitor);
						}
					} catch (Exception e) {
						// Errors are reported and swallowed here, so the single worker survives
						// and the queued jobs behind this one still run.
						PrintersManager.reportException(e);
						e.printStackTrace();
					}
				}
			});
		}
		
	}
	
}
