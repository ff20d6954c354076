package app;

import com.torrofen.printhand.R;

/**
 * View resource ids used by the printer screens.
 */
public abstract class viewIds {
    public static int body = R.id.body;
    public static int image_view = R.id.image_view;
    public static int close_button = R.id.close_button;
    public static int title = R.id.title;
    public static int url_button = R.id.url_button;
}
