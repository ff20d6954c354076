package com.torrofen.printservice;

/** Progress of a printer setup or a pack install. */
public interface InstallListener {

    void onStart();

    void onProgress(int progress);

    void onFinished(Result result);

    /** The printer's name for onFinished. */
    default void onResult(Result result) {
        onFinished(result);
    }
}
