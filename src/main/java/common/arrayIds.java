/*
 * Gives the page parity array's generated id a static name outside R.
 */
package common;

import com.torrofen.printhand.R;

/**
 * Array ids used by the print preview.
 */
public abstract class arrayIds {
    public static int pageParities = R.array.page_parities;
}
