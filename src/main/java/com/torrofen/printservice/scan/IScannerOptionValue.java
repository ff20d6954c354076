/*
 * One allowed or chosen scanner option value, whose text form is simply its id.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.OptionValue;

/** One value of a scanner option; its id is the value as the scanner takes it (such as "300" or "Color"). */
public interface IScannerOptionValue extends OptionValue {

    /** The value as the scanner takes it. */
    default String getValue() {
        return getId();
    }
}
