/*
 * Wraps one library pack id over a LibraryManager so Java callers can use plain listener
 * interfaces instead of Kotlin functions. The status getters ask the manager directly. install
 * adapts the manager's combined progress-and-result callback to a PreferenceListener, and
 * uninstall registers a one-shot manager listener that removes itself once the pack is no longer
 * loaded.
 */
package plugin;

import app.assetdownload.LibraryManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One library pack of the app (the render library, fonts, the PDF library, a driver pack, SANE) as
 * the older screens handle it. The packs are the built {@link LibraryManager}'s, read the way the
 * built settings screen reads them: installed is an unpacked, current copy; a pack whose archive is
 * already on the device can be installed without a download; its size is the catalogue's byte
 * count. Callbacks come on the manager's scope, the main thread.
 */
public class PrinterPreferences {

    private final LibraryManager manager;
    private final String libId;

    public PrinterPreferences(LibraryManager manager, String libId) {
        this.manager = manager;
        this.libId = libId;
    }

    public String getId() {
        return libId;
    }

    public boolean isInstalled() {
        return manager.isUpToDate(libId);
    }

    /** The pack's archive is on the device, so it installs without a download. */
    public boolean canInstall() {
        return manager.isInstalled(libId);
    }

    /** The folder the pack is unpacked to, where its native library is loaded from. */
    public String getLibraryPath() {
        return manager.getInternalDir(libId).getAbsolutePath();
    }

    /** The pack's size in bytes. */
    public long getSize() {
        return manager.getVersion(libId);
    }

    /** Fetches (when needed) and unpacks the pack, reporting progress and the outcome. */
    public void install(final PreferenceListener listener) {
        manager.load(libId, (progress, success) -> {
            // Each argument can be null, so one call may carry progress, the outcome or both, and
            // each is forwarded only when present.
            if (progress != null) {
                listener.onProgress(progress);
            }
            if (success != null) {
                listener.onFinished(success);
            }
            return Unit.INSTANCE;
        });
    }

    /** Deletes the pack's files; the callback comes once they are gone. */
    public void uninstall(final UninstallCallback callback) {
        // The listener is registered before uninstall starts so that no report from the manager is
        // missed.
        manager.addListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String changedId) {
                // The manager reports the pack once when the removal starts (pending) and once
                // when it is done.
                if (libId.equals(changedId) && !manager.isLoaded(libId)) {
                    // Removing itself inside invoke makes the callback fire once. Reports for
                    // other packs, or for this pack while it is still loaded, are ignored.
                    manager.removeListener(this);
                    callback.onUninstalled();
                }
                return Unit.INSTANCE;
            }
        });
        manager.uninstall(libId);
    }
}
