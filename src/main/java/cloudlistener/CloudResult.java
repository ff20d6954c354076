/*
 * onComplete receives OK after all entries, ERROR right after onError.
 */
package cloudlistener;

/** How a cloud service's call ended. */
public enum CloudResult {
    OK,
    ERROR
}
