/*
 * Feeds a list of printers to an AdapterView, one PrinterRowView per position, and marks the
 * printer the application's document engine currently has selected.
 */
package app.printer.ui;

import app.core.Printer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.App;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

    protected Context context;
    /**
     * Held by reference, not copied, so later changes to the caller's list show up in getCount and
     * getView.
     */
    protected List items;

    public PrinterListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PrinterRowView row;
        // A recycled view is cast and rebound rather than rebuilt.
        if (view == null) {
            row = new PrinterRowView(this.context);
        } else {
            row = (PrinterRowView) view;
        }
        Printer printer = (Printer) this.items.get(position);
        Printer selected = ((App) this.context.getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        // Selection is recomputed with equals on each call, so the adapter stores no selection
        // state. A null current printer marks no row.
        boolean isSelected = selected != null &&
            selected.equals(printer);
        row.bind(printer, isSelected);
        return row;
    }
}
