/*
 * Describes a storage volume by display name and mount path, and lists the mounted ones. Identity
 * rests on the path alone: equals and hashCode use it, which is what lets listDevices drop a
 * volume that is reported twice.
 */
package util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

/**
 * A storage volume the files source can browse: its name as the system gives it ("Internal shared
 * storage", an SD card's label) and the folder it is mounted at.
 */
public class StorageDevice {

    public final String name;
    /**
     * Must not be null, since matches and hashCode call into it.
     */
    private final String path;

    public StorageDevice(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The same volume: the same mount folder, whatever it is called now. */
    public boolean matches(StorageDevice other) {
        return other != null && path.equals(other.path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageDevice && matches((StorageDevice) o);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The mounted volumes, the primary one first. Each volume is found through the app's own
     * folder on it (getExternalFilesDirs), whose part before "/Android/data/" is the volume's root.
     */
    public static ArrayList<StorageDevice> listDevices(Context context) {
        ArrayList<StorageDevice> devices = new ArrayList<StorageDevice>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File appDir : appDirs) {
                // null for a volume that is not mounted now
                if (appDir == null) {
                    continue;
                }
                String appPath = appDir.getAbsolutePath();
                // For an app folder /storage/emulated/0/Android/data/p/files the root is
                // /storage/emulated/0. end is -1 when the marker is missing and 0 when the path
                // starts with it, and both cases are skipped.
                int end = appPath.indexOf("/Android/data/");
                if (end <= 0) {
                    continue;
                }
                File root = new File(appPath.substring(0, end));
                StorageVolume volume = storageManager != null ? storageManager.getStorageVolume(root) : null;
                // Without a StorageManager or a matching volume, the folder's own name is shown,
                // such as "0" for /storage/emulated/0.
                String name = volume != null ? volume.getDescription(context) : root.getName();
                StorageDevice device = new StorageDevice(name, root.getAbsolutePath());
                // contains relies on equals, so two app folders under the same root add only one
                // device.
                if (!devices.contains(device)) {
                    devices.add(device);
                }
            }
        }
        if (devices.isEmpty()) {
            // When no app folder yields a root, the legacy external storage directory stands in as
            // the only device.
            File root = Environment.getExternalStorageDirectory();
            devices.add(new StorageDevice(root.getName(), root.getAbsolutePath()));
        }
        return devices;
    }
}
