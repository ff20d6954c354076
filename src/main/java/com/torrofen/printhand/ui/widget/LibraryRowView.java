/*
 * Builds a vertical row from a name text, a details text and a button, all created in code, and
 * fills them from a LibraryInfo and the installed flag. The setters can update the row afterwards,
 * and button clicks go to the listener that setOnManageButtonClickListener registered.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.R;

/** A pack's row: its name and details, and a button that installs or removes it. */
public class LibraryRowView extends LinearLayout {
	private final TextView nameView;
	private final TextView detailsView;
	private final Button manageButton;

	public LibraryRowView(Context context, LibraryInfo info, boolean installed) {
		super(context);
		setOrientation(VERTICAL);
		nameView = new TextView(context);
		detailsView = new TextView(context);
		manageButton = new Button(context);
		addView(nameView);
		addView(detailsView);
		addView(manageButton);
		setName(info.getName());
		setDetails(info.getDescription(), info.getSize());
		setInstalled(installed);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	public void setDetails(String description, String size) {
		// Example: description "Fonts" and size "2 MB" show as "Fonts (2 MB)"; a null size shows
		// the description alone.
		detailsView.setText(size == null ? description : description + " (" + size + ")");
	}

	public void setInstalled(boolean installed) {
		// Only the button's label changes; what a click does is left to the listener.
		manageButton.setText(installed ? R.string.remove : R.string.install);
	}

	public void setOnManageButtonClickListener(View.OnClickListener listener) {
		manageButton.setOnClickListener(listener);
	}
}
