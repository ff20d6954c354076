/*
 * On failure onError comes first and onComplete follows with ERROR, so onComplete closes each
 * listing either way.
 */
package cloudlistener;

import com.torrofen.cloudapi.exception.CloudException;

import cloud.CloudFile;

/** Gets a folder listing's entries one by one, then its end; all on the UI thread. */
public interface CloudListener {
    void onError(CloudRequest request, CloudException exception);

    void onItem(CloudFile file);

    void onComplete(CloudResult result);
}
