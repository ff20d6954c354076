/*
 * Fills the "more" menu with about, help, send feedback and tell others entries, trimmed by
 * feature flags. It maps a tapped position to an action on the host activity's actions object,
 * then closes the menu. With showExit the list becomes about, then exit; with only hideFeedback it
 * is just about. The click handler branches on the same flag, so its positions line up with the
 * entries that were built.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.torrofen.printhand.FeatureFlags;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.DetailsHost;
import com.torrofen.printhand.ui.widget.MenuAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class DialogFragmentMenuMore extends DialogFragmentMenu {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass inflates the layout and sets listView, which must exist before the
		// adapter is attached below.
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		
		ArrayList<String> list = new ArrayList<String>();
		Collections.addAll(list, getString(R.string.about),
				getString(R.string.help),
				getString(R.string.send_feedback),
				getString(R.string.let_others_know));

		if (FeatureFlags.showExit) {
			// Entries are removed by their displayed text, each call taking out the first equal
			// string, so this relies on the four labels being distinct.
			list.remove(getString(R.string.help));
			list.remove(getString(R.string.let_others_know));
			list.remove(getString(R.string.send_feedback));
			// Exit is appended last, leaving [about, exit], which matches cases 0 and 1 in the
			// showExit branch below.
			list.add(list.size(), getString(R.string.exit));
		}

		// With both flags set these removals find nothing left to remove. With hideFeedback alone
		// only about remains, so position 0 is the only one the non-exit branch can receive.
		if (FeatureFlags.hideFeedback) {
			list.remove(getString(R.string.help));
			list.remove(getString(R.string.let_others_know));
			list.remove(getString(R.string.send_feedback));
		}
		
		adapter = new MenuAdapter(getActivity(), list, true);
		listView.setAdapter((ListAdapter) adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (FeatureFlags.showExit) {
					switch (position) {
						// Each action casts the host activity to DetailsHost, so the menu must be
						// shown from an activity that implements it.
						case 0: ((DetailsHost)getActivity()).getActions().showAbout(); dismiss(); break;
						case 1: { //EXIT
							((DetailsHost) getActivity()).getActions().exitApp();
							dismiss();
						}
						break;
						default:
							dismiss();
					}
				} else {
					switch (position) {
						case 0: ((DetailsHost)getActivity()).getActions().showAbout(); dismiss(); break;
						case 1: ((DetailsHost)getActivity()).getActions().showHelp(); dismiss(); break;
						case 2: ((DetailsHost)getActivity()).getActions().sendFeedback(); dismiss(); break;
						case 3: ((DetailsHost)getActivity()).getActions().tellOthers(); dismiss(); break;
						// Any other position just closes the menu.
						default:
							dismiss();
					}
				}
			}
		});
		
		return contentView;
	}

}
