/*
 * Static helpers only. Each from method picks the device's address, builds a printer with
 * newPrinter, adds through add one transport type per port the source reported, and fills in the
 * capabilities it has. A method returns null when the device has no usable address, and fromMerged
 * also returns null when no transport type could be built; the search threads skip those nulls.
 * The searches that keep a driver cache apply nameDriver afterwards.
 */
package com.torrofen.printservice.discover;

import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterCore;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeBJNP;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.core.transporttype.TransportTypeWRPT;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.lpd.LpdClient;
import app.print.WsdPrinter;
import print.discovery2.SnmpDiscovery;
import printer.net.LprDiscovery;
import printing.ipp.PrinterProtocol;
import quamerio.WsdXmlUtil;
import socket.SocketExchange;

/**
 * Turns what the built discoveries find into printers of this engine: one {@link Printer} per
 * found device, with a transport type for each way it takes jobs (RAW, LPD, IPP, BJNP, WSD) and
 * the id of its source (the same id for every transport type of that source):
 * <ul>
 * <li>mDNS: the service "NAME.SERVICE-TYPE" of the service each transport came from, e.g.
 * "Office._ipp._tcp.local.";</li>
 * <li>SNMP: "NAME.snmp." (NAME the device's sysName, "/PORT" added for a named port);</li>
 * <li>BJNP: "KEY.bjnp." (KEY the device's hardware key);</li>
 * <li>WS-Discovery: "SERIAL.wsd." (the device's serial number, else its name).</li>
 * </ul>
 * The transport types' connection strings are those of their transports:
 * socket://HOST:PORT, lpd://HOST:PORT/QUEUE, ipp://HOST:PORT/PATH, bjnp://HOST:PORT and
 * wprt://HOST:PORT/PATH (WSD print service).
 */
final class NetworkPrinters {

	/**
	 * Suffixes after the service name in mDNS ids: "Office" + MDNS_IPP gives
	 * "Office._ipp._tcp.local."; fromMerged reuses them for its own ids.
	 */
	static final String MDNS_RAW = "._pdl-datastream._tcp.local.";
	static final String MDNS_LPD = "._printer._tcp.local.";
	static final String MDNS_IPP = "._ipp._tcp.local.";
	static final String MDNS_BJNP = "._canon-bjnp1._tcp.local.";

	private NetworkPrinters() {
	}

	/** The host part of a URL: IPv4 as is, IPv6 in brackets. */
	static String host(InetAddress address) {
		String host = address.getHostAddress();
		// Brackets keep an IPv6 literal apart from the ":PORT" that follows: fe80::1 becomes
		// "[fe80::1]".
		return address instanceof Inet6Address ? "[" + host + "]" : host;
	}

	/** The address to reach the device on: its first IPv4 address, else the first one. */
	static InetAddress preferred(Set<InetAddress> hosts) {
		InetAddress first = null;
		for (InetAddress address : hosts) {
			if (address instanceof Inet4Address) {
				return address;
			}
			if (first == null) {
				first = address;
			}
		}
		return first;
	}

	private static String path(String path) {
		// Null or empty gives "/"; "ipp/print" gives "/ipp/print"; "/ipp" stays as it is.
		return path == null || path.isEmpty() ? "/" : (path.startsWith("/") ? path : "/" + path);
	}

	static String raw(String host, int port) {
		return "socket://" + host + ":" + port;
	}

	static String lpd(String host, int port, String queue) {
		return "lpd://" + host + ":" + port + "/" + queue;
	}

	static String ipp(String host, int port, String path) {
		return "ipp://" + host + ":" + port + path(path);
	}

	static String bjnp(String host, int port) {
		return "bjnp://" + host + ":" + port;
	}

	static String wsd(String host, int port, String path) {
		return "wprt://" + host + ":" + port + path(path);
	}

	/** A printer of the type with the title and model; its ids and transports are added after. */
	static Printer newPrinter(int type, String title, String model) {
		Printer printer = new Printer(type);
		printer.title = title;
		printer.model = model;
		// Found printers count as online; the empty capability table lets capability put into it
		// without a check.
		printer.online = true;
		printer.capabilities = new Hashtable<String, String>();
		return printer;
	}

	/** Adds a transport type and its id to the printer. */
	static void add(Printer printer, TransportType transportType) {
		// The id is added on every call, while a transport type already in the list is not added a
		// second time.
		printer.id.add(transportType.getId());
		if (!printer.listTransportTypes.contains(transportType)) {
			printer.addTransportType(transportType);
		}
	}

	private static void capability(Printer printer, String key, String value) {
		if (value != null) {
			printer.capabilities.put(key, value);
		}
	}

	/** A printer found through mDNS. */
	static Printer fromMdns(app.discovery.PrinterDiscovery.DiscoveredPrinter found, int type) {
		InetAddress address = preferred(found.getHosts());
		if (address == null) {
			return null;
		}
		String host = host(address);
		String name = found.getKey().getServiceName();
		// The title is the service name; each transport gets its own id, the name plus the suffix
		// of its service type.
		Printer printer = newPrinter(type, name, found.getModel());
		SocketExchange.CommunicateInfo raw = found.getJetDirectInfo();
		if (raw != null) {
			add(printer, new TransportTypeRAW(name + MDNS_RAW, raw(host, raw.getPort())));
		}
		LpdClient.LpdTarget lpd = found.getLprInfo();
		if (lpd != null) {
			add(printer, new TransportTypeLPD(name + MDNS_LPD, lpd(host, lpd.getPort(), lpd.getPath())));
		}
		PrinterProtocol.ProtocolFeatures ipp = found.getIppInfo();
		if (ipp != null) {
			add(printer, new TransportTypeIPP(name + MDNS_IPP, ipp(host, ipp.getPort(), ipp.getPath()), "PH4Android"));
		}
		LprDiscovery.LprInfo bjnp = found.getBjnpInfo();
		if (bjnp != null) {
			add(printer, new TransportTypeBJNP(name + MDNS_BJNP, bjnp(host, bjnp.getPort())));
		}
		// Each capability is put only when the device reported it.
		capability(printer, "CMD", found.getCommands());
		capability(printer, "URF", found.getUrf());
		capability(printer, "pdl", found.getPdl());
		capability(printer, "Color", found.getColor());
		return printer;
	}

	/** A printer found through SNMP. */
	static Printer fromSnmp(SnmpDiscovery.DiscoveredPrinter found, int type) {
		InetAddress address = preferred(found.getHosts());
		if (address == null) {
			return null;
		}
		String host = host(address);
		SnmpDiscovery.PrinterToken token = found.getToken();
		String id = snmpId(token);
		// The title is the alias when there is one, else the service name; all transports share
		// the one snmpId.
		Printer printer = newPrinter(type, token.getAlias() != null ? token.getAlias() : token.getServiceName(), found.getModel());
		addSpecs(printer, id, host, found.getSocketSpec(), found.getLprSpec(), found.getIppSpec());
		capability(printer, "CMD", found.getCommandSet());
		capability(printer, "URF", found.getUrf());
		return printer;
	}

	static String snmpId(SnmpDiscovery.PrinterToken token) {
		// Service "lj" with alias "p1" gives "lj/p1.snmp."; with no alias it gives "lj.snmp.".
		return token.getServiceName() + (token.getAlias() != null ? "/" + token.getAlias() : "") + ".snmp.";
	}

	private static void addSpecs(Printer printer, String id, String host, SocketExchange.CommunicateInfo raw,
			LpdClient.LpdTarget lpd, PrinterProtocol.ProtocolFeatures ipp) {
		// Each spec present adds one transport type, all under the same id.
		if (raw != null) {
			add(printer, new TransportTypeRAW(id, raw(host, raw.getPort())));
		}
		if (lpd != null) {
			add(printer, new TransportTypeLPD(id, lpd(host, lpd.getPort(), lpd.getPath())));
		}
		if (ipp != null) {
			add(printer, new TransportTypeIPP(id, ipp(host, ipp.getPort(), ipp.getPath()), "PH4Android"));
		}
	}

	/** A printer found through BJNP. */
	static Printer fromBjnp(LprDiscovery.LprRecord found, int type) {
		InetAddress address = preferred(found.getHosts());
		if (address == null) {
			return null;
		}
		// The record's model serves as both title and model; the id is the token's getMac value
		// plus ".bjnp.".
		Printer printer = newPrinter(type, found.getModel(), found.getModel());
		add(printer, new TransportTypeBJNP(found.getToken().getMac() + ".bjnp.", bjnp(host(address), found.getCommunicateInfo().getPort())));
		capability(printer, "CMD", found.getCommandSet());
		capability(printer, "URF", found.getUrf());
		return printer;
	}

	static String wsdId(WsdXmlUtil.DeviceIdentity token) {
		// A non-empty serial wins: serial "X1" gives "X1.wsd.", while an empty or null serial with
		// name "Lobby" gives "Lobby.wsd.".
		return (token.getSerial() != null && !token.getSerial().isEmpty() ? token.getSerial() : token.getName()) + ".wsd.";
	}

	/** A printer found through WS-Discovery. */
	static Printer fromWsd(WsdXmlUtil.DiscoveredPrinter found, int type) {
		InetAddress address = preferred(found.getHosts());
		if (address == null) {
			return null;
		}
		WsdPrinter.PortInfo port = found.getWprtCommunicateInfo();
		Printer printer = newPrinter(type, found.getToken().getName(), found.getModel());
		// Only the WSD print service is added, as one transport type.
		add(printer, new TransportTypeWRPT(wsdId(found.getToken()), wsd(host(address), port.getPort(), port.getPath())));
		return printer;
	}

	/** A printer as the built merger of all discoveries gives it. */
	static Printer fromMerged(printer.discovery.PrinterDiscovery.PrinterInfo2 found, int type) {
		String host = found.getCommunicateAddress();
		if (host == null || host.isEmpty()) {
			return null;
		}
		// The merged address is a string, so a colon alone marks it as IPv6 and gets it bracketed,
		// as host does.
		if (host.indexOf(':') >= 0) {
			host = "[" + host + "]";
		}
		// An empty name falls back to the model for the title.
		String title = found.getName().isEmpty() ? found.getModel() : found.getName();
		Printer printer = newPrinter(type, title, found.getModel());
		// With an IPP source, its service name builds mDNS-style ids for the RAW, LPD and IPP
		// types. Otherwise an mDNS source gives one snmpId for all three, and with neither source
		// none of these types is added.
		if (found.getIppSource() != null) {
			String name = found.getIppSource().getServiceName();
			if (found.getScanInfo() != null) {
				add(printer, new TransportTypeRAW(name + MDNS_RAW, raw(host, found.getScanInfo().getPort())));
			}
			if (found.getVendorInfo() != null) {
				add(printer, new TransportTypeLPD(name + MDNS_LPD, lpd(host, found.getVendorInfo().getPort(), found.getVendorInfo().getPath())));
			}
			if (found.getPrinterFeature() != null) {
				add(printer, new TransportTypeIPP(name + MDNS_IPP, ipp(host, found.getPrinterFeature().getPort(), found.getPrinterFeature().getPath()), "PH4Android"));
			}
		} else if (found.getMdnsSource() != null) {
			addSpecs(printer, snmpId(found.getMdnsSource()), host, found.getScanInfo(), found.getVendorInfo(), found.getPrinterFeature());
		}
		if (found.getAltAddress() != null) {
			// The BJNP id is the LPR source's getMac value plus ".bjnp."; failing that, the IPP
			// source's service name plus MDNS_BJNP; failing that, the title plus ".bjnp.".
			String id = found.getLprSource() != null ? found.getLprSource().getMac() + ".bjnp." : found.getIppSource() != null
					? found.getIppSource().getServiceName() + MDNS_BJNP : title + ".bjnp.";
			add(printer, new TransportTypeBJNP(id, bjnp(host, found.getAltAddress().getPort())));
		}
		// A WSD type needs both the port info and the WSD source that gives its id.
		if (found.getPortInfo() != null && found.getWsdSource() != null) {
			add(printer, new TransportTypeWRPT(wsdId(found.getWsdSource()), wsd(host, found.getPortInfo().getPort(), found.getPortInfo().getPath())));
		}
		// No transport type means nothing to print through, so the device is dropped.
		if (printer.listTransportTypes.isEmpty()) {
			return null;
		}
		capability(printer, "CMD", found.getSerial());
		capability(printer, "URF", found.getDeviceId());
		capability(printer, "pdl", found.getFriendlyName());
		capability(printer, "Color", found.getInstanceName());
		return printer;
	}

	/** Names the printer's driver from the drivers matched so far for its model and title. */
	static void nameDriver(Printer printer, Map<String, List<PrinterDriverInfo>> driverCache) {
		// Runs only with a cache and while the printer has no driver name, so a name already set
		// is kept.
		if (driverCache != null && printer.drv_readable_name == null) {
			List<PrinterDriverInfo> infos = driverCache.get(PrinterCore.cacheKey(printer.model, printer.title));
			if (infos != null && !infos.isEmpty()) {
				// The first matched driver names the printer; an absent or empty list leaves it
				// unnamed.
				printer.drv_readable_name = infos.get(0).getName();
			}
		}
	}
}
