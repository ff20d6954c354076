/*
 * Shows the device's contacts in a multiple-choice list, lets the user mark them, and starts a
 * preview activity with the marked contact ids. Once READ_CONTACTS is granted, loadPreferences
 * reads the stored display options and calls reloadContacts, which starts an asynchronous query.
 * ContactsQueryHandler then gives the resulting cursor to the adapter and restores any saved list
 * position. Changed options arrive through applyDisplayOptions, which stores them, clears all
 * marks and queries again. The marked-count label and the mark-all button are refreshed after each
 * change of check state, and the button toggles between selecting and deselecting every row.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentDisplayOptions;
import com.torrofen.printhand.ui.widget.ContactsAdapter;

import helpers.ContactsQueryConfig;
import app.diagnostics.AppLog;
import util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

@SuppressWarnings("deprecation")
public class FragmentDetailsContacts extends FragmentDetails {

    /**
     * Token for the contacts query. reloadContacts cancels any operation still queued under it
     * before starting a new one.
     */
    private static final int QUERY_CONTACTS = 42;

    /**
     * Set in onCreateView. When true, the print button layout does not depend on orientation, and
     * configuration changes leave it alone.
     */
    boolean dualPane;

	private ListView listView;
	TextView markedText;
    ImageButton markAllButton;

	private ContactsAdapter adapter;

	private boolean sortOrderAvailable;
	private boolean displayOrderAvailable;

	/**
	 * Switched to the with-phones selection only when the stored with_phones flag is true.
	 */
	private String selection = ContactsQueryConfig.selectionDefault;
	private boolean withPhones;

	/**
	 * Defaults to 0 when ContactsQueryConfig reports the feature as available, otherwise -1. Only
	 * 0 and 1 choose an order clause.
	 */
	private int sortOrder;
	private int displayOrder;

	/**
	 * Stays null, leaving the order to the provider, until sortOrder is 0 or 1.
	 */
	private String orderByClause = null;
	/**
	 * Taken from the saved state and applied once in onQueryComplete, after rows exist to scroll
	 * to. It is then cleared, so later requeries keep the current position.
	 */
	private Parcelable listState = null;
	private boolean listFocused;

	private ContactsQueryHandler queryHandler;

	public static ExecutorService executor;

	private View rootView;

    /**
	 * Method sets visibility for FAB and attaches click listener to it.
	 * @param configOrientation
	 */

	private void updatePrintButton(int configOrientation) {

		boolean isLandscape = configOrientation == Configuration.ORIENTATION_LANDSCAPE;
		int button = 0;
		// Dual pane or landscape uses the button_print FAB and hides the print toolbar.
		// Single-pane portrait shows the toolbar's button_print_2 and hides button_print.
		if (dualPane || isLandscape) {
            button = R.id.button_print;
            rootView.findViewById(R.id.toolbar_print).setVisibility(View.GONE);
        } else {
            button = R.id.button_print_2;
            rootView.findViewById(R.id.toolbar_print).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
        }
		View fab = rootView.findViewById(button);
		fab.setVisibility(View.VISIBLE);
		// Set click listener for FAB.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityWithProgress host = (ActivityWithProgress) getActivity();
				String str = getResources().getString(R.string.processing);
				host.showProgress(str);
				// The checked-positions array can keep positions whose value is false after being
				// unchecked, so only true entries are copied. Example: {0:true, 3:false, 5:true}
				// allocates 3 slots, fills 2, and copyOf trims the array to length 2.
				SparseBooleanArray b = listView.getCheckedItemPositions();
				int[] data = new int[b.size()];
				int count = 0;
				Cursor cursor;
				for (int i = 0; i < b.size(); i++) {
					if (b.valueAt(i)) {
						cursor = adapter.getCursor();
						cursor.moveToPosition(b.keyAt(i));
						// Column 0 of the row at the checked position is parsed as an int id.
						// Integer.valueOf throws if the value is not numeric.
						data[count++] = Integer.valueOf(cursor.getString(0));
					}
				}
				data = Arrays.copyOf(data, count);
				host.hideProgress();
				if (data.length > 0) {
					Intent i = new Intent();
					i.setClass(getActivity(), ActivityPreviewContacts.class);
					i.putExtra("type", getType());
					i.putExtra("data", data);
					// Only displayOrder 1 sends true. Both 0 and -1 send false.
					i.putExtra("display_order", displayOrder == 1 ? true : false);
					startActivity(i);
				} else {
					Toast.makeText(getActivity(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Method displays number of marked contacts.
	 */

	private void updateMarkedCount() {
		try {
			if (markedText != null) {
				// Only true entries count. Example: {2:true, 4:false} gives 1.
				SparseBooleanArray b = listView.getCheckedItemPositions();
				int markedCount = 0;
				for (int i = 0; i < b.size(); i++) {
					if (b.valueAt(i)) {
						markedCount++;
					}
				}
				int contactsCount = listView.getCount();
				markedText.setText(String.format(getResources().getString(R.string.marked__of_), markedCount, contactsCount));

                // When every row is marked, the button deselects all; otherwise it selects all.
                // With an empty list, 0 equals 0, so the deselect listener is set while the icon
                // below stays the not-ok one.
                markAllButton.setOnClickListener(markedCount == contactsCount ? deselectAllListener : selectAllListener);
                boolean contactsAvailable = contactsCount != 0;
                if (contactsAvailable && markedCount == contactsCount) {
                    markAllButton.setImageResource(R.drawable.icon_ok3);
                } else {
                    markAllButton.setImageResource(R.drawable.icon_not_ok3);
                }

			}
		} catch (Exception e) {
			// Any failure is only logged, so the label keeps its previous text.
			AppLog.error(e);
		}
	}

    /**
     * Method parse user's preferences to display contacts list.
     */

	private void loadPreferences() {
		sortOrderAvailable = ContactsQueryConfig.isFeatureAvailable(getActivity(), ContactsQueryConfig.SORT_ORDER_KEY);
		displayOrderAvailable = ContactsQueryConfig.isFeatureAvailable(getActivity(), ContactsQueryConfig.DISPLAY_ORDER_KEY);

		SharedPreferences p = getActivity().getPreferences(0);
		withPhones = p.getBoolean("with_phones", false);
		// The -1 default applies only when nothing was stored before and the feature is
		// unavailable.
		sortOrder = p.getInt("sort_order", sortOrderAvailable ? 0 : -1);
		displayOrder = p.getInt("display_order", displayOrderAvailable ? 0 : -1);

        if (withPhones) {
			selection = ContactsQueryConfig.selectionWithPhones;
		}

		if (sortOrder == 0) {
			orderByClause = ContactsQueryConfig.SORT_ORDER_KEY;
		} else if (sortOrder == 1) {
			orderByClause = ContactsQueryConfig.ORDER_BY_LAST_NAME;
		}

		// Drops the adapter's cached photos and resets its photo count before the list is queried
		// again.
		if (adapter.photoCache != null) {
			adapter.photoCache.clear();
		}
		adapter.photoCount = 0;

		// Needs adapter and queryHandler, which onCreateView creates, so this must run after the
		// view exists. It is called from onActivityCreated and from the permission callback.
		reloadContacts();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a container no view is built, so adapter, listView and queryHandler stay null.
		if (container == null) {
			return null;
		}
		if (savedInstanceState != null) {
			// Kept until the first query completes, because the list is still empty at this point.
			listState = savedInstanceState.getParcelable("liststate");
			listFocused = savedInstanceState.getBoolean("focused");
		}

		dualPane = isDualPane();
		rootView = inflater.inflate(R.layout.fragment_details_contacts, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.findViewById(R.id.contacts_toolbar_button_display_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDisplayOptions();
            }
        });
        markedText = rootView.findViewById(R.id.text_marked);
        markAllButton = rootView.findViewById(R.id.button_mark_all);

        // Display contacts list.

		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		adapter = new ContactsAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new ContactItemClickListener());
		// Stops the ListView from saving its own state. onSaveInstanceState stores it under
		// liststate instead, and it is reapplied only after data has loaded.
		listView.setSaveEnabled(false);

		// Built here because it takes the activity's content resolver, so getActivity must be
		// non-null.
		queryHandler = new ContactsQueryHandler(this);

		int orientation = getResources().getConfiguration().orientation;
		updatePrintButton(orientation);

		return rootView;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Must match the request code passed to requestPermissions in onActivityCreated.
		if (requestCode == 34556) {
            // If granted, the first query starts through loadPreferences. Otherwise the
            // required-permission message is shown.
            if (PermissionUtils.isGranted(requireContext(), permissions)) {
				loadPreferences();
			} else {
				showPermissionsRequired(permissions, R.string.contacts_access_required_to_print_contacts);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the scroll position and focus that onCreateView reads back and onQueryComplete
		// applies.
		outState.putParcelable("liststate", listView.onSaveInstanceState());
		outState.putBoolean("focused", listView.hasFocus());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// In dual pane the chosen button does not depend on orientation, so nothing needs
		// changing.
		if (!dualPane) {
			updatePrintButton(newConfig.orientation);
		}
	}

	/**
	 * Sets user's preferences.
	 */
	public void applyDisplayOptions(boolean withPhones, int sortOrder, int displayOrder) {
		// If all three values match the current ones, nothing is saved, marks are kept and no
		// requery runs.
		if (this.withPhones != withPhones || this.sortOrder != sortOrder || this.displayOrder != displayOrder) {
			this.withPhones = withPhones;
			this.sortOrder = sortOrder;
			this.displayOrder = displayOrder;

			SharedPreferences p = getActivity().getPreferences(0);
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("with_phones", withPhones);
			editor.putInt("sort_order", sortOrder);
			editor.putInt("display_order", displayOrder);
			// commit writes the preferences synchronously before the requery starts.
			editor.commit();

			// Unlike loadPreferences, this resets the selection in both directions.
			if (withPhones) {
				selection = ContactsQueryConfig.selectionWithPhones;
			} else {
				selection = ContactsQueryConfig.selectionDefault;
			}

			// For any sortOrder other than 0 or 1, the previous orderByClause is kept.
			if (sortOrder == 0) {
				orderByClause = ContactsQueryConfig.SORT_ORDER_KEY;
			} else if (sortOrder == 1) {
				orderByClause = ContactsQueryConfig.ORDER_BY_LAST_NAME;
			}

			if (listView != null) {
				// Marks are cleared before reloading because checked positions would point at rows
				// of the old result.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
			}

			reloadContacts();
			updateMarkedCount();
		}
	}

    /**
     * Helper method that return display order.
     * @return int
     */

    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Helper method that return sort order (by full name or last name)
     * @return int
     */

    public int getSortOrder () {
        return sortOrder;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Check read contacts permission.

        if (PermissionUtils.isGranted(requireContext(), "android.permission.READ_CONTACTS")) {
			loadPreferences();
		} else {
			requestPermissions(new String[] {"android.permission.READ_CONTACTS"},
					34556);
		}
	}

	/**
	 * Show DisplayOptions dialog to choose display contacts with phones or all contacts and choose sort and display order.
	 */

	public void showDisplayOptions() {
		DialogFragmentDisplayOptions.newInstance(
				getId(), withPhones, sortOrder, displayOrder
		).show(getActivity().getSupportFragmentManager(), "dialog");
	}

    /**
     * Populates listView with contacts from content URI.
     */

	public void reloadContacts() {
		// The loading flag is cleared again in onQueryComplete.
		adapter.setLoading(true);
		queryHandler.cancelOperation(QUERY_CONTACTS);
		String projection[];
        // The display projection is used only when the display-order feature is available.
        if (displayOrderAvailable) {
			projection = ContactsQueryConfig.projectionDisplay;
		} else {
			projection = ContactsQueryConfig.projectionBasic;
		}
		Uri contentUri;
		contentUri = ContactsQueryConfig.contentUri;
		queryHandler.startQuery(QUERY_CONTACTS, null, contentUri, projection, selection, null, orderByClause);
	}

	/**
	 * Static, holding the fragment through a WeakReference, so a pending query does not keep the
	 * fragment reachable.
	 */
	private static class ContactsQueryHandler extends AsyncQueryHandler {

		protected final WeakReference<FragmentDetailsContacts> contactsRef;

		/**
		 * Creates a query handler bound to the given fragment.
		 */

		public ContactsQueryHandler(FragmentDetailsContacts f) {
			super(f.getActivity().getContentResolver());
			contactsRef = new WeakReference<>(f);
		}

		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final FragmentDetailsContacts contacts = contactsRef.get();

			// With no fragment, or when it is detached, nobody takes the cursor, so it is closed
			// here.
			if (contacts == null || contacts.isDetached()) {
				cursor.close();
			} else {
				// Rows exist only from this point, which is why the saved list state is restored
				// here and not in onCreateView.
				contacts.adapter.setLoading(false);
				contacts.adapter.changeCursor(cursor);
				if (contacts.listState != null) {
					contacts.listView.onRestoreInstanceState(contacts.listState);
					if (contacts.listFocused) {
						contacts.listView.requestFocus();
					}
					contacts.listFocused = false;
					contacts.listState = null;
				}

				// Refreshed because the row count behind the marked-of label has changed.
				contacts.updateMarkedCount();
			}
			if (contacts != null) {
				// Runs whenever the fragment is still referenced, even if it is detached; an empty
				// result hides the list.
				contacts.listView.setVisibility(contacts.adapter.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}
	}

	private class ContactItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			if (listView != null) {
				updateMarkedCount();
				// The ListView has already toggled the item before calling this listener. Setting
				// it to its own state leaves the mark unchanged, and the count read above already
				// includes the click.
				listView.setItemChecked(position, listView.isItemChecked(position));
                // On API 24 and higher, the adapter is notified so rows redraw with their new
                // check state.
                if (Build.VERSION.SDK_INT >= 24) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	private View.OnClickListener selectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listView != null) {
				// Marks positions 0 to getCount minus 1, then refreshes the label, which also
				// switches the button to its deselect listener.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				updateMarkedCount();
			}
		}
	};

	private View.OnClickListener deselectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listView != null) {
				// Unmarks every row. Afterwards the label shows 0 marked and the button selects
				// all again.
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
				updateMarkedCount();
			}
		}
	};
}
