/*
 * Wraps an activity's support action bar so screens can set the title and subtitle, toggle the up
 * arrow and add buttons to one shared row at the end of the bar. The row is built on the first
 * addButton and kept in the buttons field. Each later button is slotted in by the position stored
 * in its tag. setPrinter also records the printer with the app's document engine before showing
 * its name.
 */
package com.torrofen.printhand;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.core.Printer;

/**
 * The action bar of a screen as the option screens use it: its title, buttons added at the end
 * of the bar in order of position, the print service mode (the screen is then part of the
 * system print dialog, which handles going back) and the printer the screen works on.
 * A screen without an action bar keeps only its title.
 */
public class ActionBarController {
    private final AppCompatActivity activity;
    /**
     * Null until the first addButton on a screen with an action bar; every button of the screen
     * goes into this one row.
     */
    private LinearLayout buttons;

    public ActionBarController(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setTitle(CharSequence title) {
        activity.setTitle(title);
    }

    /** The height of the screen's action bar; 0 without one. */
    public int getHeight() {
        ActionBar bar = activity.getSupportActionBar();
        return bar == null ? 0 : bar.getHeight();
    }

    /** Adds a button with the text of titleRes; a lower position stands further left. */
    public void addButton(int position, int titleRes, View.OnClickListener listener) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar == null) {
            // Without an action bar the button is dropped and its listener never runs.
            return;
        }
        if (buttons == null) {
            buttons = new LinearLayout(activity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            bar.setCustomView(buttons, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
            bar.setDisplayShowCustomEnabled(true);
        }
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(titleRes);
        // The position stays on the button as its tag so later calls can compare against it.
        button.setTag(position);
        button.setOnClickListener(listener);
        int index = 0;
        // Skips every button whose position is not greater, so buttons with equal positions keep
        // the order they were added in. With positions 1 and 3 shown, adding 2 gives index 1,
        // between them.
        while (index < buttons.getChildCount() && (Integer) buttons.getChildAt(index).getTag() <= position) {
            index++;
        }
        buttons.addView(button, index);
    }

    /** In print service mode the bar offers no way up out of the screen. */
    public void setPrintServiceMode(boolean printServiceMode) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(!printServiceMode);
        }
    }

    /** Makes the printer the current one and names it under the title. */
    public void setPrinter(Printer printer) {
        ((App) activity.getApplication()).getDocumentEngine().setCurrentPrinter(printer);
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            // A null printer clears the subtitle.
            bar.setSubtitle(printer == null ? null : printer.getName());
        }
    }
}
