/*
 * Holds one row of a file list, built from a path and a name or from a cloud file.
 */
package util;

/**
 * A row of a files list: a file or folder (its path and name), with the title of the group it
 * starts (its folder, for the first match of a search in that folder).
 */
public class DriveItem {
    public static final int TYPE_FILE = 0;
    /** 2: type 1 marks a row that cannot be picked. */
    public static final int TYPE_FOLDER = 2;

    public String path;
    public String name;
    public String title;
    /**
     * No constructor sets it, so it is null until it is assigned.
     */
    public String description;
    /**
     * TYPE_FILE or TYPE_FOLDER when set by a constructor; public and mutable like the other
     * fields.
     */
    public int type;

    public DriveItem(String path, String name, String title) {
        this(path, name, title, TYPE_FILE);
    }

    /** The cloud screen's row of a file or folder of a cloud service (kept to open it). */
    public cloud.CloudFile file;

    public DriveItem(cloud.CloudFile file) {
        // A cloud row has no title, and anything that is not a file counts as a folder.
        this(file.getPath(), file.getName(), null, file.isFile() ? TYPE_FILE : TYPE_FOLDER);
        this.file = file;
    }

    public DriveItem(String path, String name, String title, int type) {
        this.path = path;
        this.name = name;
        this.title = title;
        this.type = type;
    }
}
