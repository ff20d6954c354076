/*
 * Pairs a display name with a mount path. Equality and hashing use the path alone.
 */
package util;

/** A storage device the files screen browses: its name and the folder it is mounted at. */
public class StorageDevice {
    public final String name;
    private final String path;

    public StorageDevice(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The same device, mounted at the same folder. */
    public boolean isSame(StorageDevice other) {
        // The name plays no part. Two devices with different names but one path are the same, and
        // null is never the same.
        return other != null && path.equals(other.path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageDevice && isSame((StorageDevice) other);
    }

    @Override
    public int hashCode() {
        // Hashes the path only, so it agrees with equals and isSame when devices are used as map
        // keys.
        return path.hashCode();
    }
}
