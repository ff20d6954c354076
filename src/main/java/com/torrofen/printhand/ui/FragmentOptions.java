/*
 * Builds a settings screen for the document engine's current printer and lets the user change it
 * through single-choice and text dialogs. refreshView empties and refills the printer,
 * page-option, printer-setting and action containers, while the printer's own options arrive
 * asynchronously in showPrinterOptions, which uses optionsLoadId to drop loads that a later
 * refresh replaced. Page options come in through the argument bundle in the format written by
 * toBundle and read by parseOptions. They are edited in place and saved with
 * ActivityPreview.saveOptions, and disabledValues holds the values that the selected paper rules
 * out. Driver setup, driver downloads, module installs and test prints report back through
 * PrintRequestCallback, onDriverResult or the uiHandler to the host activity's progress API, each
 * under its own random request id.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintJobInfo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.AppPrintService;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.PurchaseActivity;
import com.torrofen.printhand.ui.phone.ActivityOptions;

import app.transport.Transport;

import kotlin.Unit;

import app.diagnostics.OptionLabelsKt;
import app.diagnostics.PrintOptionLabels;
import app.printer.ui.CheckableRowView;
import app.printer.ui.TitledValueRow;

import app.diagnostics.AppLog;

import app.driver.DriverInfo;
import app.core.Printer;

import packs.PackManager;

import app.print.layout.DriverCatalog;
import app.print.layout.ReceiptRenderer;
import options.AttributeOption;
import options.ColorModeAttribute;
import options.DuplexAttribute;
import options.InputTypeOption;
import options.MediaList;
import options.ResolutionList;
import util.LabelPair;

import init.InitResult;
import app.printing.PrinterManager;
import app.printing.PrintStatus;
import app.printing.PrinterMatcher;
import app.printing.ResultCallback;

import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import app.storage.PrinterStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Expects a host activity that implements ActivityWithProgress, because most callbacks cast
 * getActivity() to it to show progress and errors or to open the printer selector. Hosts that are
 * ActivityPreview also get a preview refresh after a change, and hosts that are ActivityOptions
 * get the result RESULT_OK.
 */
public class FragmentOptions extends Fragment {

    /**
     * Section views bound in onCreateView before its first refreshView call; refreshView
     * dereferences them, so it cannot run before they are set.
     */
    private ViewGroup optionsContainer;
    private View driverHeaderView;
    private ViewGroup pageOptionsContainer;
    private View emptyPageOptionsView;
    private View printerActionsView;
    private ViewGroup printerOptionsContainer;
    private View actionsSectionView;
    private ViewGroup actionsContainer;

    /**
     * DriverCatalog.DriverOption entries parsed from the "options" argument in onCreate;
     * ValueChoiceClickListener changes their values in place and refreshView lists one page-option
     * row per entry.
     */
    private final List selectedOptions = new ArrayList();
    /**
     * Allowed-value strings that the current paper rules out, rebuilt by loadDisabledValues;
     * AllowedValuesAdapter disables any row whose value string is in this list, whichever option
     * it belongs to.
     */
    private final List disabledValues = new ArrayList();

    /**
     * The App's document engine, set in onCreate; refreshView and the click listeners use it for
     * driver state, downloads and the current printer.
     */
    private PrinterManager printService;
    /**
     * Progress id of the latest test print, replaced in connectPrintService; uiHandler updates and
     * hides progress under whatever id is stored when its message runs, so a second test print
     * takes the id over from the first.
     */
    private String requestId = "";

    /** The current printer's options (PrintPreviewActivity.OptionGroup) from its last load. */
    private final List printerOptions = new ArrayList();
    /** Counts option loads, so a load that a later refresh replaced is dropped. */
    private int optionsLoadId = 0;
    /** The document a print-to-file printer writes the test page to. */
    private Uri testPageOutputUri;

    /**
     * Registered as a field initializer because the Activity Result API needs launchers registered
     * before the fragment is created; the picked driver goes to onDriverSelected.
     */
    private final ActivityResultLauncher driverPicker = registerForActivityResult(
        new DriversActivity.PickDriverContract(),
        driver -> onDriverSelected(driver)
    );

    /**
     * Creates the document that a file-writing printer prints the test page into; the returned Uri
     * goes to applyOutputUri, which then starts the print.
     */
    private final ActivityResultLauncher testPageSaver = registerForActivityResult(
        new App.CreateDocumentContract(),
        uri -> applyOutputUri(uri)
    );

    /**
     * Creates the output document for the print job named in the host's intent; savePrintJobUri
     * records it against that job's id.
     */
    private final ActivityResultLauncher printJobSaver = registerForActivityResult(
        new App.CreateDocumentContract(),
        uri -> savePrintJobUri(uri)
    );

    /**
     * Forwards the print call's progress callback to onPrintProgress, which hands the values to
     * uiHandler so the views are only touched on the main looper.
     */
    private final PrinterMatcher progressListener =
        (progressUnits, totalUnits, result, errorId) -> onPrintProgress(progressUnits, totalUnits, result, errorId);

    /**
     * Runs on the main looper. Message 0 shows "page arg1 of arg2" under requestId; message 1
     * hides that progress and, if the PrintStatus in obj has failed, shows it as an error of kind
     * 2.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // A message can still be queued after the fragment has lost its activity; with no host
            // there is nothing to update, so it is dropped.
            if (FragmentOptions.this.getActivity() == null) {
                return;
            }
            switch (message.what) {
                case 0:
                    ((ActivityWithProgress) FragmentOptions.this.getActivity())
                            .updateProgress(FragmentOptions.this.requestId,
                                FragmentOptions.this.getString(StringIds.printing_page_of, message.arg1, message.arg2));
                    break;
                case 1:
                    ((ActivityWithProgress) FragmentOptions.this.getActivity()).hideProgress(FragmentOptions.this.requestId);
                    PrintStatus result = (PrintStatus) message.obj;
                    if (result.isFailed) {
                        ((ActivityWithProgress) FragmentOptions.this.getActivity()).showError(2, result);
                    }
                    break;
            }
        }
    };

    /**
     * Lists the allowed values of one page option for a single-choice dialog. It checks the row
     * equal to the current value and disables the values in disabledValues. Positions are indexes
     * into getValues(), which ValueChoiceClickListener relies on when it reads the chosen index.
     */
    public class AllowedValuesAdapter extends BaseAdapter {
        private Context context;
        private DriverCatalog.DriverOption value;

        public AllowedValuesAdapter(Context ctx, DriverCatalog.DriverOption valDef) {
            this.context = ctx;
            this.value = valDef;
        }

        @Override
        public int getCount() {
            return this.value.getValues().length;
        }

        @Override
        public Object getItem(int pos) {
            return this.value.getValues()[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean isEnabled(int pos) {
            // Reads the shared disabledValues at call time, so values recomputed by
            // loadDisabledValues take effect the next time the list is drawn.
            return !disabledValues.contains(this.value.getValues()[pos]);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            String allowed = this.value.getValues()[pos];
            String label = OptionLabelsKt.getOptionLabel(this.value, pos, this.context);
            // Checked by string equality, so with values {"a","b"} and current value "b" only
            // position 1 shows checked.
            boolean checked = allowed.equals(this.value.getValue());
            // Reused rows are cast to CheckableRowView, so this adapter must only ever create
            // CheckableRowView rows.
            if (convertView == null) {
                convertView = new CheckableRowView(this.context);
            }
            CheckableRowView row = (CheckableRowView) convertView;
            row.setName(label);
            row.setChecked(checked);
            convertView.setEnabled(isEnabled(pos));
            return convertView;
        }
    }

    /**
     * Lists the values of one loaded printer option group. A row is checked when its value's name
     * equals the name given at construction, and that name does not change while the dialog is
     * open.
     */
    public class OptionValuesAdapter extends BaseAdapter {
        private Context context;
        private PrintPreviewActivity.OptionGroup option;
        private String selectedValue;

        public OptionValuesAdapter(Context ctx, PrintPreviewActivity.OptionGroup opt, String selected) {
            this.context = ctx;
            this.option = opt;
            this.selectedValue = selected;
        }

        @Override
        public int getCount() {
            return this.option.options.size();
        }

        @Override
        public Object getItem(int pos) {
            return this.option.options.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Positions index option.options directly, the same list OptionChoiceClickListener
            // reads the chosen value from.
            AttributeOption.OptionValue currentValue = (AttributeOption.OptionValue) this.option.options.get(pos);
            if (convertView == null) {
                convertView = new CheckableRowView(this.context);
            }
            CheckableRowView row = (CheckableRowView) convertView;
            row.setName(PrintOptionLabels.optionLabel(currentValue, this.context));
            row.setChecked(currentValue.name.equals(this.selectedValue));
            return convertView;
        }
    }

    /**
     * Lists a printer's transports by name and checks the one equal to selectedId; positions match
     * printer.getTransports(), which onDriverChosen indexes with the dialog's position.
     */
    public class PrinterListAdapter extends BaseAdapter {
        private Context context;
        private List printers;
        private String selectedId;

        public PrinterListAdapter(Context ctx, List printerList, String selected) {
            this.context = ctx;
            this.printers = printerList;
            this.selectedId = selected;
        }

        @Override
        public int getCount() {
            return this.printers.size();
        }

        @Override
        public Object getItem(int pos) {
            return this.printers.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            String printerId = ((Transport) this.printers.get(pos)).name;
            if (convertView == null) {
                convertView = new CheckableRowView(this.context);
            }
            CheckableRowView row = (CheckableRowView) convertView;
            row.setName(printerId);
            row.setChecked(printerId.equals(this.selectedId));
            return convertView;
        }
    }

    /**
     * Receives setup and download progress under a single request id; onProgress moves each report
     * onto the UI thread, where handleResult updates the host.
     */
    private class PrintRequestCallback implements ResultCallback {
        final String requestId;

        private PrintRequestCallback(String reqId) {
            this.requestId = reqId;
        }

        /**
         * A non-null progress updates the progress text, and a non-null result ends the progress.
         * Success refreshes this fragment and the host, error code 7 offers a retry dialog, and
         * any other result is shown as an error of kind 1. One call may carry both a progress and
         * a result.
         */
        private void handleResult(Integer progress, InitResult result) {
            // The fragment may be detached, or its activity finishing, by the time the work
            // reports; then the report is ignored.
            if (FragmentOptions.this.isAdded() && !FragmentOptions.this.getActivity().isFinishing()) {
                if (progress != null) {
                    ((ActivityWithProgress) FragmentOptions.this.getActivity())
                            .updateProgress(this.requestId,
                                FragmentOptions.this.getString(StringIds.downloading_progress, progress));
                }
                if (result != null) {
                    ((ActivityWithProgress) FragmentOptions.this.getActivity()).hideProgress(this.requestId);
                    if (result.success) {
                        FragmentOptions.this.refreshView();
                        if (FragmentOptions.this.getActivity() instanceof ActivityPreview) {
                            ((ActivityPreview) FragmentOptions.this.getActivity()).refreshPreview();
                        } else if (FragmentOptions.this.getActivity() instanceof ActivityOptions) {
                            // -1 is Activity.RESULT_OK, telling the caller of ActivityOptions that
                            // the printer setup changed.
                            FragmentOptions.this.getActivity().setResult(-1);
                        }
                    } else if (result.errorCode == 7) {
                        // Offer to repeat the setup with the forcing flag set
                        new AlertDialog.Builder(FragmentOptions.this.getActivity())
                                .setCancelable(false)
                                .setMessage(StringIds.download_drivers)
                                .setPositiveButton(StringIds.retry, (d, w) -> retryPrint(d, w))
                                .setNegativeButton(StringIds.cancel, null)
                                .show();
                    } else {
                        ((ActivityWithProgress) FragmentOptions.this.getActivity()).showError(1, result);
                    }
                }
            }
        }

        /**
         * Repeats setupPrinter with the printer, driver and connection that the earlier attempt
         * left in ActivityPrinter's static fields, passing true where onDriverSelected passes
         * false. A fresh request id and callback keep its progress separate from the failed
         * attempt.
         */
        private void retryPrint(DialogInterface dialog, int which) {
            String newRequestId = UUID.randomUUID().toString();
            ((ActivityWithProgress) FragmentOptions.this.getActivity()).showProgress(newRequestId, FragmentOptions.this.getString(StringIds.please_wait));
            ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine()
                    .setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, ActivityPrinter.selectedConnection, true,
                            new PrintRequestCallback(newRequestId));
        }

        /**
         * This check guards the runOnUiThread call itself, and handleResult checks again because
         * the fragment can detach before the posted task runs.
         */
        @Override
        public void onProgress(Integer progress, InitResult result) {
            if (FragmentOptions.this.isAdded() && !FragmentOptions.this.getActivity().isFinishing()) {
                FragmentOptions.this.getActivity().runOnUiThread(() -> handleResult(progress, result));
            }
        }
    }

    /**
     * Opens the host's printer selector; it is used both for the printer title row and for the "no
     * printer" row.
     */
    protected class DefaultClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((ActivityWithProgress) FragmentOptions.this.getActivity()).getPrinterSelector().open();
        }
    }

    /**
     * Edits one loaded printer option. The chosen value becomes the group's selection and is
     * applied to the printer, then the host and this fragment refresh.
     */
    protected class OptionChoiceClickListener implements View.OnClickListener {
        private final PrintPreviewActivity.OptionGroup option;

        public OptionChoiceClickListener(PrintPreviewActivity.OptionGroup opt) {
            this.option = opt;
        }

        @Override
        public void onClick(View v) {
            // The printer is read when the row is tapped, not when the row was built, so the
            // dialog applies to whichever printer is current at that moment.
            final Printer printer = ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
            if (printer == null) {
                return;
            }
            OptionValuesAdapter adapter = FragmentOptions.this.new OptionValuesAdapter(FragmentOptions.this.requireContext(), this.option, this.option.selected.name);
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext())
                    .setTitle(FragmentOptions.this.getResources().getString(StringIds.select_value));
            // -1 means the list preselects no row; the adapter draws the check mark itself.
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    try {
                        AttributeOption.OptionValue selected = (AttributeOption.OptionValue) option.options.get(which);
                        // Picking the value that is already selected changes nothing and only
                        // closes the dialog.
                        if (!option.selected.equals(selected)) {
                            option.selected = selected;
                            // Only the changed value is sent, wrapped as a one-element list.
                            printer.applyOptions(Collections.singletonList(selected));
                            // A new paper size changes which page-option values are disabled, so
                            // they are recomputed before refreshView redraws the rows.
                            if (selected instanceof MediaList.MediaSize) {
                                FragmentOptions.this.loadDisabledValues();
                            }
                            if (FragmentOptions.this.requireActivity() instanceof ActivityPreview) {
                                ((ActivityPreview) FragmentOptions.this.requireActivity()).refreshPreview();
                            } else if (FragmentOptions.this.requireActivity() instanceof ActivityOptions) {
                                FragmentOptions.this.requireActivity().setResult(-1);
                            }
                            FragmentOptions.this.refreshView();
                        }
                    } catch (Exception e) {
                        AppLog.e(e);
                    }
                    // Dismissed after the try block, so a failure that was caught and logged still
                    // closes the dialog.
                    d.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Switches the current printer between its transports. The chosen transport is applied
     * synchronously, and then a successful InitResult is passed through onDriverProgress so that
     * the progress shown for it is hidden and the views redraw.
     */
    protected class PrinterChoiceClickListener implements View.OnClickListener {

        /**
         * Hides the progress for reqId and redraws; an InitResult with hasError is then shown as
         * an error of kind 1.
         */
        private void applyDriverResult(String reqId, InitResult result) {
            ((ActivityWithProgress) FragmentOptions.this.getActivity()).hideProgress(reqId);
            FragmentOptions.this.refreshView();
            if (result.hasError) {
                ((ActivityWithProgress) FragmentOptions.this.getActivity()).showError(1, result);
            }
        }

        private void onDriverChosen(Printer printer, DialogInterface dialog, int which) {
            String newRequestId = UUID.randomUUID().toString();
            ((ActivityWithProgress) FragmentOptions.this.getActivity()).showProgress(newRequestId, FragmentOptions.this.getString(StringIds.please_wait));
            // which indexes printer.getTransports(), the same list the dialog's adapter shows.
            printer.selectTransport((Transport) printer.getTransports().get(which));
            onDriverProgress(newRequestId, null, InitResult.ok());
        }

        /**
         * A null result is a progress-only report and does nothing here; a missing activity also
         * drops the result.
         */
        private void onDriverProgress(String reqId, Integer progressUnits, InitResult result) {
            if (result != null && FragmentOptions.this.getActivity() != null) {
                FragmentOptions.this.requireActivity().runOnUiThread(() -> applyDriverResult(reqId, result));
            }
        }

        @Override
        public void onClick(View v) {
            final Printer printer = FragmentOptions.this.printService.getCurrentPrinter();
            if (printer == null) {
                return;
            }
            // The current transport name is passed as the selection so that its row shows checked.
            PrinterListAdapter adapter = FragmentOptions.this.new PrinterListAdapter(FragmentOptions.this.requireContext(), printer.getTransports(), printer.getTransportName());
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext())
                    .setTitle(FragmentOptions.this.getResources().getString(StringIds.select_value));
            builder.setSingleChoiceItems(adapter, -1, (d, which) -> onDriverChosen(printer, d, which));
            builder.show();
        }
    }

    /**
     * Begins a driver change by storing the current printer and its active transport in
     * ActivityPrinter's static fields, then launching the driver picker with the printer's driver
     * query. onDriverSelected and retryPrint read these fields later.
     */
    protected class PrinterSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Printer printer = ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
            if (printer == null) {
                return;
            }
            ActivityPrinter.selectedPrinter = printer;
            List driverList = printer.getTransports();
            String driverId = printer.getTransportName();
            Transport matched = null;
            // The loop does not stop at the first match, so if several transports share the name
            // the last one is kept; if none matches, selectedConnection becomes null.
            for (Object item : driverList) {
                if (((Transport) item).name.equals(driverId)) {
                    matched = (Transport) item;
                }
            }
            ActivityPrinter.selectedConnection = matched;
            FragmentOptions.this.driverPicker.launch(ActivityPrinter.selectedPrinter.getDriverQuery());
        }
    }

    /**
     * Renames the current printer through a text dialog and saves the change with
     * PrinterStorage.saveCurrent.
     */
    protected class TextInputClickListener implements View.OnClickListener {

        /**
         * The printer is looked up again when OK is pressed; if none is current by then, the typed
         * name is discarded.
         */
        private void applyText(EditText input, DialogInterface dialog, int which) {
            Printer printer = ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
            if (printer != null) {
                printer.setName(input.getText().toString());
                PrinterStorage.saveCurrent(FragmentOptions.this.getContext(), printer);
                FragmentOptions.this.refreshView();
            }
        }

        @Override
        public void onClick(View v) {
            EditText input = new EditText(FragmentOptions.this.getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.getActivity());
            builder.setTitle(StringIds.enter_printer_name);
            builder.setView(input);
            builder.setPositiveButton(StringIds.ok, (d, w) -> applyText(input, d, w));
            builder.setNegativeButton(StringIds.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Enables OK only while the field holds at least one character, so an empty
                    // name cannot be applied; a name of only spaces still counts as non-empty.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s != null && s.length() != 0);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // The positive button is looked up after show(), when the dialog
            // has created its buttons, and starts disabled because the field starts empty.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Edits one page option. The new value is written into the shared DriverOption and the
     * disabled values are recomputed. Then all page options are saved as a key-to-value map for
     * this printer type before the host and this fragment refresh.
     */
    protected class ValueChoiceClickListener implements View.OnClickListener {
        private final DriverCatalog.DriverOption value;

        public ValueChoiceClickListener(DriverCatalog.DriverOption valDef) {
            this.value = valDef;
        }

        @Override
        public void onClick(View v) {
            AllowedValuesAdapter adapter = FragmentOptions.this.new AllowedValuesAdapter(FragmentOptions.this.requireContext(), this.value);
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext())
                    .setTitle(FragmentOptions.this.getResources().getString(StringIds.select_value));
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    try {
                        // which is an index into getValues() because AllowedValuesAdapter maps
                        // positions to values one to one.
                        String selected = value.getValues()[which];
                        if (!value.getValue().equals(selected)) {
                            value.setValue(selected);
                            FragmentOptions.this.loadDisabledValues();
                            // The map is built from every entry of selectedOptions, not only the
                            // changed one: options a=x and b=y are saved as {a=x, b=y} even when
                            // only b changed.
                            HashMap optionMap = new HashMap();
                            for (Object item : FragmentOptions.this.selectedOptions) {
                                DriverCatalog.DriverOption optionValue = (DriverCatalog.DriverOption) item;
                                optionMap.put(optionValue.getKey(), optionValue.getValue());
                            }
                            ActivityPreview.saveOptions(FragmentOptions.this.requireContext(), FragmentOptions.this.getPrinterType(), optionMap);
                            if (FragmentOptions.this.requireActivity() instanceof ActivityPreview) {
                                ((ActivityPreview) FragmentOptions.this.requireActivity()).refreshPreview();
                            } else if (FragmentOptions.this.requireActivity() instanceof ActivityOptions) {
                                FragmentOptions.this.requireActivity().setResult(-1);
                            }
                            FragmentOptions.this.refreshView();
                        }
                    } catch (Exception e) {
                        AppLog.e(e);
                    }
                    d.dismiss();
                }
            });
            builder.show();
        }
    }

    private void openPurchase(View view) {
        PurchaseActivity.launchWithSource(requireActivity(), "print service");
    }

    /**
     * Asks for an output document named after the job's label, in the format startSave derives
     * from the selected input-type option.
     */
    private void savePrintJob(PrintJobInfo jobInfo, Printer printer, View v) {
        startSave(printJobSaver, jobInfo.getLabel(), (InputTypeOption.Value) findSelected(InputTypeOption.Value.class));
    }

    /**
     * Runs setupPrinter with the picked driver and the printer and connection stored by
     * PrinterSelectClickListener, with false as the flag retryPrint sets to true. A null driver
     * leaves everything unchanged.
     */
    private void onDriverSelected(DriverInfo driver) {
        if (driver == null) {
            return;
        }
        ActivityPrinter.selectedDriver = driver;
        String newRequestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(newRequestId, getString(StringIds.please_wait));
        ((App) requireContext().getApplicationContext()).getDocumentEngine()
                .setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, ActivityPrinter.selectedConnection, false,
                        new PrintRequestCallback(newRequestId));
    }

    /**
     * Keeps write access to the picked document after the app restarts (2 is
     * Intent.FLAG_GRANT_WRITE_URI_PERMISSION), then starts the test print; a null Uri stops here.
     */
    private void applyOutputUri(Uri uri) {
        if (uri == null) {
            return;
        }
        requireContext().getContentResolver().takePersistableUriPermission(uri, 2);
        // The print job writes to this document; the print call hands it to the printer.
        testPageOutputUri = uri;
        retryLoad();
    }

    /**
     * Stores the picked document under the id of the print job in the host's intent, then redraws;
     * the "choose output file" row disappears because that job now has an entry.
     */
    private void savePrintJobUri(Uri uri) {
        if (uri == null) {
            return;
        }
        requireContext().getContentResolver().takePersistableUriPermission(uri, 2);
        PrintJobInfo printJobInfo = (PrintJobInfo) requireActivity().getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        AppPrintService.Companion.getPendingJobs().put(printJobInfo.getId(), uri);
        refreshView();
    }

    /**
     * Turns one print callback into main-looper messages: what 0 for progress and what 1 for
     * completion. When both are present in one call, progress is sent first.
     */
    private boolean onPrintProgress(Integer progressUnits, Integer totalUnits, PrintStatus result, Integer errorId) {
        if (progressUnits != null) {
            Message progressMsg = uiHandler.obtainMessage();
            progressMsg.what = 0;
            // progressUnits counts from zero, so the first page shows as 1; totalUnits is the
            // percentage of that page sent.
            progressMsg.arg1 = progressUnits.intValue() + 1;
            progressMsg.arg2 = totalUnits;
            uiHandler.sendMessage(progressMsg);
        }
        if (result != null) {
            Message completeMsg = uiHandler.obtainMessage();
            completeMsg.what = 1;
            completeMsg.obj = result;
            uiHandler.sendMessage(completeMsg);
        }
        return false;
    }

    /**
     * Launches a create-document request. The format is ZIP only when config is non-null and its
     * id is "archive"; for example, a null config or an id of "pdf" both give PDF.
     */
    private void startSave(ActivityResultLauncher launcher, String fileName, InputTypeOption.Value config) {
        launcher.launch(new App.CreateDocumentContract.ExportInput(
                fileName,
                config == null || !config.id.equals("archive") ? App.CreateDocumentContract.ExportFormat.PDF : App.CreateDocumentContract.ExportFormat.ZIP
        ));
    }

    /**
     * Stores the type and the options bundle as fragment arguments, which survive recreation;
     * getPrinterType and onCreate read them back.
     */
    public static FragmentOptions newInstance(String type, Bundle options) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBundle("options", options);
        FragmentOptions fragment = new FragmentOptions();
        fragment.setArguments(args);
        return fragment;
    }

    public static FragmentOptions newInstanceWithOptions(String type, DriverCatalog options) {
        return newInstance(type, toBundle(options));
    }

    /**
     * Encodes each option as a nested bundle under its key, holding "allowedValues" and "value",
     * plus an "optionIds" list that keeps their order; parseOptions reverses this. Options k1 and
     * k2 give entries k1 and k2 and optionIds [k1, k2]. A null or empty catalog gives null. A
     * repeated key overwrites its nested bundle but appears twice in optionIds.
     */
    public static Bundle toBundle(DriverCatalog options) {
        if (options != null && options.getOptions().size() > 0) {
            Bundle bundle = new Bundle();
            ArrayList optionIds = new ArrayList();
            for (DriverCatalog.DriverOption value : (List<DriverCatalog.DriverOption>) options.getOptions()) {
                Bundle valueBundle = new Bundle();
                valueBundle.putStringArray("allowedValues", value.getValues());
                valueBundle.putString("value", value.getValue());
                bundle.putBundle(value.getKey(), valueBundle);
                optionIds.add(value.getKey());
            }
            bundle.putStringArrayList("optionIds", optionIds);
            return bundle;
        }
        return null;
    }

    /**
     * Rebuilds disabledValues from the selected paper and the page options. It falls back to
     * ActivityPreview.defaultPaper when no printer is current or no paper option has loaded.
     * Clearing first keeps values that an earlier paper ruled out from staying in the list.
     */
    private void loadDisabledValues() {
        disabledValues.clear();
        MediaList.MediaSize capabilities = ActivityPreview.defaultPaper;
        Printer printer = ((App) requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        if (printer != null) {
            try {
                // The paper comes from the printer's loaded options; until they have loaded the
                // default stays.
                MediaList.MediaSize paper = (MediaList.MediaSize) findSelected(MediaList.MediaSize.class);
                if (paper != null) {
                    capabilities = paper;
                }
            } catch (Exception e) {
                AppLog.e(e);
            }
        }
        // DriverCatalog decides which values of selectedOptions the given paper rules out; only
        // the resulting strings are stored here.
        disabledValues.addAll(DriverCatalog.Companion.getUnsupportedValues(capabilities, selectedOptions));
    }

    /**
     * Reads back the format written by toBundle, preserving the optionIds order. Ids with no
     * nested bundle, or whose bundle lacks allowed values or a value, are skipped, and a null or
     * empty bundle gives an empty list.
     */
    private static List parseOptions(Bundle options) {
        List optionList = new ArrayList();
        if (options == null || options.size() <= 0) {
            return optionList;
        }
        List optionIds = options.getStringArrayList("optionIds");
        if (optionIds != null) {
            Iterator it = optionIds.iterator();
            while (it.hasNext()) {
                String optionId = (String) it.next();
                Bundle optionBundle = options.getBundle(optionId);
                if (optionBundle != null) {
                    String[] allowedValues = optionBundle.getStringArray("allowedValues");
                    String value = optionBundle.getString("value");
                    if (allowedValues != null && value != null) {
                        optionList.add(new DriverCatalog.DriverOption(optionId, allowedValues, value));
                    }
                }
            }
        }
        return optionList;
    }

    /**
     * Defers the test print until the host reports it is ready; with no activity nothing happens.
     */
    private void retryLoad() {
        if (getActivity() == null) {
            return;
        }
        ((ActivityWithProgress) getActivity()).runWhenReady(() -> connectPrintService());
    }

    /**
     * Starts a test print. A new request id is shown as progress, the printer's options are
     * loaded, and their selected values are passed to print along with the output document.
     */
    private void connectPrintService() {
        Printer printer = ((App) requireActivity().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        requestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(requestId, getString(StringIds.please_wait));
        android.app.Application app = requireActivity().getApplication();
        // Copied before the asynchronous load, so a later picker result cannot change the document
        // this print writes to.
        Uri output = testPageOutputUri;
        // The test page is printed with the printer's loaded option values: one copy, all pages.
        printer.loadOptions(app, loaded -> {
            List selected = new ArrayList();
            // Each loaded pair's second element is the option's selected value, and only those
            // values are passed to print.
            for (LabelPair pair : (List<LabelPair>) (List) loaded) {
                selected.add(pair.second());
            }
            printer.print(app, "app", new ReceiptRenderer(app, "options_screen"), selected, 1, false, output,
                    Printer.buildOptionsSummary(1, false, 0, false, 0, false, 0), progressListener);
        });
    }

    /**
     * Printers of other types go straight to the test print; file printers reach it through
     * testPageSaver and then applyOutputUri.
     */
    private void onTestPageClick(Printer printer, View v) {
        // Printers of type 11 write to a file, so a target document is picked first
        if (printer.kind == 11) {
            startSave(testPageSaver, "TestPage", (InputTypeOption.Value) findSelected(InputTypeOption.Value.class));
        } else {
            retryLoad();
        }
    }

    /**
     * Downloads drivers under a new progress id. PrintRequestCallback refreshes on success, and
     * refreshView leaves out the download row while hasDrivers or isDownloadingDrivers is true.
     */
    private void onMorePrintersClick(View v) {
        String newRequestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(newRequestId, getString(StringIds.please_wait));
        printService.downloadDrivers(new PrintRequestCallback(newRequestId));
    }

    /**
     * Reports progress for the module install. A progress value updates the text, and a non-null
     * success ends the progress, refreshing on true and showing an install-failed message on
     * false. It returns Unit because the install callback is a Kotlin function type.
     */
    private Unit onDriverResult(String reqId, Integer progressUnits, Boolean success) {
        if (progressUnits != null) {
            ((ActivityWithProgress) getActivity()).updateProgress(reqId, getString(StringIds.downloading_progress, progressUnits));
        }
        if (success != null) {
            ((ActivityWithProgress) getActivity()).hideProgress(reqId);
            if (success.booleanValue()) {
                refreshView();
            } else {
                ((ActivityWithProgress) getActivity()).showMessage(getString(StringIds.error_install_failed));
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Installs the "lib_modpdfium" package and reports through onDriverResult under a fresh
     * request id.
     */
    private void onModuleInstallClick(PackManager moduleManager, View v) {
        String newRequestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(newRequestId, getString(StringIds.please_wait));
        moduleManager.install("lib_modpdfium",
                (progressObj, successObj) -> onDriverResult(newRequestId, progressObj, successObj));
    }

    /**
     * Inflates the layout at full width and wrap-content height (-1 is MATCH_PARENT, -2 is
     * WRAP_CONTENT), binds the section views, and then fills them once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds.fragment_options, container, false);
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

        optionsContainer = (ViewGroup) root.findViewById(IdRes.options_list);
        driverHeaderView = root.findViewById(IdRes.driver_header);
        pageOptionsContainer = (ViewGroup) root.findViewById(IdRes.page_options);
        emptyPageOptionsView = root.findViewById(IdRes.page_options_empty);
        printerActionsView = root.findViewById(IdRes.printer_actions);
        printerOptionsContainer = (ViewGroup) root.findViewById(IdRes.printer_options);
        actionsSectionView = root.findViewById(IdRes.actions_section);
        actionsContainer = (ViewGroup) root.findViewById(IdRes.actions);

        refreshView();
        return root;
    }

    public String getPrinterType() {
        Bundle args = getArguments();
        return args == null ? null : args.getString("type");
    }

    /**
     * Rebuilds the sections from the current printer and the arguments. Each call empties the
     * containers it refills, and the printer's option rows are added later by showPrinterOptions.
     * Any exception is logged, and the sections are left as far as they were built.
     */
    public void refreshView() {
        try {
            // Type "system_print_service" makes both flags true, a null type makes only systemMode
            // true, and any other type, such as "x", makes both false.
            boolean systemPrintService = TextUtils.equals(getPrinterType(), "system_print_service");
            String printerType = getPrinterType();
            // True when no type was given or the fragment runs inside the system print service
            boolean systemMode = printerType != null && !systemPrintService ? false : true;

            optionsContainer.removeAllViews();
            Printer printer = ((App) requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();

            if (printer != null) {
                if (!systemMode) {
                    kotlin.Pair printerLabels = PrintOptionLabels.describeJob(printer, requireContext());
                    TitledValueRow printerTitle = new TitledValueRow(requireContext(), (String) printerLabels.getFirst(), (String) printerLabels.getSecond());
                    printerTitle.setOnClickListener(new DefaultClickListener());
                    optionsContainer.addView(printerTitle);
                }

                // Options load off the UI thread; their rows are added when they arrive.
                if (printer.hasPrinterInfo()) {
                    // Each load takes a new number, and showPrinterOptions drops any result whose
                    // number is no longer the latest. After two quick refreshes, load 1 is ignored
                    // if it answers after load 2.
                    int loadId = ++optionsLoadId;
                    printer.loadOptions(requireContext(),
                            loaded -> uiHandler.post(() -> showPrinterOptions(loadId, (List) loaded, systemPrintService)));
                }
            } else {
                TitledValueRow emptyItem = new TitledValueRow(requireContext(), getString(StringIds.no_printer), null);
                emptyItem.setOnClickListener(new DefaultClickListener());
                optionsContainer.addView(emptyItem);
            }

            if (!systemMode) {
                pageOptionsContainer.removeAllViews();
                if (selectedOptions.size() > 0) {
                    emptyPageOptionsView.setVisibility(View.GONE);
                    loadDisabledValues();

                    for (Object valueObj : selectedOptions) {
                        DriverCatalog.DriverOption value = (DriverCatalog.DriverOption) valueObj;
                        TitledValueRow optionItem = new TitledValueRow(requireContext(), OptionLabelsKt.getKeyLabel(value, requireContext()), OptionLabelsKt.getValueLabel(value, requireContext()));
                        optionItem.setOnClickListener(new ValueChoiceClickListener(value));
                        pageOptionsContainer.addView(optionItem);
                    }
                } else {
                    emptyPageOptionsView.setVisibility(View.VISIBLE);
                }
            } else {
                // This method hides these views in system mode and never makes them visible again.
                driverHeaderView.setVisibility(View.GONE);
                pageOptionsContainer.setVisibility(View.GONE);
            }

            printerOptionsContainer.removeAllViews();
            if (printer == null) {
                printerActionsView.setVisibility(View.GONE);
            } else {
                printerActionsView.setVisibility(View.VISIBLE);

                // Rename and test-page rows appear only when systemMode is true but the fragment
                // is not inside the system print service, which is the no-type case.
                if (systemMode && !systemPrintService) {
                    TitledValueRow descItem = new TitledValueRow(requireContext(), getString(StringIds.printer_name), printer.getName());
                    descItem.setOnClickListener(new TextInputClickListener());
                    printerOptionsContainer.addView(descItem);
                }

                if (printer.canChangeDriver()) {
                    TitledValueRow editItem = new TitledValueRow(requireContext(), getString(StringIds.driver), printer.getDriver() != null ? printer.getDriver().getName() : null);
                    editItem.setOnClickListener(new PrinterSelectClickListener());
                    printerOptionsContainer.addView(editItem);
                }

                // A connection row is offered only when there is more than one transport to choose
                // from.
                if (printer.getTransports().size() > 1) {
                    TitledValueRow rebindItem = new TitledValueRow(requireContext(), getString(StringIds.connection), printer.getTransportName());
                    rebindItem.setOnClickListener(new PrinterChoiceClickListener());
                    printerOptionsContainer.addView(rebindItem);
                }

                if (systemMode && !systemPrintService) {
                    TitledValueRow testItem = new TitledValueRow(requireContext(), getString(StringIds.print_test_page), null);
                    testItem.setOnClickListener(view -> onTestPageClick(printer, view));
                    printerOptionsContainer.addView(testItem);
                }
            }

            actionsContainer.removeAllViews();
            // The action rows are built only inside the system print service.
            if (systemPrintService) {
                if (!printService.hasDrivers() && !printService.isDownloadingDrivers()) {
                    TitledValueRow morePrintersItem = new TitledValueRow(requireContext(), getString(StringIds.download_drivers), null);
                    morePrintersItem.setOnClickListener(view -> onMorePrintersClick(view));
                    actionsContainer.addView(morePrintersItem);
                }

                // The PDF module row is offered only below API 21, and only when the module is not
                // up to date and its installed version is below zero.
                if (Build.VERSION.SDK_INT < 21) {
                    PackManager moduleManager = ((App) requireActivity().getApplication()).getLibraryLoader();
                    if (!moduleManager.isUpToDate("lib_modpdfium") && moduleManager.getInstalledVersion("lib_modpdfium") < 0) {
                        TitledValueRow installItem = new TitledValueRow(requireContext(), getString(StringIds.install_pdf_module), null);
                        installItem.setOnClickListener(view -> onModuleInstallClick(moduleManager, view));
                        actionsContainer.addView(installItem);
                    }
                }

                // The premium row is shown to users without premium, except for printer kinds 11,
                // 5 and 8.
                if (!((App) requireActivity().getApplication()).getPurchaseManager().isPremium()
                        && printer.kind != 11 && printer.kind != 5 && printer.kind != 8) {
                    TitledValueRow purchaseItem = new TitledValueRow(requireContext(), getString(StringIds.buy_premium), null);
                    purchaseItem.setOnClickListener(view -> openPurchase(view));
                    actionsContainer.addView(purchaseItem);
                }

                // A file-writing printer needs an output document for each job; the row stays
                // until savePrintJobUri has stored one under this job's id.
                if (printer.kind == 11) {
                    PrintJobInfo printJobInfo = (PrintJobInfo) requireActivity().getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
                    if (AppPrintService.Companion.getPendingJobs().get(printJobInfo.getId()) == null) {
                        TitledValueRow saveItem = new TitledValueRow(requireContext(), getString(StringIds.choose_output_file), null);
                        saveItem.setOnClickListener(view -> savePrintJob(printJobInfo, printer, view));
                        actionsContainer.addView(saveItem);
                    }
                }
            }

            // 0 and 8 are View.VISIBLE and View.GONE; the section shows only when at least one
            // action row was added above.
            actionsSectionView.setVisibility(actionsContainer.getChildCount() > 0 ? 0 : 8);
        } catch (Exception e) {
            AppLog.e(e);
        }
    }

    /**
     * Adds the rows of the printer options loaded for refresh number loadId; a load that a later
     * refresh replaced, or one arriving without a host, is dropped.
     */
    private void showPrinterOptions(int loadId, List loaded, boolean systemPrintService) {
        if (loadId != optionsLoadId || getActivity() == null) {
            return;
        }
        try {
            // Replaced in full on each accepted load; findSelected, and through it
            // loadDisabledValues, onTestPageClick and savePrintJob, read this list.
            printerOptions.clear();
            for (LabelPair pair : (List<LabelPair>) loaded) {
                // A pair's first element holds the group's list of values and its second element
                // the selected value.
                printerOptions.add(new PrintPreviewActivity.OptionGroup((AttributeOption.OptionValue) pair.second(), (List) pair.first()));
            }
            // The page choices disabled by the paper follow the printer's paper.
            loadDisabledValues();
            for (Object item : printerOptions) {
                PrintPreviewActivity.OptionGroup option = (PrintPreviewActivity.OptionGroup) item;
                // Inside the system print service the paper, print quality and colour options are
                // not listed; duplex is hidden only from API 23 on.
                if (systemPrintService && (option.selected instanceof MediaList.MediaSize
                        || option.selected instanceof ResolutionList.Resolution
                        || option.selected instanceof ColorModeAttribute.Value
                        || (option.selected instanceof DuplexAttribute.DuplexMode && Build.VERSION.SDK_INT >= 23))) {
                    continue;
                }
                TitledValueRow optionItem = new TitledValueRow(getActivity(), PrintOptionLabels.summaryFor(option.selected, requireContext()), PrintOptionLabels.optionLabel(option.selected, requireContext()));
                optionItem.setOnClickListener(new OptionChoiceClickListener(option));
                optionsContainer.addView(optionItem);
            }
        } catch (Exception e) {
            AppLog.e(e);
        }
    }

    /** The selected value of the loaded printer option whose values are of the given type, or null. */
    private AttributeOption.OptionValue findSelected(Class type) {
        // Returns the first match in load order, so if two groups select values of the type, the
        // earlier group wins.
        for (Object item : printerOptions) {
            AttributeOption.OptionValue selected = ((PrintPreviewActivity.OptionGroup) item).selected;
            if (type.isInstance(selected)) {
                return selected;
            }
        }
        return null;
    }

    /**
     * Sets printService and parses the page options before onCreateView calls refreshView, which
     * uses both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printService = ((App) requireContext().getApplicationContext()).getDocumentEngine();
        if (getArguments() != null && getArguments().getBundle("options") != null) {
            selectedOptions.addAll(parseOptions(getArguments().getBundle("options")));
        }
    }
}
