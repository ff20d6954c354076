/*
 * A list row showing a name and a badge image that appears only while the row is checked. The
 * layout is inflated into the row itself, and both child views are looked up once.
 */
package app.printer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.menu.dimenIds;
import app.menu.drawableIds;
import app.menu.layoutIds;
import app.menu.viewIds;

public class CheckableRowView extends LinearLayout {

    private boolean checked;
    private ImageView checkView;
    private TextView nameView;

    public CheckableRowView(Context context) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(layoutIds.layoutCheckableRow, this);
        setBackgroundResource(drawableIds.checkableRowBackground);
        // The minimum height comes from a shared dimension resource rather than a literal.
        setMinimumHeight((int) getResources().getDimension(dimenIds.listItemHeight));
        this.nameView = (TextView) findViewById(viewIds.viewTitle);
        this.checkView = (ImageView) findViewById(viewIds.viewBadge);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // GONE rather than INVISIBLE, so an unchecked row gives the badge no space.
        this.checkView.setVisibility(this.checked ? View.VISIBLE : View.GONE);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }
}
