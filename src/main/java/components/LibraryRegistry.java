/*
 * Hands out a PrinterPreferences for each library or driver pack that the libraries page lists,
 * all backed by the same LibraryManager.
 */
package components;

import app.assetdownload.LibraryManager;

import plugin.PrinterPreferences;

/**
 * The library packs the libraries settings page lists, each one a pack of the built
 * {@link LibraryManager} under its pack id.
 */
public class LibraryRegistry {

    /**
     * Shared by every pack object handed out; the pack id is the only thing that differs between
     * them.
     */
    private final LibraryManager manager;

    public LibraryRegistry(LibraryManager manager) {
        this.manager = manager;
    }

    /** The document render library. */
    public PrinterPreferences rendering() {
        // A new object is made on each call and nothing is cached, so two calls give distinct
        // objects for the same pack.
        return new PrinterPreferences(manager, "lib_k2render");
    }

    public PrinterPreferences fonts() {
        return new PrinterPreferences(manager, "lib_extra_fonts");
    }

    public PrinterPreferences pdfium() {
        return new PrinterPreferences(manager, "lib_modpdfium");
    }

    public PrinterPreferences escpr() {
        return new PrinterPreferences(manager, "drv_escpr");
    }

    public PrinterPreferences gutenprint() {
        return new PrinterPreferences(manager, "drv_gutenprint");
    }

    public PrinterPreferences hplip() {
        return new PrinterPreferences(manager, "drv_hplip");
    }

    public PrinterPreferences splix() {
        return new PrinterPreferences(manager, "drv_splix");
    }

    /** The scanner library. */
    public PrinterPreferences sane() {
        return new PrinterPreferences(manager, "lib_sane");
    }
}
