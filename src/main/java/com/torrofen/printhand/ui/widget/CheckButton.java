/*
 * Checkable image view that keeps its own checked flag and swaps between checked and unchecked
 * images to match, with toggle routed through setChecked so the image follows the flag.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import resources.R;

public class CheckButton extends ImageView implements Checkable {
	
	private boolean checked;
	
	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Replaces any background given in layout attributes.
		setBackground(ContextCompat.getDrawable(this.getContext(), R.item_white));
		// No image is chosen here, so until setChecked is first called the view shows whatever the
		// layout supplied.
		this.checked = false;
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageResource(checked ? R.check_checked : R.check_unchecked);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
		
	}
}
