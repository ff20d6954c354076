/*
 * Shows a file-browsing pane with storage-device tiles, filter tiles and a search field, and hosts
 * a FragmentExplorer child in files_list. The chosen device, path, filter index and filter text
 * live in static fields, so they outlive any one instance of this fragment. Every selection goes
 * through openExplorer, which merges its arguments into those statics, syncs the toolbar and
 * captions, and swaps in a new explorer. onActivityCreated settles the device, binds the toolbar
 * and asks for read-storage permission. onResume reloads devices and registers a media receiver,
 * which onPause unregisters, so mount and eject broadcasts refresh the device list while the
 * fragment is resumed.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentDeviceAndFilter;
import com.torrofen.printhand.ui.widget.BucketTileView;

import java.util.ArrayList;
import java.util.Iterator;

import logging.ErrorLogger;
import util.PermissionUtils;
import util.StorageDevice;
import util.StorageDevices;

public class FragmentDetailsFiles
  extends FragmentDetails
{
  ActivityWithProgress activity;
  FragmentExplorer explorer;

  View rootView;
  ArrayList<BucketTileView> deviceButtons;
  ArrayList<BucketTileView> filterButtons;
  View searchButton;
  EditText searchText;
  boolean usePopupMode;
  public static String filterText = "";
  public static ArrayList<StorageDevice> devices;
  public static StorageDevice device;
  public static String path;
  public static int filterIndex;
  private View.OnKeyListener searchKeyListener;
  private TextView.OnEditorActionListener searchEditorListener;
  private View.OnClickListener searchClickListener;
  private MediaReceiver mediaReceiver;
  boolean isLandscape;
  private String[] filterNames;

  public FragmentDetailsFiles()
  {
    this.searchKeyListener = new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // Enter key starts the search on release
        if (keyCode == 66)
        {
          if (event.getAction() == 1) {
            FragmentDetailsFiles.this.searchButton.performClick();
          }
          // Returning true for both the down and up events consumes Enter, so the search field
          // never handles it itself.
          return true;
        }
        return false;
      }
    };
    this.searchEditorListener = new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        // IME "search" action
        if (actionId == 3)
        {
          FragmentDetailsFiles.this.searchButton.performClick();
          return true;
        }
        return false;
      }
    };
    this.searchClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        try
        {
          View current = FragmentDetailsFiles.this.getView().findFocus();
          if (current != null)
          {
            // "input_method" is the InputMethodManager service name; closing the keyboard first
            // keeps it from covering the results.
            InputMethodManager imm = (InputMethodManager)FragmentDetailsFiles.this.getActivity().getApplicationContext().getSystemService("input_method");
            if (imm != null) {
              // Flag 2 is HIDE_NOT_ALWAYS, which leaves a keyboard the user opened explicitly on
              // screen.
              imm.hideSoftInputFromWindow(current.getWindowToken(), 2);
            }
          }
        }
        catch (Exception e)
        {
          ErrorLogger.e(e);
        }
        // Null device and path plus filter index -1 keep the current selection, so only the filter
        // text changes, taken from the search field.
        FragmentDetailsFiles.this.openExplorer(null, null, -1, FragmentDetailsFiles.this.searchText.getText().toString());
      }
    };
  }

  /**
   * Returns 0 only when filter index is 0 and the filter text is empty; any other mix gives 1.
   * Example: index 0 with "" gives 0, index 0 with "abc" gives 1, and index 2 with "" gives 1. The
   * mode picks the explorer type and whether the captions show.
   */
  private int resolveFragmentMode()
  {
    int mode = 1;
    if (filterIndex != 0) {
      return 1;
    }
    mode = filterText.length() == 0 ? 0 : 1;
    return mode;
  }

  private void loadDeviceButtons()
  {
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each tile fills the row width and wraps its
    // height.
    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -2);

    params.setMargins(10, 4, 10, 4);
    // Re-queries the storage devices each call and replaces the shared static list, so mounts and
    // ejects since the last call show up.
    devices = StorageDevices.getDevices(activity);

    View.OnClickListener deviceClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Tiles are matched to devices by display name, and picking a device resets the filter to
        // index 0 with empty search text.
        String deviceName = ((BucketTileView)v).getText();
        for (int i = 0; i < FragmentDetailsFiles.devices.size(); i++)
        {
          StorageDevice device = FragmentDetailsFiles.devices.get(i);
          if (device.name.equals(deviceName)) {
            FragmentDetailsFiles.this.openExplorer(device, device.getPath(), 0, "");
          }
        }
      }
    };
    LinearLayout deviceLayout = (LinearLayout)this.rootView.findViewById(R.id.files_toolbar_devices_holder);

    // Clears the old tiles from the layout before adding one tile per current device.
    deviceLayout.removeAllViews();

    for (StorageDevice device : devices)
    {
      BucketTileView deviceView = new BucketTileView(this.activity, 0, device.name, "files_device");
      deviceView.setLayoutParams(params);
      deviceLayout.addView(deviceView);
      this.deviceButtons.add(deviceView);

      deviceView.setOnClickListener(deviceClickListener);
    }
    // Needs the static device to be set, as onActivityCreated ensures before this runs.
    for (BucketTileView deviceView : this.deviceButtons) {
      deviceView.setChecked(deviceView.getText().equals(device.name));
    }
  }

  /**
   * Binds the landscape or portrait toolbar copy, since both are in the layout and only one is
   * visible.
   */
  private void setupToolbar(int orientation)
  {
    // 2 is Configuration.ORIENTATION_LANDSCAPE.
    this.isLandscape = (orientation == 2);

    View v = this.rootView.findViewById(R.id.files_toolbar_v);
    View h = this.rootView.findViewById(R.id.files_toolbar_h);
    if (this.isLandscape)
    {
      v.setVisibility(View.VISIBLE);
      h.setVisibility(View.GONE);
    }
    else
    {
      v.setVisibility(View.GONE);
      h.setVisibility(View.VISIBLE);
    }
    // searchButton and searchText are rebound to the visible copy, so the listeners and
    // openExplorer's setText act on the field the user sees.
    this.searchButton = this.rootView.findViewById(this.isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);

    this.searchButton.setOnClickListener(this.searchClickListener);

    this.searchText = ((EditText)this.rootView.findViewById(this.isLandscape ? R.id.item_search_text_v : R.id.item_search_text_h));
    // Carries the current filter text into the newly bound field, so it survives a rotation.
    this.searchText.setText(filterText);
    this.searchText.setOnEditorActionListener(this.searchEditorListener);
    this.searchText.setOnKeyListener(this.searchKeyListener);
  }

  private void registerMediaReceiver()
  {
    IntentFilter filter = new IntentFilter();
    // The media broadcasts carry file: data URIs, and a filter with no data scheme would not match
    // intents that have data.
    filter.addDataScheme("file");
    filter.addAction("android.intent.action.MEDIA_MOUNTED");
    filter.addAction("android.intent.action.MEDIA_EJECT");

    this.mediaReceiver = new MediaReceiver();
    this.activity.registerReceiver(this.mediaReceiver, filter);
  }

  /**
   * filterIndex must be a valid index into filterNames. Mode 0 hides both filter captions, while
   * the device caption always shows.
   */
  private void updateCaptions(int mode)
  {
    ((TextView)this.rootView.findViewById(R.id.files_caption_device)).setText(device.name);

    TextView tf = (TextView)this.rootView.findViewById(R.id.files_caption_textfilter);
    tf.setText(filterText);

    TextView tfi = (TextView)this.rootView.findViewById(R.id.files_caption_filter);
    tfi.setText(this.filterNames[filterIndex]);
    if (mode == 1)
    {
      tfi.setVisibility(View.VISIBLE);
      tf.setVisibility(View.VISIBLE);
    }
    else
    {
      tfi.setVisibility(View.GONE);
      tf.setVisibility(View.GONE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // With no container the fragment shows no view.
    if (container == null) {
      return null;
    }
    this.usePopupMode = isPopupMode();

    this.rootView = inflater.inflate(R.layout.fragment_details_files, container, false);
    this.rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

    View button1 = this.rootView.findViewById(R.id.files_toolbar_button_device);
    View button2 = this.rootView.findViewById(R.id.files_toolbar_button_filter);
    // In popup mode the device and filter buttons each open their own chooser. Otherwise the
    // device button opens the combined device-and-filter dialog and the filter button is hidden.
    button1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (FragmentDetailsFiles.this.usePopupMode)
        {
          FragmentDetailsFiles.this.showDeviceChooser();
        }
        else
        {
          FragmentDetailsFiles.this.showDeviceAndFilterDialog();
        }
      }
    });
    if (this.usePopupMode) {
      button2.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          FragmentDetailsFiles.this.showFilterChooser();
        }
      });
    } else {
      button2.setVisibility(View.GONE);
    }
    this.deviceButtons = new ArrayList();
    this.filterButtons = new ArrayList();

    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(10, 4, 10, 4);

    View.OnClickListener filterClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Changes only the filter index and keeps device, path and search text.
        FragmentDetailsFiles.this.openExplorer(null, null, ((Integer)v.getTag()).intValue(), null);
      }
    };
    // The position in this array is the filter index used everywhere; each tile stores its
    // position as a tag so one shared listener can read it back.
    this.filterNames = getResources().getStringArray(R.array.file_filters);
    LinearLayout filterLayout = (LinearLayout)this.rootView.findViewById(R.id.files_toolbar_filters_holder);
    for (int i = 0; i < this.filterNames.length; i++)
    {
      BucketTileView filterView = new BucketTileView(inflater.getContext(), 0, this.filterNames[i], "files_device");
      filterView.setLayoutParams(params);
      filterLayout.addView(filterView);
      this.filterButtons.add(filterView);
      filterView.setTag(Integer.valueOf(i));
      filterView.setOnClickListener(filterClickListener);
    }
    this.rootView.setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // Back key goes up within the device explorer
        if ((keyCode == 4) && (event.getAction() == 1) && ((FragmentDetailsFiles.this.explorer instanceof FragmentExplorerDevice)))
        {
          FragmentExplorerDevice explorerDevice = (FragmentExplorerDevice)FragmentDetailsFiles.this.explorer;
          if (!explorerDevice.isAtRoot()) {
            // Inside the tree, Back moves one folder up and returns goUp's result. At the root, or
            // for other explorer types, false lets the activity handle Back.
            return explorerDevice.goUp();
          }
        }
        return false;
      }
    });
    return this.rootView;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Pairs with the registration in onResume, which registers a new receiver each time.
    this.activity.unregisterReceiver(this.mediaReceiver);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // 34556 is the request code passed to requestPermissions in onActivityCreated.
    if (requestCode == 34556) {
      if (PermissionUtils.isGranted(requireContext(), permissions)) {
        selectFirstDevice();
      } else {
        showPermissionRationale(permissions, R.string.storage_access_required_to_print_files);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    loadDeviceButtons();
    // If the selected device is no longer in the reloaded list, falls back to the first device.
    // Index -1 and null text keep the filter.
    if (!devices.contains(device)) {
      openExplorer(devices.get(0), devices.get(0).getPath(), -1, null);
    }
    registerMediaReceiver();
  }

  @Override
  public void removeExplorerFragment()
  {
    Fragment explorerFragment = getChildFragmentManager().findFragmentById(R.id.files_list);
    if (explorerFragment != null)
    {
      FragmentExplorer explorer = (FragmentExplorer)explorerFragment;
      // Releases the explorer before it is removed from the child fragment manager.
      explorer.release();

      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      // Transition 0 is TRANSIT_NONE, so the removal is not animated.
      ft.setTransition(0);
      ft.remove(explorerFragment);
      ft.commit();
    }
  }

  /**
   * Reloads the device list and opens its first entry with the current filter kept. The list must
   * be non-empty because get(0) is used.
   */
  void selectFirstDevice()
  {
    loadDeviceButtons();

    StorageDevice device = devices.get(0);
    openExplorer(device, devices.get(0).getPath(), -1, null);
  }

  /**
   * Null device, path or text and a negative filterIndex each mean "keep the current static
   * value". Example: openExplorer(null, null, 2, null) changes only filterIndex to 2. The path is
   * stored only in the static field; the new explorer receives just the mode.
   */
  public void openExplorer(StorageDevice device, String path, int filterIndex, String filterText)
  {
    // Returns without effect unless the activity is set, is not finishing and isAdded() holds, so no
    // transaction is committed in those states.
    if (this.activity == null) {
      return;
    }
    if (this.activity.isFinishing()) {
      return;
    }
    if (!isAdded()) {
      return;
    }
    if (device != null) {
      FragmentDetailsFiles.device = device;
    }
    if (path != null) {
      FragmentDetailsFiles.path = path;
    }
    if (filterIndex >= 0) {
      FragmentDetailsFiles.filterIndex = filterIndex;
    }
    if (filterText != null) {
      FragmentDetailsFiles.filterText = filterText;
    }
    this.searchText.setText(FragmentDetailsFiles.filterText);

    // Reads the static, not the parameter, so a null argument still labels the current device.
    String deviceName = FragmentDetailsFiles.device.name;

    TextView tv = (TextView)this.rootView.findViewById(R.id.files_toolbar_button_device).findViewById(R.id.files_toolbar_button_device_text);

    tv.setText(deviceName);
    Iterator localIterator = this.deviceButtons.iterator();
    while (localIterator.hasNext())
    {
      BucketTileView deviceView = (BucketTileView)localIterator.next();
      deviceView.setChecked(deviceView.getText().equals(deviceName));
    }

    View button = this.rootView.findViewById(R.id.files_toolbar_button_filter);

    // The filter caption sits in the device button when the filter button is hidden
    tv = (TextView)((button != null) && (button.getVisibility() == 0) ? button : this.rootView.findViewById(R.id.files_toolbar_button_device)).findViewById(R.id.files_toolbar_button_filter_text);

    tv.setText(this.filterNames[FragmentDetailsFiles.filterIndex]);
    for (BucketTileView filterView : this.filterButtons) {
      filterView.setChecked(((Integer)filterView.getTag()).intValue() == FragmentDetailsFiles.filterIndex);
    }
    // The mode is worked out from the merged statics after they are updated above.
    int mode = resolveFragmentMode();

    updateCaptions(mode);

    FragmentExplorer explorerFragment = (FragmentExplorer)getChildFragmentManager().findFragmentById(R.id.files_list);
    if (explorerFragment != null) {
      // The old explorer is released before the replace so it can free its resources.
      explorerFragment.release();
    }
    this.explorer = FragmentExplorer.newInstance(mode);
    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    ft.replace(R.id.files_list, this.explorer);
    // 4099 is TRANSIT_FRAGMENT_FADE.
    ft.setTransition(4099);
    ft.commit();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Rebinds the toolbar for the new orientation without recreating the view.
    setupToolbar(newConfig.orientation);
  }

  public void showDeviceAndFilterDialog()
  {
    // The dialog gets this fragment's id together with the current device name and filter index.
    DialogFragmentDeviceAndFilter dialog = DialogFragmentDeviceAndFilter.newInstance(getId(), device.name, filterIndex);
    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
  }

  public void showDeviceChooser()
  {
    // deviceNames follows the order of devices, so the chosen item index maps straight back to
    // devices.get(item).
    int length = devices.size();
    String[] deviceNames = new String[length];
    for (int i = 0; i < length; i++) {
      deviceNames[i] = devices.get(i).name;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(getResources().getString(R.string.choose_device));
    builder.setItems(deviceNames, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int item)
      {
        StorageDevice device = FragmentDetailsFiles.devices.get(item);
        // As with the device tiles, choosing a device here resets the filter to 0 and the text to
        // "".
        FragmentDetailsFiles.this.openExplorer(device, device.getPath(), 0, "");
      }
    }).show();
  }

  public void showFilterChooser()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(R.string.choose_filter);
    builder.setItems(this.filterNames, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int item)
      {
        // The item index matches the filterNames position, the same index the filter tiles carry
        // as tags.
        FragmentDetailsFiles.this.openExplorer(null, null, item, null);
      }
    }).show();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    this.activity = ((ActivityWithProgress)getActivity());
    // A static device may be left over from an earlier instance; it is kept only if isSame matches
    // it to an entry in the fresh list.
    devices = StorageDevices.getDevices(this.activity);

    boolean existingDevice = false;
    if (device != null) {
      for (StorageDevice d : devices) {
        if (d.isSame(device)) {
          existingDevice = true;
        }
      }
    }
    if ((device == null) || (!existingDevice))
    {
      // Otherwise the first device and its path become the selection.
      device = devices.get(0);
      path = devices.get(0).getPath();
    }
    // Must run before openExplorer, which writes to searchText and reads toolbar views.
    setupToolbar(getResources().getConfiguration().orientation);
    // With saved state, the child fragment manager restores the existing explorer, so no new one
    // is opened here.
    if (savedInstanceState == null) {
      openExplorer(null, null, -1, null);
    }
    // With permission already held the first device is opened at once; otherwise the result comes
    // back through onRequestPermissionsResult.
    if (PermissionUtils.isGranted(requireContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
      selectFirstDevice();
    } else {
      requestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE" }, 34556);
    }
  }

  /**
   * Registered in onResume and unregistered in onPause, so it only runs while the fragment is
   * resumed.
   */
  public class MediaReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every matched broadcast, mount or eject, reloads the device list and tiles.
      FragmentDetailsFiles.this.loadDeviceButtons();
      if ("android.intent.action.MEDIA_EJECT".equals(action)) {
        // On eject, a current device that is gone from the list is swapped for the first device,
        // and the filter index and text are kept.
        if (!FragmentDetailsFiles.devices.contains(FragmentDetailsFiles.device)) {
          FragmentDetailsFiles.this.openExplorer(FragmentDetailsFiles.devices.get(0), FragmentDetailsFiles.devices.get(0).getPath(), -1, null);
        }
      }
    }
  }
}
