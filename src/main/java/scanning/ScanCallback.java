/*
 * Reports one scan to its caller through a single method, which is called both for progress and
 * for the final result.
 */
package scanning;

/**
 * Follows a scan of the older scan screen: each call carries either the progress in percent or,
 * at the end, the result code (0: scanned) with the file written.
 */
public interface ScanCallback {

    void onUpdate(Integer progress, Integer resultCode, String filePath);
}
