/*
 * Backs the single-choice dialog for one option group, with one checkable row per value in the
 * group. The row for the group's current selection is checked. Each call reads the group's options
 * list directly, so the rows follow any change made to it.
 */
package com.torrofen.printhand.ui;

import options.AttributeOption;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.diagnostics.PrintOptionLabels;
import app.printer.ui.CheckableRowView;

	class ChoiceListAdapter extends BaseAdapter {
		final PrintPreviewActivity.OptionGroup optionGroup;
		final SettingsFragment fragment;
		ChoiceListAdapter(SettingsFragment settingsFragment, PrintPreviewActivity.OptionGroup optionGroup) {
			this.fragment = settingsFragment;
			this.optionGroup = optionGroup;
		}

		@Override
		public int getCount() {
			return optionGroup.options.size();
		}

		@Override
		public Object getItem(int position) {
			return optionGroup.options.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only when it is already a CheckableRowView; any other view
			// is replaced by a new row.
			CheckableRowView result = (convertView instanceof CheckableRowView) ? (CheckableRowView) convertView 
					: new CheckableRowView(fragment.requireContext());
			AttributeOption.OptionValue value = (AttributeOption.OptionValue) optionGroup.options.get(position);
			result.setName(PrintOptionLabels.optionLabel(value, fragment.requireContext()));
			// This is a reference comparison, so a row is checked only when it holds the same
			// object as the group's selected value.
			result.setChecked(value == optionGroup.selected);
			return result;
		}
	}
