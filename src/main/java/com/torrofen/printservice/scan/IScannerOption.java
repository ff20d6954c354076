/*
 * Describes a scanner option through the values it allows, and fits it into the general option
 * interface.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;

import java.util.ArrayList;
import java.util.List;

/** A scanner option with the values it can take (a list, or the ends of a range). */
public interface IScannerOption extends Option {

    List<IScannerOptionValue> getPossibleValues();

    IScannerOptionValue getMinPossibleValue();

    IScannerOptionValue getMaxPossibleValue();

    @Override
    default List<OptionValue> getValuesList() {
        // Copies the possible values into a new list of the wider type, since a list of the
        // subtype is not a list of OptionValue.
        return new ArrayList<OptionValue>(getPossibleValues());
    }
}
