package menu;

import com.torrofen.printhand.R;

/**
 * View resource ids used by the printer screens.
 */
public abstract class viewIds {
    public static int viewIcon = R.id.view_icon;
    public static int viewSubtitle = R.id.view_subtitle;
    public static int viewTitle = R.id.view_title;
}
