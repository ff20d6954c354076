package res;

import com.torrofen.printhand.R;

/**
 * Layout ids used by the options screen.
 */
public abstract class LayoutIds {
    public static int fragment_options = R.layout.fragment_options;
    public static int activitySplash = R.layout.activity_splash;
    public static int activityPagePreview = R.layout.activity_page_preview;
    public static int CONVERSATION_FRAGMENT = R.layout.fragment_email_conversation;
}
