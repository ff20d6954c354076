/*
 * Adds a display path to the base cloud file; CloudService builds it as the parent's path plus the
 * entry name, as in "/Docs/a.pdf".
 */
package cloud;

/** A file or folder of a cloud service, with its path from the service's top ("/" for the top). */
public class CloudFile extends com.torrofen.cloudapi.CloudFile {
    private final String path;

    public CloudFile(String fileId, String fileName, Type type, String path) {
        super(fileId, fileName, type);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return getFileName();
    }
}
