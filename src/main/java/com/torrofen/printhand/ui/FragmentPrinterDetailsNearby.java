/*
 * Lists printers found nearby over one connection kind (Wi-Fi, Bluetooth, Wi-Fi Direct or USB),
 * lets the user pick one or add a network printer by hand, and then hands the choice to the app's
 * document engine to load drivers and set the printer up. onCreateView reads the connection kind,
 * reuses the matching ActivityPrinter discovery session, and either starts a search (behind
 * runtime permissions) or reattaches to the running one. Discovery results reach searchHandler on
 * the main looper, which refreshes the list, the empty view and the status text. Choosing a
 * printer writes ActivityPrinter's static printer, port and driver fields before setupPrinter is
 * called, so those fields must be filled first. Manual adds run on a background thread and post
 * every UI change back with runOnUiThread.
 */
package com.torrofen.printhand.ui;

import ports.BjnpPort;
import ports.IppPort;
import ports.LpdPort;
import ports.PrinterPort;
import ports.PdlPort;
import ports.StarPort;
import ports.WprtPort;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.widget.FoundPrintersAdapter;

import connection.IppConnection;

import hardware.BluetoothAdapter_;
import hardware.StarPrinterLookup;

import res.ArrayIds;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import util.MenuConstants;
import util.PermissionUtils;

import model.PrinterInfo;
import model.PrinterRecord;

import init.InitResult;

/**
 * Works on fields it does not declare (foundPrinters, listAdapter, listView, hostActivity,
 * detailsHandler), which it uses unqualified from FragmentPrinterDetails; onCreateView assigns
 * hostActivity, foundPrinters and listAdapter before any search or selection can run.
 */
public class FragmentPrinterDetailsNearby extends FragmentPrinterDetails {

    /**
     * Static, so the discovery session outlives a recreated view and is shared by every instance
     * of this fragment; onCreateView reloads it from ActivityPrinter's session for the current
     * kind, and startSearchByType creates a new session only while it is null and otherwise
     * reattaches searchHandler.
     */
    private static ActivityPrinter.PrinterSession activeSearch;

    /**
     * Set once in onCreateView from the connection kind; every switch in this class reads it, and
     * switching on a null enum throws NullPointerException, so no search method may run before
     * onCreateView.
     */
    private ConnectionType printerType;

    /**
     * Views looked up in onCreateView; startSearch, setEmptyVisibility and applyStatusText assume
     * they are already set.
     */
    private View rootView;
    private Button wifiAddButton;
    private Button searchButton;
    private View progressView;
    private TextView countText;
    private View emptyView;

    /**
     * Picked in onCreateView from the connection kind string; it chooses the session, the discover
     * call, the prerequisite check, the button caption and the failure hint.
     */
    enum ConnectionType {
        WIFI,
        BLUETOOTH,
        WIFIDIRECT,
        USB
    }

    /**
     * Puts the screen into its searching state but starts no discovery; each caller calls the
     * matching discover method on activeSearch right after it.
     */
    private void startSearch() {
        // Old results are cleared first so a forced new search does not mix them with the new
        // ones.
        foundPrinters.clear();
        listAdapter.notifyDataSetChanged();
        // Passing true keeps the empty view hidden and the list shown while the search runs.
        setEmptyVisibility(true);
        searchButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        // Count starts at 0; searchHandler later replaces this text with the results_N string once
        // printers arrive or the search ends.
        countText.setText(String.format(getResources().getString(StringIds.n_found), 0));
    }

    /**
     * Stores the choice in ActivityPrinter.printer, then takes one of two paths: type 5 goes
     * straight to setupPrinter with the first port and no driver, any other type loads drivers
     * first and continues in onPrintersFound. Each path shows progress under a fresh random task
     * id so that the matching hideProgress call closes exactly that progress.
     */
    private void selectPrinter(PrinterInfo printerInfo) {
        ActivityPrinter.printer = printerInfo;
        if (printerInfo.getType() == 5) {
            // get(0) needs at least one port; an empty port list throws here.
            ActivityPrinter.printerPort = ActivityPrinter.printer.getPorts().get(0);
            String taskId = UUID.randomUUID().toString();
            ((ActivityWithProgress)getActivity()).showProgress(taskId, getString(StringIds.please_wait));
            ((App)requireContext().getApplicationContext()).getDocumentEngine().setupPrinter(ActivityPrinter.printer, null, ActivityPrinter.printerPort, false, new ProgressCallback(taskId));
            // Set as soon as setup starts, not when it finishes.
            FragmentDashboard.printerChanged = true;
        } else {
            String taskId = UUID.randomUUID().toString();
            ((ActivityWithProgress)getActivity()).showProgress(taskId, getString(StringIds.please_wait));
            ((App)requireContext().getApplicationContext()).getDocumentEngine().loadDrivers(ActivityPrinter.printer, (drivers) -> onPrintersFound(taskId, drivers));
        }
    }

    /**
     * Driver loading finishes later. When getContext() is null at that point, the method does nothing and
     * the progress is left as it is.
     */
    private void onPrintersFound(String taskId, List drivers) {
        if (getContext() == null) {
            return;
        }
        ((ActivityWithProgress)getActivity()).hideProgress(taskId);
        // Only the first port is used; when the port list is null or empty the progress has
        // already been hidden and nothing more happens.
        List<PrinterPort> ports = ActivityPrinter.printer.getPorts();
        if (ports != null && ports.size() > 0) {
            ActivityPrinter.printerPort = ActivityPrinter.printer.getPorts().get(0);
            if (drivers.size() > 0) {
                // The first driver in the returned list is taken as the printer's driver.
                ActivityPrinter.printerDriver = (PrinterRecord)drivers.get(0);
                // A driver with accessLevel 2 on an edition that restricts driver access is not
                // set up; detailsHandler gets message 0 instead.
                if (ActivityPrinter.printerDriver.accessLevel == 2 && ((App)requireContext().getApplicationContext()).getEdition().isDriverAccessRestricted()) {
                    detailsHandler.sendEmptyMessage(0);
                } else {
                    // A second task id is needed because the first progress was hidden above and
                    // the setup shows its own.
                    String taskId2 = UUID.randomUUID().toString();
                    ((ActivityWithProgress)getActivity()).showProgress(taskId2, getString(StringIds.please_wait));
                    ((App)requireContext().getApplicationContext()).getDocumentEngine().setupPrinter(ActivityPrinter.printer, ActivityPrinter.printerDriver, ActivityPrinter.printerPort, false, new ProgressCallback(taskId2));
                    FragmentDashboard.printerChanged = true;
                }
            } else {
                // No driver matched, so detailsHandler gets message 1 and no setup starts.
                detailsHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Returns true when a search of the current printerType may start now, false when a dialog was
     * shown instead. USB and Wi-Fi Direct always pass; Wi-Fi needs location only when location is
     * off, not optional, the edition checks location, and either there is no GPS provider or the
     * edition also checks GPS; Bluetooth needs an enabled adapter.
     */
    private boolean checkWifiPrerequisites(boolean force) {
        switch (printerType) {
            case USB:
                break;

            case WIFI:
                if (!MenuConstants.isLocationEnabled(requireActivity()) && !MenuConstants.isLocationOptional(requireActivity())
                        && ((App)requireActivity().getApplicationContext()).getEdition().isLocationCheckEnabled()
                        && (!MenuConstants.hasGpsProvider(requireActivity()) || ((App)requireActivity().getApplication()).getEdition().isGpsCheckEnabled())) {
                    // With a GPS provider and a usable toggle the user is offered the enable
                    // prompt; otherwise only an informational dialog appears.
                    if (MenuConstants.hasGpsProvider(requireActivity()) && MenuConstants.isGpsToggleAvailable(requireActivity())) {
                        if (((App)requireActivity().getApplicationContext()).getAppSettings().gpsPrompt.isEnabled()) {
                            View nw = View.inflate(requireContext(), LayoutIds.nw, null);
                            CheckBox nw_dont_show_this = (CheckBox)nw.findViewById(IdRes.nw_dont_show_this);
                            nw_dont_show_this.setOnCheckedChangeListener((buttonView, isChecked) -> onWifiPromptToggled(buttonView, isChecked));
                            new AlertDialog.Builder(requireContext())
                                .setView(nw)
                                .setMessage(StringIds.info_enable_gps)
                                .setPositiveButton(StringIds.enable, (dialog, which) -> onWifiPromptConfirmed(force, dialog, which))
                                .setNegativeButton(StringIds.cancel, null)
                                .show();
                        } else {
                            // With the prompt turned off the search starts here directly, and the
                            // method still returns false so the caller does not start a second
                            // one.
                            startSearchByType(force, true);
                        }
                    } else {
                        // No toggle available: the dialog only informs, and no search starts.
                        new AlertDialog.Builder(requireActivity())
                            .setMessage(StringIds.gps_disabled_in_ap_settings)
                            .setPositiveButton(StringIds.continue_, null)
                            .show();
                    }
                    // Reached on every path where location is needed, whichever dialog or direct
                    // start ran above.
                    return false;
                }

                break;

            case BLUETOOTH:
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter_.get(requireContext());
                // A null adapter means the device has no Bluetooth, treated the same as Bluetooth
                // turned off.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    new AlertDialog.Builder(hostActivity)
                        .setMessage(StringIds.info_enable_bluetooth)
                        .setPositiveButton(StringIds.continue_, null)
                        .show();
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Ticking the "don't show this" box turns the GPS prompt setting off; unticking turns it back
     * on.
     */
    private void onWifiPromptToggled(CompoundButton buttonView, boolean isChecked) {
        ((App)requireActivity().getApplicationContext()).getAppSettings().gpsPrompt.setEnabled(!isChecked);
    }

    private void onWifiPromptConfirmed(boolean force, DialogInterface dialog, int which) {
        startSearchByType(force, true);
    }

    /**
     * Same setting as onWifiPromptToggled, used by the prompt shown on a list click.
     */
    private void onWifiCheckToggled(CompoundButton buttonView, boolean isChecked) {
        ((App)requireActivity().getApplicationContext()).getAppSettings().gpsPrompt.setEnabled(!isChecked);
    }

    /**
     * Selects the entry at the list position captured when the dialog was built.
     */
    private void onPrinterPicked(int index, DialogInterface dialog, int which) {
        selectPrinter((PrinterInfo)foundPrinters.get(index));
    }

    /**
     * Only a non-null result closes the progress and finishes the host activity with result code
     * 1; the isFinishing check keeps a late callback from acting on a closing activity.
     */
    private void onPrinterConnected(InitResult initResult, String taskId) {
        if (!hostActivity.isFinishing() && initResult != null) {
            hostActivity.hideProgress(taskId);
            hostActivity.setResult(1);
            hostActivity.finish();
        }
    }

    /**
     * The setupPrinter callback may arrive off the main thread, so the UI work is posted to it;
     * connectFlags is not read.
     */
    private void onConnectResult(String taskId, Integer connectFlags, InitResult initResult) {
        if (!hostActivity.isFinishing()) {
            hostActivity.runOnUiThread(() -> onPrinterConnected(initResult, taskId));
        }
    }

    /**
     * Called when driver loading for a Star printer found by hand finishes; with no driver the
     * progress is hidden on the UI thread and detailsHandler gets message 1, otherwise the first
     * driver is set up with the fourth argument true and the result comes back through
     * onConnectResult.
     */
    private void onStarPrinterFound(String taskId, List drivers) {
        if (drivers.size() == 0) {
            hostActivity.runOnUiThread(() -> hostActivity.hideProgress(taskId));
            detailsHandler.sendEmptyMessage(1);
            return;
        }
        ((App)requireContext().getApplicationContext()).getDocumentEngine().setupPrinter(ActivityPrinter.printer, (PrinterRecord)drivers.get(0), ActivityPrinter.printerPort, true, (connectFlags, initResult) -> onConnectResult(taskId, connectFlags, initResult));
    }

    /**
     * Shows the lookup's exception message under the generic add-printer error.
     */
    private void onStarError(String taskId, StarPrinterLookup.Result starResult) {
        hostActivity.hideProgress(taskId);
        hostActivity.showError(getString(StringIds.error_adding_printer) + "\n\n" + starResult.error.getMessage());
    }

    /**
     * The static printer and port fields are already set by addManualPrinter, so
     * continueWithPrinter sees the new printer.
     */
    private void onPrinterAdded(String taskId) {
        hostActivity.hideProgress(taskId);
        continueWithPrinter();
    }

    /**
     * Reopens the add dialog filled with what the user typed, so it can be corrected, and then
     * shows the error with the exception message.
     */
    private void showManualError(String taskId, String name, int typePosition, String host, String port, String path, Exception e) {
        hostActivity.hideProgress(taskId);
        showManualPrinterDialog(name, typePosition, host, port, path);
        hostActivity.showError(hostActivity.getString(StringIds.error_adding_printer) + "\n\n" + e.getMessage());
    }

    /**
     * Runs on the background thread started by startManualAdd, so every view or dialog change is
     * posted with runOnUiThread. Each result is reported only while isAdded() holds and the activity is
     * not finishing.
     */
    private void addManualPrinter(String path, int typePosition, String host, String port, String name, String taskId) {
        // True when the chosen protocol is checked by opening a connection below; the Star branch
        // leaves it false and ends after its own lookup.
        boolean httpClient = false;
        String id = "";
        String uri = "";
        String normalizedPath = path;

        // Makes the path start with a slash: "q" becomes "/q", "/q" stays as is, and an empty path
        // stays empty so the URI gets no path part.
        if (!path.isEmpty() && !path.startsWith("/")) {
            normalizedPath = "/" + path;
        }

        // The spinner position indexes the same string array the dialog shows, and the chosen
        // entry is matched against the localized protocol names.
        String type = getResources().getStringArray(ArrayIds.printer_readme_types)[typePosition];
        PrinterPort target = null;
        if (getString(StringIds.pdl_datastream).equals(type)) {
            id = System.currentTimeMillis() + "._pdl-datastream._tcp.local.";
            uri = "pdl://" + host + ":" + port + normalizedPath;
            httpClient = true;
            target = new PdlPort(id, uri, ((App) requireContext().getApplicationContext()).getDocumentEngine().getOptions());
        } else if (getString(StringIds.lpd).equals(type)) {
            id = System.currentTimeMillis() + "._printer._tcp.local.";
            uri = "lpd://" + host + ":" + port + normalizedPath;
            httpClient = true;
            target = new LpdPort(id, uri, ((App) requireContext().getApplicationContext()).getDocumentEngine().getOptions());
        } else if (getString(StringIds.ipp).equals(type)) {
            id = System.currentTimeMillis() + "._ipp._tcp.local.";
            uri = "ipp://" + host + ":" + port + normalizedPath;
            httpClient = true;
            target = new IppPort(id, uri, ((App) requireContext().getApplicationContext()).getDocumentEngine().getOptions());
        } else if (getString(StringIds.ipps).equals(type)) {
            id = System.currentTimeMillis() + "._ipps._tcp.local.";
            uri = "ipps://" + host + ":" + port + normalizedPath;
            httpClient = true;
            target = new IppPort(id, uri, ((App) requireContext().getApplicationContext()).getDocumentEngine().getOptions());
        } else if (getString(StringIds.bjnp).equals(type)) {
            id = System.currentTimeMillis() + "._canon-bjnp1._tcp.local.";
            uri = "bjnp://" + host + ":" + port + normalizedPath;
            httpClient = true;
            target = new BjnpPort(id, uri, ((App) requireContext().getApplicationContext()).getDocumentEngine().getOptions());
        } else if (getString(StringIds.wprt).equals(type)) {
            id = System.currentTimeMillis() + "._wprt._tcp.local.";
            uri = "wprt://" + host + ":" + port + normalizedPath;
            httpClient = true;
            target = new WprtPort(id, uri, ((App) requireContext().getApplicationContext()).getDocumentEngine().getOptions());
        } else if (getString(StringIds.star).equals(type)) {
            // Star printers are keyed by host and name; the port and path fields are not used in
            // this branch.
            id = "TCP:" + host + "_" + name;
            target = new StarPort(id);
            // The lookup runs synchronously on this background thread.
            StarPrinterLookup.Result starResult = StarPrinterLookup.find(getContext(), host);
            if (starResult.error == null) {
                // The port name and settings from the lookup are kept in the printer's properties
                // next to the model name built from the lookup.
                PrinterInfo printerInfo = new PrinterInfo(6);
                printerInfo.name = name;
                printerInfo.model = "Star Micronics " + starResult.modelName;
                printerInfo.ids.add(id);
                printerInfo.addPort(target);
                printerInfo.description = "";
                printerInfo.properties = new Hashtable<>();
                printerInfo.properties.put("portName", starResult.portName);
                printerInfo.properties.put("portSettings", starResult.portSettings);
                ActivityPrinter.printer = printerInfo;
                ActivityPrinter.printerPort = target;
                ((App) requireContext().getApplicationContext()).getDocumentEngine().loadDrivers(ActivityPrinter.printer, (drivers) -> onStarPrinterFound(taskId, drivers));
            } else {
                // The error is always logged; the UI hears of it only while the fragment is
                // attached and the activity is not finishing.
                logging.Log2.e(starResult.error);
                if (isAdded() && (!hostActivity.isFinishing())) {
                    hostActivity.runOnUiThread(() -> onStarError(taskId, starResult));
                }
            }
        } else {
            httpClient = true;
        }

        // Connection loop that runs at most twice: once with the URI as entered and, for an IPP
        // connection that fails, once more with the path under /printers.
        if (httpClient) {
            boolean retry = true;
            while (true) {
                // A new connection is opened from the current target on each pass, so the second
                // pass uses the rebuilt target.
                connection.PortConnection client = target.openConnection();
                try {
                    client.connect();
                    // On success the printer and port are stored in ActivityPrinter before
                    // onPrinterAdded is posted, because continueWithPrinter reads them.
                    PrinterInfo printerInfo = new PrinterInfo(6);
                    printerInfo.name = name;
                    printerInfo.ids.add(id);
                    printerInfo.addPort(target);
                    printerInfo.description = "";
                    ActivityPrinter.printer = printerInfo;
                    ActivityPrinter.printerPort = target;
                    if (isAdded() && (!hostActivity.isFinishing())) {
                        hostActivity.runOnUiThread(() -> onPrinterAdded(taskId));
                    }
                    break;
                } catch (Exception e) {
                    logging.Log2.e(e);
                    // The retry flag is cleared after the first retry, so a second IPP failure
                    // falls through to the error below.
                    if (retry && client instanceof IppConnection) {
                        // Retry once as IPP with the queue path placed under /printers
                        if (normalizedPath.length() > 0) {
                            uri = uri.replace(normalizedPath, "/printers" + normalizedPath);
                        } else {
                            uri += "/printers";
                        }
                        // The rebuilt target is an IppPort with the same id, whatever scheme the
                        // URI carries.
                        target = new IppPort(id, uri, ((App)requireContext().getApplicationContext()).getDocumentEngine().getOptions());
                        retry = false;
                        continue;
                    }
                    // Any other failure, or a failed retry, reopens the filled form with the error
                    // and ends the loop.
                    if (isAdded() && (!hostActivity.isFinishing())) {
                        hostActivity.runOnUiThread(() -> showManualError(taskId, name, typePosition, host, port, path, e));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Progress is shown on the UI thread before the background thread starts; the thread is not
     * tied to the fragment's lifecycle, which is why addManualPrinter checks isAdded before every
     * UI post.
     */
    private void startManualAdd(String name, int typePosition, String host, String port, String path) {
        String taskId = UUID.randomUUID().toString();
        hostActivity.showProgress(taskId, getString(StringIds.please_wait));
        (new Thread(() -> addManualPrinter(path, typePosition, host, port, name, taskId))).start();
    }

    /**
     * The form's values are read when Continue is pressed, not when the dialog was built.
     */
    private void onManualFormConfirmed(EditText name, Spinner type, EditText host, EditText port, EditText path, DialogInterface dialog, int which) {
        startManualAdd(
            name.getText().toString(),
            type.getSelectedItemPosition(),
            host.getText().toString(),
            port.getText().toString(),
            path.getText().toString()
        );
    }

    /**
     * Null text arguments and a negative type position leave those fields at their layout
     * defaults; the add button passes all of them empty for a blank form, and showManualError
     * passes the user's last input.
     */
    private void showManualPrinterDialog(String name, int typeSelection, String host, String port, String path) {
        View prompt = View.inflate(requireContext(), LayoutIds.fargment_add_printer, null);

        EditText printerName = (EditText)prompt.findViewById(IdRes.printer_name);
        if (name != null) {
            printerName.setText(name);
        }
        Spinner printerType = (Spinner)prompt.findViewById(IdRes.printer_type);
        if (typeSelection >= 0) {
            printerType.setSelection(typeSelection);
        }
        EditText printerHost = (EditText)prompt.findViewById(IdRes.printer_host);
        if (host != null) {
            printerHost.setText(host);
        }
        EditText printerPort = (EditText)prompt.findViewById(IdRes.printer_port);
        if (port != null) {
            printerPort.setText(port);
        }
        EditText printerPath = (EditText)prompt.findViewById(IdRes.printer_path);
        if (path != null) {
            printerPath.setText(path);
        }

        // Each time a protocol is chosen, the port field gets that protocol's usual port, for
        // example 631 for IPP and IPPS; any other entry, including Star, clears it.
        printerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selection = (String)parent.getItemAtPosition(position);
                if (selection.equals(getString(StringIds.pdl_datastream))) {
                    printerPort.setText("9100");
                } else if (selection.equals(getString(StringIds.lpd))) {
                    printerPort.setText("515");
                } else if (selection.equals(getString(StringIds.ipp))) {
                    printerPort.setText("631");
                } else if (selection.equals(getString(StringIds.ipps))) {
                    printerPort.setText("631");
                } else if (selection.equals(getString(StringIds.bjnp))) {
                    printerPort.setText("8611");
                } else if (selection.equals(getString(StringIds.wprt))) {
                    printerPort.setText("80");
                } else {
                    printerPort.setText("");
                }
                // Port and path are disabled for Star because its add branch uses only the host
                // and the name.
                printerPort.setEnabled(!selection.equals(getString(StringIds.star)));
                printerPath.setEnabled(!selection.equals(getString(StringIds.star)));
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Continue starts the background add through onManualFormConfirmed; Cancel just closes the
        // form.
        new AlertDialog.Builder(requireContext())
            .setTitle(StringIds.add_printer)
            .setView(prompt)
            .setPositiveButton(StringIds.continue_, (dialog, which) -> onManualFormConfirmed(printerName, printerType, printerHost, printerPort, printerPath, dialog, which))
            .setNegativeButton(StringIds.cancel, null)
            .show();
    }

    /**
     * Builds the "nothing found" message from a hint chosen by connection kind (Wi-Fi Direct
     * shares the Bluetooth hint), with the try-again text passed in as the hint's format argument.
     */
    private void showSearchFailureDialog() {
        int hintId;
        switch (printerType) {
            case WIFI:
                hintId = StringIds.search_problem_hint_wifi;
                break;
            case BLUETOOTH:
            case WIFIDIRECT:
                hintId = StringIds.search_problem_hint_bluetooth;
                break;
            case USB:
                hintId = StringIds.search_problem_hint_usb;
                break;
            default:
                hintId = 0;
        }
        // Shown only while the fragment is visible, so a search that ends after the user left adds
        // no dialog.
        if (isVisible()) {
            new AlertDialog.Builder(hostActivity)
                .setMessage(getString(StringIds.search_problem) + "\n\n" + getString(hintId, getString(StringIds.try_again)))
                .setPositiveButton(StringIds.continue_, null)
                .show();
        }
    }

    /**
     * The list and empty view are updated only while the host activity is alive and the list
     * exists. isEmpty holds only when no search is running and no printers were found, and the
     * empty view also needs the progress view to be gone; for example, startSearch passes true,
     * which hides the empty view and shows the list.
     */
    private void setEmptyVisibility(boolean searchInProgress) {
        if (hostActivity != null && (!hostActivity.isFinishing()) && foundPrinters != null) {
            boolean isEmpty = !searchInProgress && foundPrinters.size() == 0;
            emptyView.setVisibility((isEmpty && progressView.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
            listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Bound to the main looper, so sessions may send from any thread and the list and views are
     * still changed on the UI thread. Each case catches and logs its own exception, so
     * applyStatusText still runs after a failure, and codes not listed reach only applyStatusText.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 0 delivers the found printers, 2 ends the search, 3 carries an init result
            switch (msg.what) {

                case 0:
                    try {
                        foundPrinters.clear();
                        // The message carries the full current list, so the old contents are
                        // replaced rather than appended to.
                        foundPrinters.addAll((List)msg.obj);
                        listAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        logging.Log2.e(ex);
                    }
                    break;

                case 2:
                    try {
                        setEmptyVisibility(false);
                        if (foundPrinters.size() == 0) {
                            // The failure dialog appears only when the finished search found
                            // nothing.
                            showSearchFailureDialog();
                        }
                    } catch (Exception ex) {
                        logging.Log2.e(ex);
                    }
                    break;

                case 3:
                    try {
                        // The init result is handed to the host activity with code 0.
                        hostActivity.onInitResult(0, (InitResult)msg.obj);
                    } catch (Exception ex) {
                        logging.Log2.e(ex);
                    }
                    break;
            }
            // Runs for every message, after the list has been updated, so the count reflects the
            // new contents.
            applyStatusText(msg.what);
        }
    };

    /**
     * Checks isAdded because the handler can deliver after the fragment is detached. Code 0 only
     * updates the count; codes 2 and 3 also end the searching state by enabling the search button
     * and hiding the progress view.
     */
    private void applyStatusText(int what) {
        if (isAdded()) {
            // A null list counts as 0 found.
            int found = foundPrinters != null ? foundPrinters.size() : 0;
            switch (what) {
                case 0:
                    countText.setText(String.format(getResources().getString(StringIds.results_N), found));
                    break;
                case 2:
                case 3:
                    try {
                        searchButton.setEnabled(true);
                        progressView.setVisibility(View.GONE);
                        countText.setText(String.format(getResources().getString(StringIds.results_N), found));
                    } catch (Exception ex) {
                        logging.Log2.e(ex);
                    }
                    break;
            }
        }
    }

    /**
     * Entry point for the search button, onCreateView and the permission result; these never come
     * from a dialog, so the prerequisite check always runs for them.
     */
    private void startSearchFor(boolean force) {
        startSearchByType(force, false);
    }

    /**
     * For each kind, with no session it creates one bound to searchHandler, resets the UI and
     * starts discovery; with a session it reattaches searchHandler and rediscovers only when force
     * is true. isCallbackFromDialog skips checkWifiPrerequisites, and USB has no check at all. For
     * example, returning to the Wi-Fi screen calls this with force false, so the existing session
     * just reattaches and its results stay on screen.
     */
    private void startSearchByType(boolean force, boolean isCallbackFromDialog) {
        switch (printerType) {
            case WIFI:
                if (activeSearch == null) {
                    if (isCallbackFromDialog || checkWifiPrerequisites(force)) {
                        // The new session is kept in the static field, so it outlives this view.
                        activeSearch = ActivityPrinter.createWifiSession(searchHandler);
                        startSearch();
                        ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverWifi(activeSearch);
                    }
                } else {
                    activeSearch.attach(searchHandler);
                    if (force && (isCallbackFromDialog || checkWifiPrerequisites(force))) {
                        startSearch();
                        ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverWifi(activeSearch);
                    }
                }
                break;

            case BLUETOOTH:
                if (activeSearch == null) {
                    if (isCallbackFromDialog || checkWifiPrerequisites(force)) {
                        activeSearch = ActivityPrinter.createBluetoothSession(searchHandler);
                        startSearch();
                        ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverBluetooth(activeSearch);
                    }
                } else {
                    activeSearch.attach(searchHandler);
                    if (force && (isCallbackFromDialog || checkWifiPrerequisites(force))) {
                        startSearch();
                        ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverBluetooth(activeSearch);
                    }
                }
                break;

            case WIFIDIRECT:
                if (activeSearch == null) {
                    if (isCallbackFromDialog || checkWifiPrerequisites(force)) {
                        activeSearch = ActivityPrinter.createWifiDirectSession(searchHandler);
                        startSearch();
                        ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverWifiDirect(activeSearch);
                    }
                } else {
                    activeSearch.attach(searchHandler);
                    if (force && (isCallbackFromDialog || checkWifiPrerequisites(force))) {
                        activeSearch.attach(searchHandler);
                        startSearch();
                        ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverWifiDirect(activeSearch);
                    }
                }
                break;

            case USB:
                if (activeSearch == null) {
                    activeSearch = ActivityPrinter.createUsbSession(searchHandler);
                    startSearch();
                    ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverUsb(activeSearch);
                } else {
                    activeSearch.attach(searchHandler);
                    if (force) {
                        activeSearch.attach(searchHandler);
                        startSearch();
                        ((App)requireContext().getApplicationContext()).getDocumentEngine().discoverUsb(activeSearch);
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container means there is no parent to attach to, so no view is built.
        super.onCreateView(inflater, container, savedInstanceState);

        if (container == null) {
            return null;
        }

        // The cast requires the host activity to be an ActivityWithProgress; progress, errors and
        // results all go through it.
        hostActivity = (ActivityWithProgress)getActivity();

        rootView = inflater.inflate(LayoutIds.fragment_printer_details_nearby, container, false);

        listView = (ListView)rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);

        wifiAddButton = (Button)rootView.findViewById(IdRes.addPrinterButton);
        String addType = getConnectionKind();
        // "business" (the wizard's business step) shares the Wi-Fi mode. Any other kind than
        // these, bluetooth or wifidirect is treated as USB. Manual add is offered only in the
        // Wi-Fi mode, and only when the edition allows it.
        if ("wifi".equals(addType) || "business".equals(addType)) {
            printerType = ConnectionType.WIFI;
            if (((App)requireActivity().getApplication()).getEdition().isManualAddEnabled()) {
                wifiAddButton.setVisibility(View.VISIBLE);
                wifiAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add button opens a blank form: no name, no protocol chosen, no host,
                        // port or path.
                        showManualPrinterDialog(null, -1, null, null, null);
                    }
                });
            }
        } else if ("bluetooth".equals(addType)) {
            printerType = ConnectionType.BLUETOOTH;
        } else if ("wifidirect".equals(addType)) {
            printerType = ConnectionType.WIFIDIRECT;
        } else {
            printerType = ConnectionType.USB;
        }

        // The button caption names the kind of search it will run.
        searchButton = (Button)rootView.findViewById(IdRes.search_button);
        String buttonCaption = "";
        switch (printerType) {
            case WIFI:
                buttonCaption = getResources().getString(StringIds.search_wifi);
                break;
            case BLUETOOTH:
                buttonCaption = getResources().getString(StringIds.search_bluetooth);
                break;
            case WIFIDIRECT:
                buttonCaption = getResources().getString(StringIds.search_wifi_direct);
                break;
            case USB:
                buttonCaption = getResources().getString(StringIds.search_usb);
                break;
        }
        searchButton.setText(buttonCaption);

        // The button always forces a new search, even when a session already exists.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchFor(true);
            }
        });

        // activeSearch is reset to ActivityPrinter's session for this kind, which may be null, and
        // then startSearchByType creates a new one.
        switch (printerType) {
            case WIFI:
                activeSearch = ActivityPrinter.wifiSession;
                break;
            case BLUETOOTH:
                activeSearch = ActivityPrinter.bluetoothSession;
                break;
            case WIFIDIRECT:
                activeSearch = ActivityPrinter.wifiDirectSession;
                break;
            case USB:
                activeSearch = ActivityPrinter.usbSession;
                break;
        }
        progressView = rootView.findViewById(IdRes.ProgressBar_SearchServers1);
        countText = (TextView)rootView.findViewById(IdRes.serverCountText);
        emptyView = rootView.findViewById(IdRes.printerNotFound);

        // A new list is made for each created view; it is filled from the existing session's
        // printers, except for Wi-Fi Direct, whose results are dropped in onPause and not restored
        // here.
        foundPrinters = new ArrayList<>();
        listAdapter = new FoundPrintersAdapter(hostActivity, foundPrinters);
        listView.setAdapter(listAdapter);

        if (activeSearch != null) {
            if (printerType != ConnectionType.WIFIDIRECT) {
                foundPrinters.addAll(activeSearch.getPrinters());
            }
        }
        listAdapter.notifyDataSetChanged();
        // A new search is started only when the fragment is created fresh; after a restore the
        // handler is just reattached to the running session.
        if (savedInstanceState == null) {
            if (printerType == ConnectionType.BLUETOOTH ) {
                String[] perms;
                // On Android 12 and later Bluetooth scanning needs the scan and connect
                // permissions; before that it needs fine location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    perms = new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                } else {
                    perms = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
                }
                if (PermissionUtils.isGranted(requireContext(), perms)) {
                    startSearchFor(false);
                } else {
                    // Request code 34556 must match the case handled in onRequestPermissionsResult, which restarts the
                    // search once the permission is granted.
                    requestPermissions(perms, 34556);
                }
            } else if (printerType == ConnectionType.WIFIDIRECT ) {
                String perm;
                // On Android 13 and later Wi-Fi Direct discovery needs NEARBY_WIFI_DEVICES; before
                // that it needs fine location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perm = Manifest.permission.NEARBY_WIFI_DEVICES;
                } else {
                    perm = Manifest.permission.ACCESS_FINE_LOCATION;
                }
                if (PermissionUtils.isGranted(requireContext(), perm)) {
                    startSearchFor(false);
                } else {
                    requestPermissions(new String[] {perm}, 34556);
                }
            } else {
                // Wi-Fi and USB searches request no runtime permission here.
                startSearchFor(false);
            }
        } else if (activeSearch != null) {
            // Reattaching lets the running session report to this new view's handler.
            activeSearch.attach(searchHandler);
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted permissions start an unforced search; otherwise the rationale text matches what
        // was asked for: the Bluetooth or Wi-Fi Direct permission on the versions that use them,
        // location in every other case.
        switch (requestCode) {
            case 34556:
                if (PermissionUtils.isGranted(requireContext(), permissions)) {
                    startSearchFor(false);
                } else if (printerType == ConnectionType.BLUETOOTH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    showPermissionRationale(permissions, StringIds.permission_bluetooth_request);
                } else if (printerType == ConnectionType.WIFIDIRECT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showPermissionRationale(permissions, StringIds.permission_wifi_direct_request);
                } else {
                    showPermissionRationale(permissions, StringIds.permission_location_request);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        // Wi-Fi Direct results are dropped on pause and the count is cleared, which matches
        // onCreateView not loading session results for this kind.
        if (printerType == ConnectionType.WIFIDIRECT) {
            foundPrinters.clear();
            listAdapter.notifyDataSetChanged();
            countText.setText("");
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Repeats the search prerequisites before selecting a printer. Only the "wifi" kind goes
        // through the location check here; "business" and every other kind except Bluetooth select
        // directly in the last branch.
        String addType = getConnectionKind();
        if ("wifi".equals(addType)) {
            if (!MenuConstants.isLocationEnabled(requireActivity()) && !MenuConstants.isLocationOptional(requireActivity())) {
                if (((App)requireActivity().getApplication()).getEdition().isLocationCheckEnabled()) {
                    // With a GPS provider on an edition that does not check GPS, the printer is
                    // selected with no prompt.
                    if (MenuConstants.hasGpsProvider(requireActivity()) && !((App)requireActivity().getApplication()).getEdition().isGpsCheckEnabled()) {
                        selectPrinter((PrinterInfo)foundPrinters.get(position));
                    } else if (MenuConstants.hasGpsProvider(requireActivity()) && MenuConstants.isGpsToggleAvailable(requireActivity())) {
                        if (((App)requireActivity().getApplicationContext()).getAppSettings().gpsPrompt.isEnabled()) {
                            View nw = View.inflate(requireContext(), LayoutIds.nw, null);
                            CheckBox nw_dont_show_this = (CheckBox)nw.findViewById(IdRes.nw_dont_show_this);
                            nw_dont_show_this.setOnCheckedChangeListener((buttonView, isChecked) -> onWifiCheckToggled(buttonView, isChecked));
                            new AlertDialog.Builder(requireContext())
                                .setView(nw)
                                .setMessage(StringIds.info_enable_gps)
                                .setPositiveButton(StringIds.create, (dialog, which) -> onPrinterPicked(position, dialog, which))
                                .setNegativeButton(StringIds.cancel, null)
                                .show();
                        } else {
                            selectPrinter((PrinterInfo)foundPrinters.get(position));
                        }
                    } else {
                        // No toggle available: the user is only told, and no printer is selected.
                        new AlertDialog.Builder(requireActivity())
                            .setMessage(StringIds.gps_disabled_in_ap_settings)
                            .setPositiveButton(StringIds.continue_, null)
                            .show();
                    }
                } else {
                    selectPrinter((PrinterInfo)foundPrinters.get(position));
                }
            } else {
                selectPrinter((PrinterInfo)foundPrinters.get(position));
            }
        } else if ("bluetooth".equals(addType)) {
            BluetoothAdapter ba = BluetoothAdapter_.get(requireContext());
            // A missing or disabled Bluetooth adapter blocks the selection and shows the enable
            // hint instead.
            if (ba != null && ba.isEnabled()) {
                selectPrinter((PrinterInfo)foundPrinters.get(position));
            } else {
                new AlertDialog.Builder(hostActivity)
                    .setMessage(StringIds.info_enable_bluetooth)
                    .setPositiveButton(StringIds.continue_, null)
                    .show();
            }
        } else {
            selectPrinter((PrinterInfo)foundPrinters.get(position));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
