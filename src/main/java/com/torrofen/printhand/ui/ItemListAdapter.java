/*
 * Backs the transport dialog, with one checkable row per transport of the host's current printer
 * settings. The active transport is checked. Every method asks panelHost again for the list, so
 * positions always index the host's current list rather than a stored copy.
 */
package com.torrofen.printhand.ui;

import app.transport.Transport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.printer.ui.CheckableRowView;

	class ItemListAdapter extends BaseAdapter {
		final SettingsFragment.PanelHost panelHost;
		final SettingsFragment fragment;
		ItemListAdapter(SettingsFragment settingsFragment, SettingsFragment.PanelHost panelHost) {
			this.fragment = settingsFragment;
			this.panelHost = panelHost;
		}

		@Override
		public int getCount() {
			return panelHost.getPrintSettings().getTransports().size();
		}

		@Override
		public Object getItem(int position) {
			return panelHost.getPrintSettings().getTransports().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Other view types are not reused; they are replaced with a new CheckableRowView.
			CheckableRowView result = (convertView instanceof CheckableRowView) ? (CheckableRowView) convertView
					: new CheckableRowView(fragment.requireContext());
			result.setName(((Transport) panelHost.getPrintSettings().getTransports().get(position)).name);
			// The check uses reference equality: a row is checked only when its entry is the same
			// object as getTransport() returns.
			result.setChecked(panelHost.getPrintSettings().getTransports().get(position) == panelHost.getPrintSettings().getTransport());
			return result;
		}
	}
