/*
 * Saves and restores the current printer and the recently used printers as XML documents kept by
 * PrinterXmlStore under the names "currentPrinter" and "recentPrinters". Each loader finds the
 * single root element of that name and turns each element child into a PrintSession through
 * parsePrinter, which calls PrinterManager.createJob and then sets make, model, preferred
 * connection, cached attributes and the sort flag. writePrinter writes the same schema, always
 * putting options under a DEFAULT element. Errors are logged through AnalyticsLogger and
 * swallowed, so callers get null or an empty or partial list instead of an exception.
 * collectGarbage is a separate helper that shares no state with the rest.
 */
package app.printer;

import app.analytics.AnalyticsLogger;

import app.printing.PrinterManager;

import print.session.PrintSession;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Persists the "current" and "recently used" printers as small XML documents,
 *  and provides a manual garbage collection helper. */
public abstract class PrinterStorage {

    /** Forces garbage collection and finalization, pausing briefly between passes. */
    public static void collectGarbage() {
        // Runs gc, then finalization, then two more System.gc passes with a 100 ms sleep between
        // them, so a call blocks for about 200 ms. An interrupted sleep is logged and the
        // remaining passes still run.
        Runtime.getRuntime().gc();
        Runtime.getRuntime().runFinalization();
        try {
            Thread.sleep(100);
        } catch (Throwable t) {
            AnalyticsLogger.recordException(t);
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Throwable t) {
            AnalyticsLogger.recordException(t);
        }
        System.gc();
    }

    /** Loads the stored current printer, or null. */
    public static PrintSession loadCurrentPrinter(Context context, PrinterManager printerManager) {
        // Stays null when the document is absent, has no usable root, or fails before any printer
        // is parsed.
        PrintSession pmCurrentPrinter = null;
        try {
            Document xmlDoc = PrinterXmlStore.loadDocument(context, "currentPrinter");
            if (xmlDoc != null) {
                NodeList currentList = xmlDoc.getElementsByTagName("currentPrinter");
                // getElementsByTagName searches the whole document, so exactly one element named
                // currentPrinter must exist. With zero or two, nothing is loaded.
                if (currentList.getLength() == 1) {
                    NodeList printerNodes = currentList.item(0).getChildNodes();
                    // Whitespace text nodes are skipped. If several printer elements are present,
                    // each overwrites pmCurrentPrinter, so the last one wins.
                    for (int idx = 0, end = printerNodes.getLength(); idx < end; ++idx) {
                        if (printerNodes.item(idx).getNodeType() == Node.ELEMENT_NODE) {
                            Element pElm = (Element) printerNodes.item(idx);
                            PrintSession pmTp = parsePrinter(pElm, printerManager);
                            pmCurrentPrinter = pmTp;
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            AnalyticsLogger.recordException(e);
        } catch (Exception e) {
            // A failure in parsePrinter, such as a non-numeric type, ends the loop. Whatever was
            // assigned before the failure is returned.
            AnalyticsLogger.recordException(e);
        }
        return pmCurrentPrinter;
    }

    /** Loads the stored recently used printers. */
    public static List loadRecentPrinters(Context context, PrinterManager printerManager) {
        // Raw list of PrintSession objects, in document order. A parse failure returns the entries
        // read up to that point.
        ArrayList pmRecent = new ArrayList();
        try {
            Document xmlDoc = PrinterXmlStore.loadDocument(context, "recentPrinters");
            if (xmlDoc != null) {
                NodeList recentList = xmlDoc.getElementsByTagName("recentPrinters");
                if (recentList.getLength() == 1) {
                    NodeList printerNodes = recentList.item(0).getChildNodes();
                    for (int idx = 0, end = printerNodes.getLength(); idx < end; ++idx) {
                        if (printerNodes.item(idx).getNodeType() == Node.ELEMENT_NODE) {
                            Element pElm = (Element) printerNodes.item(idx);
                            PrintSession pmTp = parsePrinter(pElm, printerManager);
                            pmRecent.add(pmTp);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            AnalyticsLogger.recordException(e);
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        }
        return pmRecent;
    }

    /** Rebuilds a PrintSession from one persisted printer node (type, ids, name, cached options...). */
    private static PrintSession parsePrinter(Element printerNode, PrinterManager printerManager) {
        // A non-numeric type throws NumberFormatException, which propagates to the loader's catch.
        int type = Integer.parseInt(PrinterXmlStore.readValue(printerNode, "type"));
        Set<String> ids = new HashSet<>();
        // This is a descendant search, so id elements nested anywhere under the printer count.
        // Each child node's value is added, and the set drops duplicates.
        NodeList opt = printerNode.getElementsByTagName("id");
        for (int k = 0; k < opt.getLength(); ++k) {
            if (opt.item(k).getNodeType() == Node.ELEMENT_NODE
                    && opt.item(k).getNodeName().equals("id")) {
                NodeList nl = opt.item(k).getChildNodes();
                for (int j = 0; j < nl.getLength(); ++j) {
                    ids.add(nl.item(j).getNodeValue());
                }
            }
        }

        String name = PrinterXmlStore.readValue(printerNode, "title");
        String hostName = PrinterXmlStore.readValue(printerNode, "sub_name");

        // Fallback when sub_name is empty: types 1, 6 and 12 read description, types 0, 3, 4, 5
        // and 8 read owner.name, and any other type keeps the empty value.
        if (hostName.isEmpty()) {
            switch (type) {
                case 1:
                    hostName = PrinterXmlStore.readValue(printerNode, "description");
                    break;
                case 3:
                case 4:
                case 5:
                    hostName = PrinterXmlStore.readValue(printerNode, "owner.name");
                    break;
                case 0:
                case 8:
                    hostName = PrinterXmlStore.readValue(printerNode, "owner.name");
                    break;
                case 6:
                    hostName = PrinterXmlStore.readValue(printerNode, "description");
                    break;
                case 12:
                    hostName = PrinterXmlStore.readValue(printerNode, "description");
                    break;
                default:
            }
        }
        String displayName = PrinterXmlStore.readValue(printerNode, "model");
        // The stored title becomes the name argument and the stored model becomes the display
        // name.
        PrintSession pm = printerManager.createJob(type,
                ids, name, hostName, displayName);

        String make = PrinterXmlStore.readValue(printerNode, "drv_name");
        String model = PrinterXmlStore.readValue(printerNode, "drv_readable_name");
        pm.setMakeAndModel(make, model);
        String connection = PrinterXmlStore.readValue(printerNode, "current_transport_type_name");
        pm.setPreferredConnection(connection);

        // Only the first options element is used, because the loop breaks after applying it.
        NodeList options = printerNode.getElementsByTagName("options");
        for (int k = 0; k < options.getLength(); ++k) {
            Node optionsNode = options.item(k);
            if (optionsNode.getNodeType() == Node.ELEMENT_NODE
                    && optionsNode.getNodeName().equals("options")) {
                int paperPred = PAPER_PRED_START_VALUE;
                boolean sortRequired = false;

                // Options are stored either under a DEFAULT element or as bare paper elements.
                NodeList subElements = optionsNode.getChildNodes();
                // Picks the format from the first DEFAULT or paper element child. DEFAULT selects
                // the configuration layout; paper, or neither, keeps the bare-element layout.
                // Other element names are skipped.
                for (int j = 0, subElementsEnd = subElements.getLength(); j < subElementsEnd; ++j) {
                    Node subElement = subElements.item(j);
                    if (subElement.getNodeType() == Node.ELEMENT_NODE) {
                        if (subElement.getNodeName().equals("DEFAULT")) {
                            paperPred = PAPER_PRED_IS_PRINT_CONFIGURATIONS;
                            break;
                        } else if (subElement.getNodeName().equals("paper")) {
                            break;
                        }
                    }
                }

                Map<String, String> attrs = new HashMap<>();
                // Example: <DEFAULT><paper user_selected="true">A4</paper></DEFAULT> gives attrs
                // {paper=A4} and sortRequired true. Elements under DEFAULT with no child are left
                // out of attrs.
                if (paperPred == PAPER_PRED_IS_PRINT_CONFIGURATIONS) {
                    NodeList configOptions = optionsNode.getChildNodes();
                    for (int pos = 0, configOptionsEnd = configOptions.getLength(); pos < configOptionsEnd; ++pos) {
                        Node configOption = configOptions.item(pos);
                        if (configOption.getNodeType() == Node.ELEMENT_NODE) {
                            if (configOption.getNodeName().equals("DEFAULT")) {
                                NodeList defaultSubElements = configOption.getChildNodes();
                                for (int defaultSubElementsEnd = defaultSubElements.getLength(), anI = 0;
                                     anI < defaultSubElementsEnd;
                                     ++anI) {
                                    Node defaultSubElement = defaultSubElements.item(anI);
                                    if (defaultSubElement.getNodeType() == Node.ELEMENT_NODE) {
                                        String nodeName = defaultSubElement.getNodeName();
                                        Node valueNode = defaultSubElement.getFirstChild();
                                        if (valueNode != null) {
                                            attrs.put(nodeName, valueNode.getNodeValue());

                                            if (nodeName.equals("paper")) {
                                                // A paper entry must carry a user_selected
                                                // attribute, or getNamedItem yields null here.
                                                // writePrinter always writes it.
                                                sortRequired = "true".equals(defaultSubElement.getAttributes().getNamedItem("user_selected").getNodeValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Every element child is stored under the key "paper" whatever its own name,
                    // so the last element wins. Each element needs a text child.
                    NodeList configOptions = optionsNode.getChildNodes();
                    for (int pos = 0, configOptionsEnd = configOptions.getLength(); pos < configOptionsEnd; ++pos) {
                        Node configOption = configOptions.item(pos);
                        if (configOption.getNodeType() == Node.ELEMENT_NODE) {
                            String key = configOption.getNodeName();
                            String value = configOption.getFirstChild().getNodeValue();
                            if (key.startsWith("paper")) {
                                // This is tested before the prefix is stripped, so "default_auto"
                                // still counts as not auto and sets sortRequired true.
                                sortRequired = !value.equalsIgnoreCase("auto");
                            }
                            // Example: default_letter is stored as letter.
                            if (value.startsWith("default_")) {
                                value = value.substring("default_".length());
                            }
                            attrs.put("paper", value);
                        }
                    }

                }

                // Attributes and the sort flag are applied once, from the first options element.
                pm.setCachedAttributes(attrs);
                pm.setSortRequired(sortRequired);
                break;
            }
        }
        // Type 6 also restores the transport name as job name and the connection string as user
        // name, mirroring writePrinter.
        if (type == 6) {
            pm.setJobName(PrinterXmlStore.readValue(printerNode, "transport_type.name"));
            pm.setUserName(PrinterXmlStore.readValue(printerNode, "transport_type.connectionString"));
        }
        return pm;
    }

    /**
     * Marks that the options format is still undecided, or is the bare paper-element layout.
     */
    private static final int PAPER_PRED_START_VALUE = 0;

    /**
     * Marks the layout where options sit inside a DEFAULT element.
     */
    private static final int PAPER_PRED_IS_PRINT_CONFIGURATIONS = 1;

    /** Saves (or clears, when printer is null) the current printer. */
    public static void saveCurrentPrinter(Context context, PrintSession printer) {
        try {
            // A fresh document replaces the stored one on each save. A null printer saves an empty
            // root, which loadCurrentPrinter reads back as null.
            Document xmlDoc = PrinterXmlStore.newDocument();
            Element rootElm = xmlDoc.createElement("currentPrinter");
            xmlDoc.appendChild(rootElm);
            if (printer != null) {
                writePrinter(printer, rootElm);
            }
            PrinterXmlStore.saveDocument(context, xmlDoc, "currentPrinter");
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        }
    }

    /** Saves the recently used printers list. */
    public static void saveRecentPrinters(Context context, List recentPrinters) {
        try {
            Document xmlDoc = PrinterXmlStore.newDocument();
            Element rootElm = xmlDoc.createElement("recentPrinters");
            xmlDoc.appendChild(rootElm);
            // Null entries are skipped, and order is kept, so loadRecentPrinters returns printers
            // in the saved order.
            Iterator it = recentPrinters.iterator();
            while (it.hasNext()) {
                PrintSession printer = (PrintSession) it.next();
                if (printer != null) {
                    writePrinter(printer, rootElm);
                }
            }
            PrinterXmlStore.saveDocument(context, xmlDoc, "recentPrinters");
        } catch (Exception e) {
            // Any failure while building or saving the document is logged and not rethrown.
            AnalyticsLogger.recordException(e);
        }
    }

    /** Writes one printer under [printersNode], mirroring parsePrinter's schema. */
    private static void writePrinter(PrintSession printer, Element printersNode) {
        // Each printer becomes one printer element, the child form that the loaders expect.
        Element printerElm = PrinterXmlStore.appendElement(printersNode, "printer");
        // Written as a decimal string so that parsePrinter's Integer.parseInt can read it back.
        PrinterXmlStore.appendTextElement(printerElm, "type", Integer.toString(printer.connectionType));
        for (String id : (Set<String>) printer.identifiers) {
            PrinterXmlStore.appendTextElement(printerElm, "id", id);
        }
        // serialNumber is written as title, which parsePrinter passes to createJob as the name.
        PrinterXmlStore.appendTextElement(printerElm, "title", printer.serialNumber);
        PrinterXmlStore.appendTextElement(printerElm, "sub_name", printer.hostName);
        PrinterXmlStore.appendTextElement(printerElm, "model", printer.displayName);
        PrinterXmlStore.appendTextElement(printerElm, "drv_name", printer.getMake());
        PrinterXmlStore.appendTextElement(printerElm, "drv_readable_name", printer.getModel());
        PrinterXmlStore.appendTextElement(printerElm, "current_transport_type_name", printer.getPreferredConnection());
        Element optionsElm = PrinterXmlStore.appendElement(printerElm, "options");
        // Options are always written in the DEFAULT layout, so a reload always takes
        // parsePrinter's configuration branch.
        Element defaultElm = PrinterXmlStore.appendElement(optionsElm, "DEFAULT");
        for (Map.Entry<String, String> entry : ((Map<String, String>) printer.getCachedAttributes()).entrySet()) {
            Document doc = defaultElm.getOwnerDocument();
            Element element = doc.createElement(entry.getKey());
            if (entry.getKey().equals("paper")) {
                // Only the paper entry gets user_selected, which is the attribute the read side
                // requires on paper under DEFAULT.
                element.setAttribute("user_selected", printer.isSortRequired() ? "true" : "false");
            }
            Node node = doc.createTextNode(entry.getValue());
            element.appendChild(node);
            defaultElm.appendChild(element);
        }
        // Type 6 writes its two extra transport fields, which parsePrinter reads back only for
        // that type.
        if (printer.connectionType == 6) {
            PrinterXmlStore.appendTextElement(printerElm, "transport_type.name", printer.getJobName());
            PrinterXmlStore.appendTextElement(printerElm, "transport_type.connectionString", printer.getUserName());
        }
    }
}
