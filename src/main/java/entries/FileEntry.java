/*
 * Pairs an entry's display name with whether it is a server. toString returns the bare name, so a
 * list that prints its items shows just the name.
 */
package entries;

/** A folder in a Windows share browse: a server, a share or a folder, by its name. */
public class FileEntry {
    public final String name;
    /** A server of the network rather than a share or folder. */
    public final boolean server;

    public FileEntry(String name, boolean server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String toString() {
        return name;
    }
}
