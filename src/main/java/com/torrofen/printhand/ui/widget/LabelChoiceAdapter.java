/*
 * Shows each element's toString in the platform's single-choice row, whose radio mark follows the
 * ListView's single-choice state.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The labels of the Gmail screen's label choice, one checkable row each. */
public class LabelChoiceAdapter extends ArrayAdapter<Object> {
    public LabelChoiceAdapter(Context context, List names) {
        super(context, android.R.layout.simple_list_item_single_choice, names);
    }
}
