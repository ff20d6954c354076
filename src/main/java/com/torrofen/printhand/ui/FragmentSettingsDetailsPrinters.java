/*
 * Shows the registered printers as a list with an extra add-printer row at the end, and sends each
 * tap to one of three actions. loadPrinters rebuilds the adapter's list from the app's printer
 * registry. It runs once in onCreate and again on every onResume, so printers changed on other
 * screens appear on return. A tap on the add row launches ActivityPrinter, and a tap on the
 * registry's default printer opens ActivityOptions. Any other tap shows a progress dialog and asks
 * the registry to select that printer, and the shared handler receives the replies.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;

import java.util.ArrayList;

import helpers.AddPrinterItem;
import helpers.HandlerCapabilitiesListener;

import printing.CapabilitiesListener;
import printing.PrinterRecord;

public class FragmentSettingsDetailsPrinters extends FragmentSettingsDetails {

    /**
     * Created in onCreate before the first loadPrinters, so it already exists when onCreateView
     * attaches it to the list and when PrinterHandler refreshes it.
     */
    PrinterListAdapter adapter;

    @SuppressLint("HandlerLeak")
    final CapabilitiesListener handler = new HandlerCapabilitiesListener(new PrinterHandler(this));

    final void loadPrinters() {
        // The registry's printers go into a new list, so appending the add row leaves the
        // registry's own collection untouched.
        ArrayList<PrinterRecord> list = new ArrayList<PrinterRecord>(
                ((App) requireContext().getApplicationContext()).getPrinterRegistry().getPrinters());
        // The add row is always last: two registered printers give three rows, with the add row at
        // position 2.
        list.add(new AddPrinterItem(getString(R.string.add_printer)));
        adapter.setPrinters(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_settings_details_printers, container, false);

        ListView list = (ListView) result.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onPrinterClick(parent, view, position, id));

        return result;
    }

    private void onPrinterClick(AdapterView parent, View view, int position, long id) {
        PrinterRecord optionsItem = ((App) requireContext().getApplicationContext()).getPrinterRegistry().getDefaultPrinter();

        PrinterRecord item = (PrinterRecord) adapter.getItem(position);
        // The add row is recognised by its type, not its position, so its place in the list does
        // not matter here.
        if (item instanceof AddPrinterItem) {
            ActivityPrinter.launch(requireActivity());
        } else {
            // This is an identity comparison, so only the exact record the registry returns as the
            // default opens the options screen.
            if (item == optionsItem) {
                Intent intent = new Intent(requireActivity(), ActivityOptions.class);
                startActivity(intent);
            } else {
                ((BaseActivity) requireActivity()).showProgressDialog(getString(R.string.processing));
                ((App) requireContext().getApplicationContext()).getPrinterRegistry().selectPrinter(item, handler);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadPrinters();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PrinterListAdapter(requireActivity(), new ArrayList(), false, true);

        loadPrinters();
    }

}
