/*
 * Receives a search result list; driver searches pass Pairs through it.
 */
package app.printing;

import java.util.List;

public interface PrintersCallback {
    void onResult(List result);
}
