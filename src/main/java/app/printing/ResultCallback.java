/*
 * One callback serves both phases, so check which argument is non-null before using it.
 */
package app.printing;

import init.InitResult;

/**
 * Receives the course of a printer setup or a driver download: progress (a percentage) while it
 * runs, and the result when it ends. Either may be null on a given call.
 */
public interface ResultCallback {
    void onProgress(Integer progress, InitResult result);
}
