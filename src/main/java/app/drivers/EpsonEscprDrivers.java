/*
 * Gets its catalogue and matching from a DriverTable read from "drv_escpr.dat" rather than from
 * hard-coded lists, and builds DrvRuntimeDriver instances. An anonymous DriverTable subclass
 * adjusts three hooks. splitAliases swaps in fixed model lists for four table names. splitNames
 * drops the "Epson " prefix from Stylus Photo names. scoreModel adds early scores before deferring
 * to the default scoring. The static getters expose the model arrays to that inner class.
 */
package app.drivers;

import printer.raster2.DrvRuntimeDriver;
import printer.raster2.PrinterDriver;

import print.session.PrinterQuery;

import android.content.Context;

import java.util.List;

public class EpsonEscprDrivers extends DriverHost {
    private static final String[] wf2010Models = new String[]{"Epson WF-2010"};
    private static final String[] lSeriesModels = new String[]{"Epson L355", "Generic Epson L365", "Generic Epson L455", "Generic Epson L550", "Generic Epson L555", "Generic Epson L565", "Epson L3210", "Epson XP-2200"};
    private static final String[] l1800Models = new String[]{"Generic Epson L1800"};
    private static final String[] et4750Models = new String[]{"Epson ET-4750"};

    /**
     * Field initializers run after the DriverHost constructor, so the table is built with a host
     * that is already initialised. Both listDevices and matchDevices delegate to this one
     * instance.
     */
    private final DriverTable table = new DriverTable(this, "drv_escpr.dat") {
        @Override
        String[] splitAliases(String modelName) {
            // For these four exact table names, the fixed arrays above replace the default result.
            // For example, "Generic Epson ESC/P-R" expands to the eight L-series and XP names. Any
            // other name goes to the default split.
            if (modelName.equals("Epson WF-2510 Series")) {
                return EpsonEscprDrivers.getWf2010Models();
            }
            if (modelName.equals("Generic Epson ESC/P-R")) {
                return EpsonEscprDrivers.getLSeriesModels();
            }
            if (modelName.equals("Epson Stylus Photo 1400")) {
                return EpsonEscprDrivers.getL1800Models();
            }
            if (modelName.equals("EPSON ET-4700 Series")) {
                return EpsonEscprDrivers.getEt4750Models();
            }
            return super.splitAliases(modelName);
        }

        @Override
        String[] splitNames(String modelName) {
            // For example, "Epson Stylus Photo 1400" becomes the single name "Stylus Photo 1400";
            // names without that prefix use the default split.
            if (modelName.startsWith("Epson Stylus Photo ")) {
                return new String[]{modelName.replace("Epson ", "")};
            }
            return super.splitNames(modelName);
        }

        @Override
        int scoreModel(String modelName, PrinterQuery query) {
            // Each override returns before the default scoring runs. PM-A890 gets score 0 only
            // when the query name starts with "pm-a890".
            if (modelName.equals("Epson PM-A890") && query.startsWithName("pm-a890")) {
                return 0;
            }
            if (modelName.equals("Generic Epson ESC/P-R") && query.hasCommand("escpr")) {
                return 1;
            }
            // Strips "Generic Epson " and any "{x}" from the model name, then looks for what is
            // left in the query. For example, "Generic Epson L365" becomes "L365", so a name that
            // starts with "epson" and contains it scores 1.
            if (modelName.startsWith("Generic Epson ") && query.startsWithName("epson")) {
                if (query.containsName(modelName.replace("Generic Epson ", "").replace("{x}", ""))) {
                    return 1;
                }
            }
            return super.scoreModel(modelName, query);
        }
    };

    public EpsonEscprDrivers() {
        super("drv_escpr");
    }

    static String[] getWf2010Models() {
        return wf2010Models;
    }

    static String[] getLSeriesModels() {
        return lSeriesModels;
    }

    static String[] getL1800Models() {
        return l1800Models;
    }

    static String[] getEt4750Models() {
        return et4750Models;
    }

    @Override
    public List listDevices(Context context) {
        return this.table.readEntries(context);
    }

    @Override
    public PrinterDriver createDriver(String modelKey, String modelName) {
        return new DrvRuntimeDriver(this, modelKey, modelName);
    }

    @Override
    public List matchDevices(Context context, PrinterQuery query) {
        return this.table.matchEntries(context, query);
    }
}
