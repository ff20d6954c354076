/*
 * Gives the footer height dimension's generated id a static name outside R.
 */
package common;

import com.torrofen.printhand.R;

/**
 * Dimension ids used by the print preview.
 */
public abstract class dimenIds {
    public static int previewFooterHeight = R.dimen.preview_footer_height;
}
