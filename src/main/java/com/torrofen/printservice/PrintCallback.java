package com.torrofen.printservice;

/**
 * The progress of a print job: the job starts, is prepared, each page is prepared and sent with
 * its progress in percent, the job is finished, and finish reports the result with the number of
 * pages asked for and printed. needCancel is asked between the steps. The drivers call these under
 * their own names, which the defaults hand on.
 */
public interface PrintCallback {

    void start();

    void startingPrintJob();

    void preparePage(int page);

    void sendingPage(int page, int percent);

    boolean needCancel();

    void finishingPrintJob();

    void finish(Result result, int pages, int printed);

    default void onStart() {
        start();
    }

    default void onPrintingStarted() {
        startingPrintJob();
    }

    default void beginPrint() {
        startingPrintJob();
    }

    default void startSending() {
        startingPrintJob();
    }

    default void onPrepared() {
        startingPrintJob();
    }



    default void startPage(int page) {
        preparePage(page);
    }

    default void onPageStart(int page) {
        preparePage(page);
    }


    default void setProgress(int page, int percent) {
        sendingPage(page, percent);
    }

    default void onPageProgress(int page, int percent) {
        sendingPage(page, percent);
    }

    default void onPageEnd() {
        finishingPrintJob();
    }

    default boolean isCancelled() {
        return needCancel();
    }

    default boolean isCanceled() {
        return needCancel();
    }

    default void onJobSent() {
        finishingPrintJob();
    }

    default void onResult(Result result, int pages, int printed) {
        finish(result, pages, printed);
    }

    default void onFinish(Result result, int pages, int printed) {
        finish(result, pages, printed);
    }

    default void onFinished(Result result, int pages, int printed) {
        finish(result, pages, printed);
    }
}
