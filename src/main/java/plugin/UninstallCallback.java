/*
 * A single notification that a pack's uninstall has finished.
 */
package plugin;

/** Told when a library pack's files are gone ({@link PrinterPreferences#uninstall}). */
public interface UninstallCallback {

    void onUninstalled();
}
