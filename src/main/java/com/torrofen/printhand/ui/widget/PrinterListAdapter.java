package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.Printer;

import java.util.ArrayList;
import java.util.List;

/** A list of printers and folders by name; a filter keeps those whose names hold its text. */
public class PrinterListAdapter extends BaseAdapter {
	private final Context context;
	private final List items;
	private String filter = "";

	public PrinterListAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	public void setFilter(String filter) {
		this.filter = filter.toLowerCase();
	}

	/** The items whose names hold the filter's text. */
	private List visible() {
		if (filter.isEmpty()) {
			return items;
		}
		List shown = new ArrayList();
		for (Object item : items) {
			if (name(item).toLowerCase().contains(filter)) {
				shown.add(item);
			}
		}
		return shown;
	}

	private static String name(Object item) {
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TextView row = view instanceof TextView ? (TextView) view
				: (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
		row.setText(name(visible().get(position)));
		return row;
	}
}
