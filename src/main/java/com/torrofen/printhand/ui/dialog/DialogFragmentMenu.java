/*
 * Base for drop-down menus drawn as a themed dialog whose list sits near a given point.
 * newInstance picks the subclass by type (1 gives the printers menu, any other value the "more"
 * menu) and stores the point and the screen width as arguments. onCreateView inflates the layout,
 * animates the list in and positions it from those arguments. Subclasses call it first and then
 * fill the adapter. A tap outside the list, the Back key or a configuration change closes the
 * menu.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.util.DisplayUtils;

public class DialogFragmentMenu extends DialogFragment {

	/**
	 * Together with the two fields below, set in onCreateView, so subclasses may use them only
	 * after calling super.onCreateView.
	 */
	protected BaseAdapter adapter;	
	protected ListView listView;
	protected View contentView;

	public static DialogFragmentMenu newInstance(int type, int x, int y, int width) {
		DialogFragmentMenu dialog;
		switch(type) {
			case 1: dialog = new DialogFragmentMenuPrinters(); break;
			default: dialog = new DialogFragmentMenuMore(); break;
		}

		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("x", x);
		args.putInt("y", y);
		args.putInt("screen_width", width);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only a fresh instance gets the dialog whose Back key dismisses it; a restored one falls
		// back to the default dialog.
		if (savedInstanceState == null) {
			Dialog dialog = new Dialog(getActivity(),R.style.Theme_SemiDialog) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dismiss();
						return true;
					default:
						return super.onKeyDown(keyCode, event);
					}
				}
			};
			return dialog;
		} else {
			return super.onCreateDialog(savedInstanceState);
		}
	}
	
	protected Animation createEnterAnimation() {
		return AnimationUtils.loadAnimation(getActivity(), R.anim.actionbar_dialog_enter);
	}
	
	/**
	 * Places the list through margins on its LinearLayout params. The left edge goes 8dp left of
	 * x, but it is clamped so the right edge ends at most 6dp past width. At density 1 with a
	 * 200px list, width 1080 and x 1000: newX is 992, and 992+200 exceeds 1086, so leftMargin
	 * becomes 1080-200+6 = 886. listView must already be inflated.
	 */
	public void positionMenu(int x, int y, int width) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams(); 
		int newX = x - DisplayUtils.dpToPx(8.0);
		if (newX + params.width > width + DisplayUtils.dpToPx(6.0)) {
			params.leftMargin = width - params.width + DisplayUtils.dpToPx(6.0); 
		} else {
			params.leftMargin = newX;			
		}
		params.topMargin = y;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		contentView = inflater.inflate(R.layout.actionbar_dialog, container, false);
		listView = (ListView) contentView.findViewById(android.R.id.list);
		// The root view fills the dialog, so taps that miss the list land here and close the menu.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		listView.startAnimation(createEnterAnimation());
		positionMenu(args.getInt("x"), args.getInt("y"), args.getInt("screen_width"));
		return contentView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any exception from dismissing is dropped so the configuration change still completes.
		try {
			dismiss();
		} catch (Exception e) {
		}
	}	
}
