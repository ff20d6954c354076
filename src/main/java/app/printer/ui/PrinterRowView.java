/*
 * A list row for one printer: an icon, a styled title, a subtitle that hides when empty, and a
 * badge shown only for the selected printer. Child views are found once in the constructor, and
 * bind refills all of them, so one row can be reused for any printer.
 */
package app.printer.ui;

import kotlin.Pair;

import app.core.Printer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.menu.dimenIds;
import app.menu.drawableIds;
import app.menu.layoutIds;
import app.menu.viewIds;

import app.diagnostics.PrinterStyler;
import app.diagnostics.PrintOptionLabels;

public class PrinterRowView extends LinearLayout {
    LinearLayout badgeContainer;
    TextView     subtitleView;
    TextView     titleView;
    ImageView    iconView;

    public PrinterRowView(Context context) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layoutIds.layoutPrinterRow, this);
        this.titleView = (TextView) findViewById(viewIds.viewTitle);
        this.subtitleView = (TextView) findViewById(viewIds.viewDetail);
        this.iconView = (ImageView) findViewById(viewIds.viewIcon);
        this.badgeContainer = (LinearLayout) findViewById(viewIds.viewBadge);
        setMinimumHeight((int) getResources().getDimension(dimenIds.listItemHeight));
        setBackgroundResource(drawableIds.printerRowBackground);
    }

    public void bind(Printer printer, boolean selected) {
        this.iconView.setImageDrawable(
                PrintOptionLabels.iconFor(printer, getContext())
        );
        // The pair holds the title first and the subtitle second.
        Pair labels =
                PrintOptionLabels.describeJob(printer, getContext());
        this.titleView.setText((CharSequence) labels.getFirst());
        PrinterStyler.applyStyle(this.titleView, printer);
        this.subtitleView.setText((CharSequence) labels.getSecond());
        // 0 and 8 are View.VISIBLE and View.GONE, so an empty subtitle takes no space.
        this.subtitleView.setVisibility(this.subtitleView.getText().length() > 0 ? 0 : 8);
        // The badge container is visible only for the selected printer and gone otherwise.
        this.badgeContainer.setVisibility(selected ? 0 : 8);
    }
}
