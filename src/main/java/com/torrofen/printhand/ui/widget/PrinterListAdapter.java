/*
 * Serves a list of checkable text rows, one per item of a list that the caller shares with it.
 * Filtering happens again in visible() on every getCount, getItem and getView call, so positions
 * always index the filtered list and never refer to a stale copy after setFilter or setPrinters. A
 * row is checked only when three things hold at once: markCurrent is set, the item is a
 * PrinterRecord, and its printer equals the document engine's current printer.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.torrofen.printhand.App;

import app.core.Printer;

import java.util.ArrayList;
import java.util.List;

import printing.PrinterRecord;

/**
 * A list of printers (or printer records) and folders by name: a filter keeps those whose names hold
 * its text, and the current printer is checked when markCurrent is set.
 */
public class PrinterListAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * This is the caller's own list, not a copy, so setPrinters refills the caller's list as well.
	 */
	private final List items;
	private final boolean markCurrent;
	/**
	 * Kept in lower case so that visible() can compare it with lower-cased names; empty means
	 * every item is shown.
	 */
	private String filter = "";

	public PrinterListAdapter(Context context, List items) {
		this(context, items, false, false);
	}

	public PrinterListAdapter(Context context, List<PrinterRecord> printers, boolean selectable, boolean markCurrent) {
		this.context = context;
		this.items = printers;
		this.markCurrent = markCurrent;
	}

	public void setFilter(String filter) {
		// This does not notify the list, so the rows change only at the next refresh.
		this.filter = filter.toLowerCase();
	}

	public void setPrinters(List<PrinterRecord> printers) {
		items.clear();
		items.addAll(printers);
		notifyDataSetChanged();
	}

	/** The items whose names hold the filter's text. */
	private List visible() {
		if (filter.isEmpty()) {
			return items;
		}
		List shown = new ArrayList();
		for (Object item : items) {
			// For example, the filter "hp" keeps "HP LaserJet 400", because both sides are
			// lower-cased first.
			if (name(item).toLowerCase().contains(filter)) {
				shown.add(item);
			}
		}
		return shown;
	}

	private static String name(Object item) {
		// Printers show their own name; anything else, such as a folder or a ParentEntry (whose
		// text is ".."), shows its toString.
		return item instanceof Printer ? ((Printer) item).getName() : String.valueOf(item);
	}

	@Override
	public int getCount() {
		return visible().size();
	}

	@Override
	public Object getItem(int position) {
		return visible().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the filtered list, so the same item gets a different id when
		// the filter changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused when it is a CheckedTextView; otherwise the platform's checked
		// list item is inflated.
		CheckedTextView row = view instanceof CheckedTextView ? (CheckedTextView) view
				: (CheckedTextView) View.inflate(context, android.R.layout.simple_list_item_checked, null);
		Object item = visible().get(position);
		row.setText(name(item));
		row.setChecked(markCurrent && item instanceof PrinterRecord && ((PrinterRecord) item).printer != null
				&& ((PrinterRecord) item).printer.equals(((App) context.getApplicationContext()).getDocumentEngine().getCurrentPrinter()));
		return row;
	}
}
