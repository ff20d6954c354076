/*
 * Single-method callback that receives the result code of reading options.
 */
package com.torrofen.printservice.scan;

/** Told when a scanner's options were read: 0 when they were, 1 when not. */
public interface ReadOptionsCallback {

    void message(int result);
}
