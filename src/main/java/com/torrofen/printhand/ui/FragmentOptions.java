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
import com.torrofen.printhand.ui.widget.CheckedItemView;
import com.torrofen.printhand.ui.widget.OptionItemView;
import com.torrofen.printservice.PrintRequest;

import connection.Connection;

import kotlin.Unit;

import labels.Labels;

import app.diagnostics.AppLog;

import app.driver.DriverInfo;
import app.core.Printer;

import modules.ModuleManager;

import options.PrintOptions;
import options.TestPageSource;

import printing.InitResult;
import app.printing.PrinterManager;
import printing.ProgressListener;
import printing.ResultCallback;

import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import settings.Option;
import settings.OptionValue;
import settings.OutputFormat;
import settings.Paper;

import storage.PrinterStore;

import transport.FileTransport;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class FragmentOptions extends Fragment {

    private ViewGroup optionsContainer;
    private View driverHeaderView;
    private ViewGroup pageOptionsContainer;
    private View emptyPageOptionsView;
    private View printerActionsView;
    private ViewGroup printerOptionsContainer;
    private View actionsSectionView;
    private ViewGroup actionsContainer;

    private final List selectedOptions = new ArrayList();
    private final List disabledValues = new ArrayList();

    private PrinterManager printService;
    private String requestId = "";

    private final ActivityResultLauncher driverPicker = registerForActivityResult(
        new DriversActivity.PickDriverContract(),
        driver -> onDriverSelected((DriverInfo) driver)
    );

    private final ActivityResultLauncher testPageSaver = registerForActivityResult(
        new App.SaveFileContract(),
        uri -> applyOutputUri((Uri) uri)
    );

    private final ActivityResultLauncher printJobSaver = registerForActivityResult(
        new App.SaveFileContract(),
        uri -> savePrintJobUri((Uri) uri)
    );

    private final ProgressListener progressListener =
        (progressUnits, totalUnits, result, errorId) -> onPrintProgress(progressUnits, totalUnits, result, errorId);

    /**
     * Bound to the main looper, so progress and completion updates run on the main thread
     * whichever thread reports them.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Messages can arrive after the fragment has lost its host; they are then dropped.
            if (FragmentOptions.this.getActivity() == null) {
                return;
            }
            // what 0 carries the page progress in arg1/arg2; what 1 carries the final InitResult
            // in obj.
            switch (message.what) {
                case 0:
                    ((ActivityWithProgress) FragmentOptions.this.getActivity())
                            .updateProgress(FragmentOptions.this.requestId,
                                FragmentOptions.this.getString(StringIds.printing_page_of, message.arg1, message.arg2));
                    break;
                case 1:
                    ((ActivityWithProgress) FragmentOptions.this.getActivity()).hideProgress(FragmentOptions.this.requestId);
                    InitResult result = (InitResult) message.obj;
                    if (result.hasError) {
                        ((ActivityWithProgress) FragmentOptions.this.getActivity()).showError(2, result);
                    }
                    break;
            }
        }
    };

    public class AllowedValuesAdapter extends BaseAdapter {
        private Context context;
        private PrintOptions.Choice value;

        public AllowedValuesAdapter(Context ctx, PrintOptions.Choice valDef) {
            this.context = ctx;
            this.value = valDef;
        }

        @Override
        public int getCount() {
            return this.value.getAllowedValues().length;
        }

        @Override
        public Object getItem(int pos) {
            return this.value.getAllowedValues()[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean isEnabled(int pos) {
            // Values listed in disabledValues are shown greyed and cannot be picked.
            return !disabledValues.contains(this.value.getAllowedValues()[pos]);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            String allowed = this.value.getAllowedValues()[pos];
            String label = Labels.valueTitle(this.context, allowed);
            boolean checked = allowed.equals(this.value.getValue());
            // Reused rows are cast to CheckedItemView, so this adapter must only ever create
            // CheckedItemView rows.
            if (convertView == null) {
                convertView = new CheckedItemView(this.context, label, checked);
            } else {
                CheckedItemView row = (CheckedItemView) convertView;
                row.setName(label);
                row.setChecked(checked);
            }
            convertView.setEnabled(isEnabled(pos));
            return convertView;
        }
    }

    public class OptionValuesAdapter extends BaseAdapter {
        private Context context;
        private Option option;
        private String selectedValue;

        public OptionValuesAdapter(Context ctx, Option opt, String selected) {
            this.context = ctx;
            this.option = opt;
            this.selectedValue = selected;
        }

        @Override
        public int getCount() {
            return this.option.getValues().size();
        }

        @Override
        public Object getItem(int pos) {
            return this.option.getValues().get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            OptionValue currentValue = (OptionValue) this.option.getValues().get(pos);
            if (convertView == null) {
                convertView = new CheckedItemView(this.context, currentValue, currentValue.id.equals(this.selectedValue));
            } else {
                CheckedItemView row = (CheckedItemView) convertView;
                row.setName(Labels.optionValueTitle(this.context, currentValue));
                row.setChecked(currentValue.id.equals(this.selectedValue));
            }
            return convertView;
        }
    }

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
            String printerId = ((Connection) this.printers.get(pos)).getName();
            if (convertView == null) {
                convertView = new CheckedItemView(this.context, printerId, printerId.equals(this.selectedId));
            } else {
                CheckedItemView row = (CheckedItemView) convertView;
                row.setName(printerId);
                row.setChecked(printerId.equals(this.selectedId));
            }
            return convertView;
        }
    }

    private class PrintRequestCallback implements ResultCallback {
        final String requestId;

        private PrintRequestCallback(String reqId) {
            this.requestId = reqId;
        }

        private void handleResult(Integer progress, InitResult result) {
            // The state is checked again here because this runs later on the UI thread, and the
            // host may have gone or started finishing since onProgress posted it.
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

        private void retryPrint(DialogInterface dialog, int which) {
            String newRequestId = UUID.randomUUID().toString();
            ((ActivityWithProgress) FragmentOptions.this.getActivity()).showProgress(newRequestId, FragmentOptions.this.getString(StringIds.please_wait));
            ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine()
                    .setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, ActivityPrinter.selectedConnection, true,
                            new PrintRequestCallback(newRequestId));
        }

        /**
         * Only the results that pass the host check are posted to the UI thread; the rest are
         * dropped.
         */
        @Override
        public void onProgress(Integer progress, InitResult result) {
            if (FragmentOptions.this.isAdded() && !FragmentOptions.this.getActivity().isFinishing()) {
                FragmentOptions.this.getActivity().runOnUiThread(() -> handleResult(progress, result));
            }
        }
    }

    protected class DefaultClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((ActivityWithProgress) FragmentOptions.this.getActivity()).getPrinterSelector().open();
        }
    }

    protected class OptionChoiceClickListener implements View.OnClickListener {
        private final Option option;

        public OptionChoiceClickListener(Option opt) {
            this.option = opt;
        }

        @Override
        public void onClick(View v) {
            final Printer printer = ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
            if (printer == null) {
                return;
            }
            OptionValuesAdapter adapter = FragmentOptions.this.new OptionValuesAdapter(FragmentOptions.this.requireContext(), this.option, this.option.getValue().id);
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext())
                    .setTitle(FragmentOptions.this.getResources().getString(StringIds.select_value));
            // With -1 no row is preselected; the check mark comes from the adapter's
            // selectedValue.
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    try {
                        OptionValue selected = (OptionValue) option.getValues().get(which);
                        // Saving and refreshing happen only when the value actually changes;
                        // picking the current value just closes the dialog.
                        if (!option.getValue().equals(selected)) {
                            option.setValue(selected, true);
                            printer.saveOption(FragmentOptions.this.getContext(), option);
                            // Disabled page choices are computed from the printer's paper, so a
                            // paper change must recompute them before the view is rebuilt.
                            if (option.getId().equals("paper")) {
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
                    // The dialog is dismissed even when applying the value throws; the failure is
                    // only logged.
                    d.dismiss();
                }
            });
            builder.show();
        }
    }

    protected class PrinterChoiceClickListener implements View.OnClickListener {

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
            // which indexes printer.getConnections(), the same list the dialog's adapter shows.
            printer.selectConnection(FragmentOptions.this.getContext(), which,
                    (progressUnits, result) -> onDriverProgress(newRequestId, progressUnits, result));
        }

        private void onDriverProgress(String reqId, Integer progressUnits, InitResult result) {
            // Progress updates are ignored; only the final result hides the progress and rebuilds
            // the view.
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
            PrinterListAdapter adapter = FragmentOptions.this.new PrinterListAdapter(FragmentOptions.this.requireContext(), printer.getConnections(), printer.getConnectionName());
            AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext())
                    .setTitle(FragmentOptions.this.getResources().getString(StringIds.select_value));
            builder.setSingleChoiceItems(adapter, -1, (d, which) -> onDriverChosen(printer, d, which));
            builder.show();
        }
    }

    protected class PrinterSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Printer printer = ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
            if (printer == null) {
                return;
            }
            // The static selection fields are read later by onDriverSelected and retryPrint, so
            // they must be set before the picker is launched.
            ActivityPrinter.selectedPrinter = printer;
            List driverList = printer.getConnections();
            String driverId = printer.getConnectionName();
            Connection matched = null;
            // There is no break, so if several connections share the name the last one wins; with
            // no match selectedConnection becomes null.
            for (Object item : driverList) {
                if (((Connection) item).getName().equals(driverId)) {
                    matched = (Connection) item;
                }
            }
            ActivityPrinter.selectedConnection = matched;
            FragmentOptions.this.driverPicker.launch(ActivityPrinter.selectedPrinter);
        }
    }

    protected class TextInputClickListener implements View.OnClickListener {

        private void applyText(EditText input, DialogInterface dialog, int which) {
            Printer printer = ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
            if (printer != null) {
                printer.setName(input.getText().toString());
                PrinterStore.save(FragmentOptions.this.getContext(), printer);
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
                    // The OK button is enabled only while the name is non-empty, so an empty name
                    // can never be saved.
                    dialog.getButton(-1).setEnabled(s != null && s.length() != 0);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // getButton(-1) is the positive button; it is looked up after show(), when the dialog
            // has created its buttons, and starts disabled because the field starts empty.
            dialog.getButton(-1).setEnabled(false);
        }
    }

    protected class ValueChoiceClickListener implements View.OnClickListener {
        private final PrintOptions.Choice value;

        public ValueChoiceClickListener(PrintOptions.Choice valDef) {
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
                        String selected = value.getAllowedValues()[which];
                        if (!value.getValue().equals(selected)) {
                            // The new value is set before disabledValues is recomputed, because
                            // the disabled set depends on the current selections.
                            value.setValue(selected);
                            FragmentOptions.this.loadDisabledValues();
                            // All page choices are saved as one id-to-value map under the printer
                            // type, not only the one that changed.
                            HashMap optionMap = new HashMap();
                            for (Object item : FragmentOptions.this.selectedOptions) {
                                PrintOptions.Choice optionValue = (PrintOptions.Choice) item;
                                optionMap.put(optionValue.getId(), optionValue.getValue());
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
        PurchaseActivity.start(requireActivity(), "print service");
    }

    private void savePrintJob(PrintJobInfo jobInfo, Printer printer, View v) {
        startSave(printJobSaver, jobInfo.getLabel(), printer.getOutputFormat());
    }

    private void onDriverSelected(DriverInfo driver) {
        if (driver == null) {
            return;
        }
        // The selected driver is kept in a static field so a retry with the forcing flag reuses
        // the same printer, driver and connection.
        ActivityPrinter.selectedDriver = driver;
        String newRequestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(newRequestId, getString(StringIds.please_wait));
        ((App) requireContext().getApplicationContext()).getDocumentEngine()
                .setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, ActivityPrinter.selectedConnection, false,
                        new PrintRequestCallback(newRequestId));
    }

    private void applyOutputUri(Uri uri) {
        if (uri == null) {
            return;
        }
        // Flag 2 is the write grant, kept persistable so the document stays writable after this
        // result is handled.
        requireContext().getContentResolver().takePersistableUriPermission(uri, 2);
        try {
            ((FileTransport) ((App) requireActivity().getApplicationContext()).getDocumentEngine().getCurrentPrinter().transport).outputStream =
                    requireActivity().getContentResolver().openOutputStream(uri);
            retryLoad();
        } catch (FileNotFoundException e) {
            AppLog.e(e);
        }
    }

    private void savePrintJobUri(Uri uri) {
        if (uri == null) {
            return;
        }
        requireContext().getContentResolver().takePersistableUriPermission(uri, 2);
        PrintJobInfo printJobInfo = (PrintJobInfo) requireActivity().getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        // The URI is stored under the print job id; refreshView only offers the choose-output item
        // while no URI is stored, so the item disappears after this.
        AppPrintService.getOutputUris().put(printJobInfo.getId(), uri);
        refreshView();
    }

    /**
     * Progress and completion go through uiHandler, so they are handled on the main thread in the
     * order they were sent.
     */
    private boolean onPrintProgress(Integer progressUnits, Integer totalUnits, InitResult result, Integer errorId) {
        if (progressUnits != null) {
            Message progressMsg = uiHandler.obtainMessage();
            progressMsg.what = 0;
            // progressUnits counts from zero, so the first page shows as 1: with progressUnits 0
            // and totalUnits 5 the text reads page 1 of 5.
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

    private void startSave(ActivityResultLauncher launcher, String fileName, OutputFormat config) {
        launcher.launch(new App.SaveFileContract.Request(
                fileName,
                config == null || !config.id.equals("archive") ? App.SaveFileContract.FileType.PDF : App.SaveFileContract.FileType.ZIP
        ));
    }

    /**
     * The "type" and "options" keys are read back by getPrinterType and parseOptions.
     */
    public static FragmentOptions newInstance(String type, Bundle options) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBundle("options", options);
        FragmentOptions fragment = new FragmentOptions();
        fragment.setArguments(args);
        return fragment;
    }

    public static FragmentOptions newInstanceWithOptions(String type, PrintOptions options) {
        return newInstance(type, toBundle(options));
    }

    /**
     * Returns null for null or empty options. Each choice is stored as a sub-bundle under its id,
     * and "optionIds" keeps their order; if two choices share an id, the later one's data wins.
     */
    public static Bundle toBundle(PrintOptions options) {
        if (options != null && options.getChoices().size() > 0) {
            Bundle bundle = new Bundle();
            ArrayList optionIds = new ArrayList();
            for (PrintOptions.Choice value : (List<PrintOptions.Choice>) options.getChoices()) {
                Bundle valueBundle = new Bundle();
                valueBundle.putStringArray("allowedValues", value.getAllowedValues());
                valueBundle.putString("value", value.getValue());
                bundle.putBundle(value.getId(), valueBundle);
                optionIds.add(value.getId());
            }
            bundle.putStringArrayList("optionIds", optionIds);
            return bundle;
        }
        return null;
    }

    /**
     * The list is cleared first so stale entries never survive.
     */
    private void loadDisabledValues() {
        disabledValues.clear();
        // Falls back to ActivityPreview.defaultPaper when there is no current printer or reading
        // its settings throws.
        Paper capabilities = ActivityPreview.defaultPaper;
        Printer printer = ((App) requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        if (printer != null) {
            try {
                capabilities = printer.getSettings().getPaper();
            } catch (Exception e) {
                AppLog.e(e);
            }
        }
        disabledValues.addAll(PrintOptions.Companion.getDisabledValues(capabilities, selectedOptions));
    }

    /**
     * Rebuilds the choices in "optionIds" order, skipping ids whose bundle, allowed values or
     * value is missing. An empty or null bundle gives an empty list.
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
                        optionList.add(new PrintOptions.Choice(optionId, allowedValues, value));
                    }
                }
            }
        }
        return optionList;
    }

    private void retryLoad() {
        // Without a host nothing is started; otherwise the test page waits until the activity
        // reports it is ready.
        if (getActivity() == null) {
            return;
        }
        ((ActivityWithProgress) getActivity()).runWhenReady(() -> connectPrintService());
    }

    /**
     * requestId is replaced on each run, so later progress messages from uiHandler go to the
     * newest request.
     */
    private void connectPrintService() {
        Printer printer = ((App) requireActivity().getApplicationContext()).getDocumentEngine().getCurrentPrinter();
        requestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(requestId, getString(StringIds.please_wait));
        printer.printTestPage(requireActivity().getApplication(),
                new PrintRequest("app", new TestPageSource(requireContext(), "options_screen"),
                        new PrintRequest.Settings()),
                progressListener);
    }

    private void onTestPageClick(Printer printer, View v) {
        // Printers of type 11 write to a file, so a target document is picked first
        if (printer.getType() == 11) {
            startSave(testPageSaver, "TestPage", printer.getOutputFormat());
        } else {
            retryLoad();
        }
    }

    private void onMorePrintersClick(View v) {
        String newRequestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(newRequestId, getString(StringIds.please_wait));
        printService.downloadDrivers(new PrintRequestCallback(newRequestId));
    }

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
        // Unit is returned because the module install callback expects a Kotlin function result.
        return Unit.INSTANCE;
    }

    private void onModuleInstallClick(ModuleManager moduleManager, View v) {
        String newRequestId = UUID.randomUUID().toString();
        ((ActivityWithProgress) getActivity()).showProgress(newRequestId, getString(StringIds.please_wait));
        // Progress arrives as an Integer and the outcome as a Boolean; either may be null on a
        // given call.
        moduleManager.install("lib_modpdfium",
                (progressObj, successObj) -> onDriverResult(newRequestId, (Integer) progressObj, (Boolean) successObj));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds.fragment_options, container, false);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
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

    public void refreshView() {
        // Any exception is logged and stops the rebuild, so sections before the failure stay
        // rebuilt and later ones keep their old content.
        try {
            boolean systemPrintService = TextUtils.equals(getPrinterType(), "system_print_service");
            String printerType = getPrinterType();
            // True when no type was given or the fragment runs inside the system print service
            boolean systemMode = printerType != null && !systemPrintService ? false : true;

            optionsContainer.removeAllViews();
            Printer printer = ((App) requireContext().getApplicationContext()).getDocumentEngine().getCurrentPrinter();

            if (printer != null) {
                if (!systemMode) {
                    OptionItemView printerTitle = new OptionItemView(requireContext(), Labels.printerTitle(requireContext(), printer), Labels.printerName(requireContext(), printer));
                    printerTitle.setOnClickListener(new DefaultClickListener());
                    optionsContainer.addView(printerTitle);
                }

                List options = printer.getSettings().getOptions();
                if (options != null) {
                    Iterator it = options.iterator();
                    while (it.hasNext()) {
                        Option option = (Option) it.next();
                        // Inside the system print service these options are not listed; duplexmode
                        // is hidden only from API 23 on.
                        if (systemPrintService && (option.getId().equals("paper")
                                || option.getId().equals("printoutmode")
                                || option.getId().equals("color_mode")
                                || (option.getId().equals("duplexmode") && Build.VERSION.SDK_INT >= 23))) {
                            continue;
                        }
                        OptionItemView optionItem = new OptionItemView(getActivity(), Labels.optionTitle(requireContext(), option), Labels.optionValueTitle(requireContext(), option.getValue()));
                        optionItem.setOnClickListener(new OptionChoiceClickListener(option));
                        optionsContainer.addView(optionItem);
                    }
                }
            } else {
                OptionItemView emptyItem = new OptionItemView(requireContext(), getString(StringIds.no_printer), null);
                emptyItem.setOnClickListener(new DefaultClickListener());
                optionsContainer.addView(emptyItem);
            }

            if (!systemMode) {
                pageOptionsContainer.removeAllViews();
                if (selectedOptions.size() > 0) {
                    // 8 is GONE and 0 is VISIBLE.
                    emptyPageOptionsView.setVisibility(8);
                    // disabledValues must be current before the value dialogs for these rows are
                    // opened.
                    loadDisabledValues();

                    for (Object valueObj : selectedOptions) {
                        PrintOptions.Choice value = (PrintOptions.Choice) valueObj;
                        OptionItemView optionItem = new OptionItemView(requireContext(), Labels.choiceTitle(requireContext(), value), Labels.valueTitle(requireContext(), value.getValue()));
                        optionItem.setOnClickListener(new ValueChoiceClickListener(value));
                        pageOptionsContainer.addView(optionItem);
                    }
                } else {
                    emptyPageOptionsView.setVisibility(0);
                }
            } else {
                driverHeaderView.setVisibility(8);
                pageOptionsContainer.setVisibility(8);
            }

            printerOptionsContainer.removeAllViews();
            if (printer == null) {
                printerActionsView.setVisibility(8);
            } else {
                printerActionsView.setVisibility(0);

                // The printer name and test page rows appear only for a non-null type other than
                // "system_print_service".
                if (systemMode && !systemPrintService) {
                    OptionItemView descItem = new OptionItemView(requireContext(), getString(StringIds.printer_name), Labels.printerName(requireContext(), printer));
                    descItem.setOnClickListener(new TextInputClickListener());
                    printerOptionsContainer.addView(descItem);
                }

                if (printer.canChangeDriver()) {
                    OptionItemView editItem = new OptionItemView(requireContext(), getString(StringIds.driver), printer.getDriverName());
                    editItem.setOnClickListener(new PrinterSelectClickListener());
                    printerOptionsContainer.addView(editItem);
                }

                // The connection row is shown only when there is more than one connection to
                // choose from.
                if (printer.getConnections().size() > 1) {
                    OptionItemView rebindItem = new OptionItemView(requireContext(), getString(StringIds.connection), printer.getConnectionName());
                    rebindItem.setOnClickListener(new PrinterChoiceClickListener());
                    printerOptionsContainer.addView(rebindItem);
                }

                if (systemMode && !systemPrintService) {
                    OptionItemView testItem = new OptionItemView(requireContext(), getString(StringIds.print_test_page), null);
                    testItem.setOnClickListener(view -> onTestPageClick(printer, view));
                    printerOptionsContainer.addView(testItem);
                }
            }

            actionsContainer.removeAllViews();
            if (systemPrintService) {
                // The driver download item is hidden while a download is already running, so it
                // cannot be started twice.
                if (!printService.hasDrivers() && !printService.isDownloadingDrivers()) {
                    OptionItemView morePrintersItem = new OptionItemView(requireContext(), getString(StringIds.download_drivers), null);
                    morePrintersItem.setOnClickListener(view -> onMorePrintersClick(view));
                    actionsContainer.addView(morePrintersItem);
                }

                // The PDF module item is offered only below API 21, and only while the module is
                // neither installed nor installing.
                if (Build.VERSION.SDK_INT < 21) {
                    ModuleManager moduleManager = ((App) requireActivity().getApplication()).getModuleManager();
                    if (!moduleManager.isInstalled("lib_modpdfium") && !moduleManager.isInstalling("lib_modpdfium")) {
                        OptionItemView installItem = new OptionItemView(requireContext(), getString(StringIds.install_pdf_module), null);
                        installItem.setOnClickListener(view -> onModuleInstallClick(moduleManager, view));
                        actionsContainer.addView(installItem);
                    }
                }

                if (!((App) requireActivity().getApplication()).getLicense().isActivated()
                        && printer.getType() != 11 && printer.getType() != 5 && printer.getType() != 8) {
                    OptionItemView purchaseItem = new OptionItemView(requireContext(), getString(StringIds.buy_premium), null);
                    purchaseItem.setOnClickListener(view -> openPurchase(view));
                    actionsContainer.addView(purchaseItem);
                }

                if (printer.getType() == 11) {
                    PrintJobInfo printJobInfo = (PrintJobInfo) requireActivity().getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
                    if (AppPrintService.getOutputUris().get(printJobInfo.getId()) == null) {
                        OptionItemView saveItem = new OptionItemView(requireContext(), getString(StringIds.choose_output_file), null);
                        saveItem.setOnClickListener(view -> savePrintJob(printJobInfo, printer, view));
                        actionsContainer.addView(saveItem);
                    }
                }
            }

            // The whole actions section is hidden when no action item was added.
            actionsSectionView.setVisibility(actionsContainer.getChildCount() > 0 ? 0 : 8);
        } catch (Exception e) {
            AppLog.e(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printService = ((App) requireContext().getApplicationContext()).getDocumentEngine();
        // Page choices come only from the "options" bundle in the arguments; without it the list
        // stays empty and the empty-page view is shown.
        if (getArguments() != null && getArguments().getBundle("options") != null) {
            selectedOptions.addAll(parseOptions(getArguments().getBundle("options")));
        }
    }
}
