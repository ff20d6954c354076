/*
 * Shows the driver packs by default and switches the same ListView to search results while the
 * search field holds text. The activity-scoped DriversViewModel supplies the driver tree. Each
 * tree update and each text change reruns showResults, which swaps the adapter. found backs the
 * results adapter, so a tap maps its position to a driver. handleBackPressed lets the host clear a
 * search before leaving.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.torrofen.printhand.App;
import com.torrofen.printhand.DriverActivity;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.LibrariesAdapter;
import com.torrofen.printhand.ui.widget.LibraryInfo;
import com.torrofen.printing.drivers.Drivers;

import java.util.ArrayList;
import java.util.List;

import app.driver.DriverInfo;
import app.printing.PrinterManager;
import packs.PackManager;

/**
 * The drivers browser: the driver packs, each installed or removed from its row, and the drivers
 * of the catalogue whose names hold the words typed in the search field; a driver tapped opens.
 */
public class FragmentDriversBrowser extends Fragment {

	private EditText searchText;
	private ListView listView;
	private LibrariesAdapter packsAdapter;
	private Drivers.TreeBranch drivers;
	/**
	 * Kept in step with the results adapter: row i of that adapter is found.get(i), so the list
	 * must change only together with the adapter.
	 */
	private final List<DriverInfo> found = new ArrayList<>();

	/**
	 * The three flags are only stored in the arguments here; this class never reads them back.
	 */
	public static FragmentDriversBrowser newInstance(boolean pickMode, boolean isService, boolean embedded) {
		Bundle args = new Bundle();
		args.putBoolean("is_pick", pickMode);
		args.putBoolean("is_service", isService);
		args.putBoolean("embedded", embedded);
		FragmentDriversBrowser fragment = new FragmentDriversBrowser();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_drivers_browser, container, false);
		searchText = root.findViewById(R.id.search_text);
		listView = root.findViewById(android.R.id.list);

		PackManager packs = ((App) requireContext().getApplicationContext()).getLibraryLoader();
		List<LibraryInfo> items = new ArrayList<>();
		for (String pack : PrinterManager.DRIVER_PACKS) {
			// Each row gets the pack name as both its first and second value, the version, and
			// getEntryCode formatted as a short file-size string.
			items.add(new LibraryInfo(pack, pack, packs.getVersion(pack),
					Formatter.formatShortFileSize(requireContext(), packs.getEntryCode(pack))));
		}
		packsAdapter = new LibrariesAdapter((BaseActivity) requireActivity(), items);
		listView.setAdapter(packsAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// A tap opens a driver only while the results adapter is shown; taps on pack rows do
			// nothing here.
			if (parent.getAdapter() != packsAdapter) {
				DriverActivity.Companion.start(requireActivity(), found.get(position));
			}
		});

		// Scoped to the activity, so the tree is shared with the activity and survives this
		// fragment being recreated.
		DriversActivity.DriversViewModel model = new ViewModelProvider(requireActivity()).get(DriversActivity.DriversViewModel.class);
		model.getDrivers().observe(getViewLifecycleOwner(), tree -> {
			drivers = tree;
			showResults();
		});
		// Loads only when nothing has been loaded yet, so coming back to this screen does not
		// fetch the tree again.
		if (!model.isLoaded()) {
			model.loadDrivers(null);
		}
		searchText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				showResults();
			}
		});
		return root;
	}

	/** The packs while the search field is empty, else the drivers found. */
	private void showResults() {
		String query = searchText.getText().toString().trim();
		// Until the tree arrives, a typed query still shows the packs; the observer calls
		// showResults again once the tree loads.
		if (query.isEmpty() || drivers == null) {
			listView.setAdapter(packsAdapter);
			return;
		}
		found.clear();
		found.addAll(DriversActivity.searchDrivers(drivers, query));
		List<String> names = new ArrayList<>();
		for (DriverInfo driver : found) {
			names.add(driver.getName());
		}
		// Builds a new adapter on every change; names and found keep the same order, so positions
		// line up.
		listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
	}

	/** Back first clears a search; true when it did. */
	public boolean handleBackPressed() {
		// The null check covers a call made before onCreateView has run.
		if (searchText != null && searchText.length() > 0) {
			searchText.setText("");
			return true;
		}
		return false;
	}
}
