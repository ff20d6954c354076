/*
 * Gives one array resource id a static field in this package.
 */
package res;

import com.torrofen.printhand.R;

/**
 * Array ids used by the printer screens.
 */
public abstract class ArrayIds {
    public static int printer_readme_types = R.array.printer_readme_types;
}
