// Stand-in for the native driver runtime of the driver packs (com.torrofen.drv), which can't be had.
// The runtime loaded a pack's driver library (filesDir/<pack>/lib<name>.so) and ran it like a
// program; here each library is run as the program Debian ships for the same driver. Only the
// members the drivers call.
package com.torrofen.drv;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the program that does the work of a pack library, with the arguments and environment the
 * driver gives:
 * <ul>
 * <li>drv_escpr's libescpr.so: printer-driver-escpr's ESC/P-R filter {@code epson-escpr}, which
 * takes the same arguments (model, printable width and height, dpi, ink, paper, media type, duplex,
 * tray, brightness, contrast, saturation) and the same page stream (page count, then each page's
 * index and its RGB or gray rows) from the package's CUPS wrapper;</li>
 * <li>drv_hplip's libhplip.so and drv_splix's libsplix.so: the CUPS raster filters {@code hpcups}
 * (printer-driver-hpcups) and {@code rastertoqpdl} (printer-driver-splix), called as CUPS calls
 * them (job, user, title, copies, options; the PPD in the environment) with the CUPS raster on
 * their standard input;</li>
 * <li>drv_gutenprint's libgutenprint.so: an IJS server. Debian ships no IJS server for Gutenprint,
 * so {@link GutenprintIjsServer} takes the driver's IJS calls and prints the pages through
 * printer-driver-gutenprint's CUPS raster filter {@code rastertogutenprint.5.3}.</li>
 * </ul>
 * A library that is not in its pack folder fails to load, as it does on the device.
 */
public final class DrvRuntime {
    private static final String FILTERS = "/usr/lib/cups/filter/";
    private static final Map<String, String> PROGRAMS = new HashMap<>();

    static {
        PROGRAMS.put("libescpr.so", FILTERS + "epson-escpr");
        PROGRAMS.put("libhplip.so", FILTERS + "hpcups");
        PROGRAMS.put("libsplix.so", FILTERS + "rastertoqpdl");
        PROGRAMS.put("libgutenprint.so", FILTERS + "rastertogutenprint.5.3");
    }

    private DrvRuntime() {
    }

    /**
     * Runs the library {@code argv[0]} with the arguments after it and the environment {@code env}
     * (null: this process's).
     */
    public static DrvProcess start(String[] argv, String[] env) throws IOException {
        File library = new File(argv[0]);
        String program = PROGRAMS.get(library.getName());
        if (program == null || !library.isFile()) {
            throw new UnsatisfiedLinkError("dlopen failed: library \"" + argv[0] + "\" not found");
        }
        StringBuffer log = new StringBuffer();
        if (library.getName().equals("libgutenprint.so")) {
            return new DrvProcess(new GutenprintIjsServer(new File(program), env, library.getParentFile(), log), log);
        }
        String[] command = argv.clone();
        command[0] = program;
        return new DrvProcess(Runtime.getRuntime().exec(command, env, library.getParentFile()), log);
    }

    public static DrvProcess exec(String[] argv, String[] env) throws IOException {
        return start(argv, env);
    }
}
