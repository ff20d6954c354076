package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.torrofen.printhand.App;

import java.util.List;

import printing.PrinterRecord;

/** The printers settings' rows: each printer by name, the current one checked when markCurrent is set. */
public class PrinterListAdapter extends ArrayAdapter<PrinterRecord> {
    private final boolean markCurrent;

    public PrinterListAdapter(Context context, List<PrinterRecord> printers, boolean selectable, boolean markCurrent) {
        super(context, android.R.layout.simple_list_item_checked, printers);
        this.markCurrent = markCurrent;
    }

    public void setPrinters(List<PrinterRecord> printers) {
        setNotifyOnChange(false);
        clear();
        addAll(printers);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        PrinterRecord record = getItem(position);
        row.setChecked(markCurrent && record.printer != null
                && record.printer.equals(((App) getContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter()));
        return row;
    }
}
