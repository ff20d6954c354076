/*
 * Shows each element in the platform's one-line row as its toString, so each printer object's
 * toString decides the text.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The printers a search found, one row each with its name and model. */
public class FoundPrintersAdapter extends ArrayAdapter<Object> {
	public FoundPrintersAdapter(Context context, List printers) {
		super(context, android.R.layout.simple_list_item_1, printers);
	}
}
