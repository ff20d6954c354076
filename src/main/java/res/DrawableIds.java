/*
 * Gives one drawable resource id a static field in this package.
 */
package res;

import com.torrofen.printhand.R;

/**
 * Drawable ids used by the older details screens.
 */
public abstract class DrawableIds {
    public static int button_background = R.drawable.button_background;
}
