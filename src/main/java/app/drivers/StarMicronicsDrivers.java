/*
 * Maps Star Micronics printers to one driver string per paper width, built as sourceId +
 * ".width:<mm>.portName:<port>.portSettings:<settings>" and handed to StarPrinterDriver.
 * listDevices leaves port and settings empty, while matchDevices fills them from the query, so
 * matched entries carry the connection details. The three tables hold alias groups: the first name
 * of each row is shown to the user, and the whole row is searched for in the query name. A row's
 * table alone sets its width.
 */
package app.drivers;

import print.session.DriverEntry;
import print.session.PrinterQuery;

import printer.raster2.PrinterDriver;
import printer.raster2.StarPrinterDriver;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StarMicronicsDrivers extends DriverHost {

    /**
     * 58mm rows. m[0] is the display name and every member is a search alias, so "MCP21" in a name
     * yields "StarMicronics mC-Print2" at width 58.
     */
    private static final String[][] models58mm = new String[][] {
            new String[] {
                "mC-Print2",
                "MCP20",
                "MCP21",
            },
            new String[] {
                "mPOP",
            },
            new String[] {
                "SM-S210",
            },
            new String[] {
                "SM-S220",
            },
            new String[] {
                "SM-S230",
            },
            new String[] {
                "SM-L200",
                "L200",
                "L204",
            }
    };

    /**
     * 80mm rows, handled as above. BSC10II and BSC10 sit in separate rows, and each yields its own
     * entry when its row matches.
     */
    private static final String[][] models80mm = new String[][] {
            new String[] {
                "mC-Print3",
                "MCP31",
            },
            new String[] {
                "FVP10",
            },
            new String[] {
                "TSP100",
                "TSP113",
                "TSP143",
            },
            new String[] {
                "TSP650",
                "TSP654",
                "TSP651",
            },
            new String[] {
                "TSP700",
                "TSP743",
            },
            new String[] {
                "TUP500",
                "TUP592",
                "TUP542",
            },
            new String[] {
                "SP700",
                "SP712",
                "SP717",
                "SP742",
                "SP747",
            },
            new String[] {
                "SM-T300",
                "SM-T301",
            },
            new String[] {
                "SM-L300",
                "L300",
                "L304",
            },
            new String[] {
                "BSC10II",
            },
            new String[] {
                "BSC10",
            }
    };

    /**
     * 112mm rows. The trailing comma after the last row is legal Java and adds no empty row.
     */
    private static final String[][] models112mm = new String[][] {
            new String[] {
                "TSP800",
                "TSP847",
            },
            new String[] {
                "SM-T400",
            },
    };

    public StarMicronicsDrivers() {
        super("internal|||starmicronics");
    }

    @Override
    public List listDevices(Context context) {
        List list = new ArrayList();
        for(String[] m: models58mm) {
            // The empty portName and portSettings fields keep the layout that matched entries fill
            // in. For example, the generic 80mm entry reads sourceId +
            // ".width:80.portName:.portSettings:".
            list.add(new DriverEntry(sourceId, sourceId + ".width:58.portName:.portSettings:",
                    "StarMicronics " + m[0]));
        }
        list.add(new DriverEntry(sourceId, sourceId + ".width:58.portName:.portSettings:",
                "Generic StarMicronics 58mm"));
        for(String[] m: models80mm) {
            list.add(new DriverEntry(sourceId, sourceId + ".width:80.portName:.portSettings:",
                    "StarMicronics " + m[0]));
        }
        list.add(new DriverEntry(sourceId, sourceId + ".width:80.portName:.portSettings:",
                "Generic StarMicronics 80mm"));
        for(String[] m: models112mm) {
            list.add(new DriverEntry(sourceId, sourceId + ".width:112.portName:.portSettings:",
                    "StarMicronics " + m[0]));
        }
        list.add(new DriverEntry(sourceId, sourceId + ".width:112.portName:.portSettings:",
                "Generic StarMicronics 112mm"));
        return list;
    }

    @Override
    public PrinterDriver createDriver(String driver, String model) {
        return new StarPrinterDriver(this, driver, model);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        List list = new ArrayList();

        // Both words must be present; with only one of them, the method returns an empty list.
        if(query.hasAllNames("star", "micronics")) {
            // The query's port fields are concatenated as they stand, so port "P" with settings
            // "S" gives ".portName:P.portSettings:S". Java concatenation turns a null into the
            // text "null".
            String commonSuffix = ".portName:" + query.portName +
                    ".portSettings:" + query.portSettings;
            for(String[] m: models58mm) {
                // Every matching row in any table adds an entry, so one name can produce entries
                // at several widths.
                if(query.hasAnyName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + ".width:58" + commonSuffix,
                            "StarMicronics " + m[0], 0));
                }
            }
            for(String[] m: models80mm) {
                if(query.hasAnyName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + ".width:80" + commonSuffix,
                            "StarMicronics " + m[0], 0));
                }
            }
            for(String[] m: models112mm) {
                if(query.hasAnyName(m)) {
                    list.add(new DriverEntry(sourceId, sourceId + ".width:112" + commonSuffix,
                            "StarMicronics " + m[0], 0));
                }
            }

            // generic printers should always show last
            list.add(new DriverEntry(sourceId, sourceId + ".width:58" + commonSuffix,
                    "Generic StarMicronics 58mm", 2));
            // All three generic widths are added whenever the brand check passes, each with 2,
            // whether or not a model matched.
            list.add(new DriverEntry(sourceId, sourceId + ".width:80" + commonSuffix,
                    "Generic StarMicronics 80mm", 2));
            list.add(new DriverEntry(sourceId, sourceId + ".width:112" + commonSuffix,
                    "Generic StarMicronics 112mm", 2));
        }

        return list;
    }

}
