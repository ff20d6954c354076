/*
 * Shows a popup list of printers placed near a given screen point. newInstance puts the anchor
 * coordinates and screen width into the fragment arguments, and keeps the printer list and
 * selection listener in plain fields. onCreateView builds the list and its margins from these.
 * Tapping an item reports its position to the listener and closes the dialog. Pressing back,
 * tapping outside the list, or a configuration change also closes it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.R;

import java.util.ArrayList;
import java.util.List;

import app.core.Printer;
import app.printer.ui.PrinterListAdapter;

import com.torrofen.printhand.util.DisplayUtils;

import logging.ErrorLogger;

public class DialogFragmentMenuPrinters extends DialogFragmentMenu {

    private List<Printer> printers;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh show gets a themed dialog whose back key dismisses it; a recreated one uses the
        // superclass dialog instead.
        if (savedInstanceState == null) {
            return new Dialog(requireContext(), R.style.Theme_SemiDialog) {

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                        return true;
                    } else {
                        return super.onKeyDown(keyCode, event);
                    }
                }

            };
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * x, y and screenWidth are later used directly as pixel margins. printers and listener are set
     * as fields, so they are not part of the saved arguments.
     */
    public static DialogFragmentMenuPrinters newInstance(List<Printer> printers, DialogFragmentMenuPrinters.OnPrinterSelectedListener onPrinterSelectedListener, int x, int y, int screenWidth) {
        Bundle args = new Bundle();
        args.putInt("x", x);
        args.putInt("y", y);
        args.putInt("screen_width", screenWidth);

        DialogFragmentMenuPrinters fragment = new DialogFragmentMenuPrinters();
        fragment.setArguments(args);
        fragment.printers = printers;
        fragment.listener = onPrinterSelectedListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.actionbar_dialog, container, false);
        view.setOnClickListener(DialogFragmentMenuPrinters.this::onRootClick);

        ListView listView = view.findViewById(android.R.id.list);
        // If the field is null, as after recreation, an empty list is shown instead of failing.
        if (printers == null) {
            printers = new ArrayList<Printer>();
        }
        listView.setAdapter(new PrinterListAdapter(requireContext(), printers));

        listView.setOnItemClickListener(this::onPrinterItemClick);
        Bundle args = getArguments();
        if (args != null) {
            // Place the list under the anchor, keeping it within the screen width
            LinearLayout.LayoutParams paramsList = (LinearLayout.LayoutParams) listView.getLayoutParams();
            int positionX = args.getInt("x") - DisplayUtils.dpToPx(8.0);
            int width = args.getInt("screen_width");
            // With 2px per dp and a 300px list, x=700 gives positionX=684; on a 900px screen, 984
            // > 912, so the list is pinned at 900-300+12=612. With x=200 it would sit at 184.
            if (paramsList.width + positionX > width + DisplayUtils.dpToPx(6.0)) {
                paramsList.leftMargin = width - paramsList.width + DisplayUtils.dpToPx(6.0);
            } else {
                paramsList.leftMargin = positionX;
            }
            // The list's top edge is placed exactly at y, with no offset.
            paramsList.topMargin = args.getInt("y");
        }
        return view;
    }

    /**
     * selectedPrinter is the adapter position, which is also the index into printers.
     */
    private void onPrinterItemClick(AdapterView<?> adapterView, View itemView, int selectedPrinter, long id) {
        if (DialogFragmentMenuPrinters.this.listener != null) {
            DialogFragmentMenuPrinters.this.listener.onPrinterSelected(selectedPrinter);
        }
        DialogFragmentMenuPrinters.this.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The margins were computed for the old screen width, so the menu closes rather than
        // re-laying out. Any failure from dismiss is only logged.
        super.onConfigurationChanged(newConfig);
        try {
            dismiss();
        } catch (Exception e) {
            ErrorLogger.e(e);
        }
    }

    /**
     * Clicks on the root area outside the list close the menu.
     */
    private void onRootClick(View v) {
        DialogFragmentMenuPrinters.this.dismiss();
    }

    /**
     * Holds the listener for getting back the selected printer.
     */
    private OnPrinterSelectedListener listener;

    public interface OnPrinterSelectedListener {
        void onPrinterSelected(int position);
    }

}
