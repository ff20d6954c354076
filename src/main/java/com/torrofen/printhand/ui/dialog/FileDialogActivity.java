/*
 * Builds a folder browser in code. A list shows the current folder's subfolders, sorted, with ".."
 * first when there is a parent. Tapping an entry moves into that folder, and Select returns the
 * folder shown and closes the activity.
 */
package com.torrofen.printhand.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrofen.printhand.R;

import java.io.File;
import java.util.Arrays;

/**
 * Picks a folder of the device's storage, for the Android versions that have no folder picker of
 * their own: the folders of the one shown (".." goes up), and Select returns the one shown, its
 * path as the result's data.
 */
public class FileDialogActivity extends AppCompatActivity {
	private static final String UP = "..";

	private File folder;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		// A height of zero with a weight of 1 lets the list fill the space above the Select
		// button.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Button select = new Button(this);
		select.setText(R.string.select);
		root.addView(select);
		setContentView(root);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			String name = adapter.getItem(position);
			// ".." moves to the parent folder. Any other name is taken as a subfolder of the
			// folder shown.
			show(UP.equals(name) ? folder.getParentFile() : new File(folder, name));
		});
		select.setOnClickListener(v -> {
			// The result data is the absolute path parsed as a Uri, so it carries no file scheme.
			setResult(RESULT_OK, new Intent().setData(Uri.parse(folder.getAbsolutePath())));
			finish();
		});
		// Browsing starts at external storage.
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File shown) {
		folder = shown;
		adapter.clear();
		// The storage root has no parent, so ".." is not offered there.
		if (shown.getParentFile() != null) {
			adapter.add(UP);
		}
		File[] folders = shown.listFiles(File::isDirectory);
		// listFiles gives null when a folder cannot be read, so only ".." is listed then.
		if (folders != null) {
			String[] names = new String[folders.length];
			for (int i = 0; i < folders.length; i++) {
				names[i] = folders[i].getName();
			}
			// Names sort in plain String order, so uppercase names come before lowercase ones.
			Arrays.sort(names);
			adapter.addAll(names);
		}
	}
}
