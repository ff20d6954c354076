/*
 * A checkable menu item with an icon, a title, an optional subtitle and an optional info button.
 * Its layout and backgrounds are picked by a type string through three static maps. The
 * constructor loads the colours and both backgrounds, inflates the layout for the type and shows
 * the unchecked look. setChecked then swaps between the two backgrounds and text colours, and
 * compareTo sorts items by an integer order given at construction.
 */
package app.printer.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.menu.colorIds;
import app.menu.drawableIds;
import app.menu.layoutIds;
import app.menu.viewIds;
import app.ui.ThemeResources;

public class PrinterItemView extends LinearLayout implements Checkable, Comparable {

    /**
     * Maps each type to a layout resource, and the null key is the default when no type is given.
     * A type missing from this map yields null, and the intValue() call in the constructor then
     * throws a NullPointerException.
     */
    public static final Map layoutByType = new HashMap();
    public static final Map normalBackgroundByType;
    protected boolean checked;
    public static final Map checkedBackgroundByType;
    private Drawable checkedBackground;
    private ColorStateList checkedTextColor;
    private Drawable iconDrawable;
    private int order;
    private Drawable normalBackground;
    private ColorStateList normalTextColor;
    private String text;
    /**
     * Holds the subtitle colours as the layout defined them, captured on first use by setChecked
     * or setSubtitle so that unchecking can restore them.
     */
    private ColorStateList subtitleColor;
    private String type;

    static {
        layoutByType.put(null, layoutIds.layoutDefault);
        layoutByType.put("printer_dashboard", layoutIds.layoutPrinterDashboard);
        layoutByType.put("printer_type", layoutIds.layoutPrinterType);
        layoutByType.put("settings", layoutIds.layoutPrinterDashboard);
        normalBackgroundByType = new HashMap();
        normalBackgroundByType.put(null, drawableIds.itemBackground);
        normalBackgroundByType.put("printer_dashboard", drawableIds.itemBackground);
        normalBackgroundByType.put("printer_type", drawableIds.itemBackground);
        normalBackgroundByType.put("settings", drawableIds.itemBackground);
        checkedBackgroundByType = new HashMap();
        checkedBackgroundByType.put(null, drawableIds.itemBackgroundChecked);
        checkedBackgroundByType.put("printer_dashboard", drawableIds.itemBackgroundChecked);
        checkedBackgroundByType.put("printer_type", drawableIds.itemBackgroundChecked);
        checkedBackgroundByType.put("settings", drawableIds.itemBackgroundChecked);
    }

    public PrinterItemView(Context context, int icon, String text, String type) {
        super(context);
        // Focusable so the item can be reached with a keyboard or directional pad.
        setFocusable(true);
        setGravity(Gravity.CENTER_VERTICAL);
        normalTextColor = ThemeResources.loadColorStateList(context, colorIds.itemTextColor);
        checkedTextColor = ThemeResources.loadColorStateList(context, colorIds.itemTextColorChecked);
        this.type = type;
        // An icon id of 0 means no icon: nothing is loaded, and the icon view keeps whatever the
        // layout gave it.
        if (icon != 0) {
            iconDrawable = ThemeResources.loadDrawable(context, icon);
        }
        this.text = text;
        this.normalBackground = ThemeResources.loadDrawable(
                getContext(),
                (Integer) normalBackgroundByType.get(this.type));
        this.checkedBackground = ThemeResources.loadDrawable(
                getContext(),
                (Integer) checkedBackgroundByType.get(this.type));
        // Both backgrounds are resolved once here, so setChecked only switches between two
        // prepared drawables.
        setBackground(this.normalBackground);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(((Integer) layoutByType.get(this.type)).intValue(), this);
        if (iconDrawable != null) {
            ((ImageView) findViewById(viewIds.viewIcon)).setImageDrawable(iconDrawable);
        }
        if (this.text != null) {
            ((TextView) findViewById(viewIds.viewText)).setText(this.text);
        }
        ((TextView) findViewById(viewIds.viewText)).setTextColor(normalTextColor);
    }

    public PrinterItemView(Context context, int icon, String text, String type, int order) {
        this(context, icon, text, type);
        // The four-argument constructor leaves order at 0, so items built without an order sort
        // ahead of those with positive orders.
        this.order = order;
    }

    @Override
    public int compareTo(Object obj) {
        return compareOrder((PrinterItemView) obj);
    }

    public int compareOrder(PrinterItemView other) {
        // Sorts in ascending order: an item with order 1 compared with one of order 3 gives 1 - 3
        // = -2, so it sorts first.
        return order - other.order;
    }

    public ImageView getImageView() {
        return (ImageView) findViewById(viewIds.viewIcon);
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackground(checked ? checkedBackground : normalBackground);
        ((TextView) findViewById(viewIds.viewText)).setTextColor(
                checked ? checkedTextColor : normalTextColor);
        // Only some layouts have a subtitle. Unchecking restores the colour captured before the
        // first change.
        TextView subtitle = (TextView) findViewById(viewIds.viewSubtitle);
        if (subtitle != null) {
            if (subtitleColor == null) {
                subtitleColor = subtitle.getTextColors();
            }
            if (checked) {
                subtitle.setTextColor(checkedTextColor);
            } else {
                subtitle.setTextColor(subtitleColor);
            }
        }
    }

    public void setInfoClickListener(View.OnClickListener listener) {
        View button = findViewById(viewIds.viewInfoButton);
        // Layouts without an info button ignore the call. A null listener hides the button, and a
        // non-null one shows it.
        if (button == null) {
            return;
        }
        button.setOnClickListener(listener);
        button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setSubtitle(CharSequence subtitle) {
        TextView subtitleView = (TextView) findViewById(viewIds.viewSubtitle);
        if (subtitleView == null) {
            return;
        }
        // The view's colours are captured only once, and setChecked restores them on
        // uncheck.
        if (subtitleColor == null) {
            subtitleColor = subtitleView.getTextColors();
        }
        subtitleView.setText(subtitle);
        // A null or empty subtitle hides the view entirely, so it takes no space in the row.
        subtitleView.setVisibility(subtitle != null && subtitle.length() != 0 ? View.VISIBLE : View.GONE);
    }

    public void setText(String text) {
        this.text = text;
        ((TextView) findViewById(viewIds.viewText)).setText(this.text);
        findViewById(viewIds.viewText).invalidate();
    }

    @Override
    public void toggle() {
        // Routes through setChecked, so toggling also swaps the background and colours.
        setChecked(!checked);
    }
}
