/*
 * Receives the progress percentages and the final success or failure of a library pack install.
 */
package plugin;

/** Progress and outcome of installing a library pack ({@link PrinterPreferences#install}). */
public interface PreferenceListener {

    /** Percent of the pack fetched and unpacked so far. */
    void onProgress(int percent);

    void onFinished(boolean success);
}
