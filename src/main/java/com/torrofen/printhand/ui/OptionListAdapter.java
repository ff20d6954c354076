/*
 * Backs the dialog for one driver option, with one checkable row per value. The value equal to the
 * option's current value is checked. Values in the fragment's disabled list, which refreshViews
 * fills from the selected paper size, are greyed out and reported as disabled.
 */
package com.torrofen.printhand.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.diagnostics.OptionLabelsKt;
import app.print.layout.DriverCatalog;
import app.printer.ui.CheckableRowView;

	class OptionListAdapter extends BaseAdapter {
		final DriverCatalog.DriverOption option;
		final SettingsFragment fragment;
		OptionListAdapter(SettingsFragment settingsFragment, 
				DriverCatalog.DriverOption option) {
			this.fragment = settingsFragment;
			this.option = option;
		}

		@Override
		public int getCount() {
			return option.getValues().length;
		}

		@Override
		public Object getItem(int position) {
			return option.getValues()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckableRowView result = (convertView instanceof CheckableRowView) ? 
					(CheckableRowView) convertView : new CheckableRowView(fragment.requireContext());
			// Labels are looked up by position, so they must match the order of getValues().
			result.setName(OptionLabelsKt.getOptionLabel(option, position, fragment.requireContext()));
			result.setChecked(option.getValues()[position].equals(option.getValue()));
			// isEnabled also controls how the row looks, so a disabled value looks dimmed as well
			// as refusing selection.
			result.setEnabled(isEnabled(position));
			return result;
		}

		@Override
		public boolean isEnabled(int position) {
			// The list view asks this before accepting a tap. The disabled list reflects the paper
			// size as of the last refreshViews call.
			return !SettingsFragment.getDisabledItems(fragment).contains(option.getValues()[position]);
		}
	}
