/*
 * Static copies of the resource ids for the driver-kind name and value arrays, taken from R.
 */
package app.menu;

import com.torrofen.printhand.R;

/**
 * Array ids used by the add-printer screen.
 */
public abstract class arrayIds {
    public static int driver_kind_names = R.array.driver_kind_names;
    public static int driver_kind_values = R.array.driver_kind_values;
}
