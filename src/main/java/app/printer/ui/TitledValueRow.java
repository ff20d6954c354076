/*
 * A row pairing a title with an optional value text, inflated from its own layout and given a
 * minimum height.
 */
package app.printer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.menu.drawableIds;
import app.menu.layoutIds;
import app.menu.viewIds;

public class TitledValueRow extends LinearLayout {

    TextView  nameView;
    TextView  valueView;

    public TitledValueRow(Context context, String name, String value) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(layoutIds.layoutTitledValue, this);
        setBackgroundResource(drawableIds.titledValueBackground);
        // Scales 56 by screen density to give a 56 dp minimum height; at density 2.0 that is 112
        // pixels.
        setMinimumHeight((int) (getResources().getDisplayMetrics().density * 56.0f));
        this.nameView = (TextView) findViewById(viewIds.viewTitle);
        this.nameView.setText(name);
        this.valueView = (TextView) findViewById(viewIds.viewValue);
        setValue(value);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }

    public void setValue(String value) {
        // A null value hides the value view and leaves only the title. The constructor routes
        // through here, so the initial value follows the same rule.
        this.valueView.setVisibility(value == null ? View.GONE : View.VISIBLE);
        this.valueView.setText(value);
    }
}
