/*
 * Passed to onError so the listener knows which folder's listing failed.
 */
package cloudlistener;

import cloud.CloudFile;

/** A call to a cloud service: the folder it lists. */
public class CloudRequest {
    public final CloudFile folder;

    public CloudRequest(CloudFile folder) {
        this.folder = folder;
    }
}
