/*
 * byFamily groups a flat driver list into one folder per family id, each holding its drivers in
 * list order. The subfolders list exists on every folder, but byFamily leaves it empty.
 */
package lib.printing.drivers.catalog;

import com.torrofen.printservice.util.PrinterFileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder of the drivers browser: the drivers of one driver family of the older engine (as its
 * PrintersManager.loadDriverList lists them), with room for subfolders.
 */
public class DriverFolder {

    public final String name;
    public final List<DriverFolder> subfolders = new ArrayList<DriverFolder>();
    public final List<PrinterFileInfo> drivers = new ArrayList<PrinterFileInfo>();

    public DriverFolder(String name) {
        this.name = name;
    }

    /** One folder per family, in the order the families first appear in the list. */
    public static Collection<DriverFolder> byFamily(List<PrinterFileInfo> drivers) {
        // Insertion order keeps folders in order of first appearance: families A, B, A give folder
        // A with the first and third driver, then folder B with the second.
        Map<String, DriverFolder> folders = new LinkedHashMap<String, DriverFolder>();
        for (PrinterFileInfo info : drivers) {
            DriverFolder folder = folders.get(info.getFamilyId());
            if (folder == null) {
                folder = new DriverFolder(info.getFamilyId());
                folders.put(info.getFamilyId(), folder);
            }
            folder.drivers.add(info);
        }
        // Returns a view of the map's values rather than a list; empty input gives an empty
        // collection.
        return folders.values();
    }
}
