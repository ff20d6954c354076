package menu;

import android.content.Context;
import android.net.Uri;

import com.torrofen.printhand.R;

import java.util.HashMap;
import java.util.Map;

/** The icon and title of each home screen source, and the name of a picked file. */
public final class UriResolver {
    public static final Map<String, Integer> MENU_ICONS = new HashMap<>();
    public static final Map<String, Integer> MENU_TITLES = new HashMap<>();

    static {
        put("scan", R.drawable.icon_scan, R.string.source_scan);
        put("files", R.drawable.icon_file, R.string.source_files);
        put("gallery", R.drawable.icon_gallery, R.string.source_gallery);
        put("web_pages", R.drawable.icon_web, R.string.source_web_pages);
        put("google_docs", R.drawable.icon_gdrive, R.string.source_google_docs);
        put("messages", R.drawable.icon_messages, R.string.source_messages);
        put("gmail", R.drawable.icon_gmail, R.string.source_gmail);
        put("emails", R.drawable.icon_emails, R.string.source_emails);
        put("contacts", R.drawable.icon_contacts, R.string.contacts_picker_title);
        put("calendar", R.drawable.icon_calendar, R.string.source_calendar);
        put("call_log", R.drawable.icon_call_log, R.string.source_call_log);
        put("facebook", R.drawable.icon_facebook, R.string.source_facebook);
        put("box", R.drawable.icon_box, R.string.source_box);
        put("dropbox", R.drawable.icon_dropbox, R.string.source_dropbox);
        put("skydrive", R.drawable.icon_skydrive, R.string.source_skydrive);
        put("clipboard", R.drawable.icon_clipboard, R.string.source_clipboard);
    }

    private UriResolver() {
    }

    private static void put(String id, int icon, int title) {
        MENU_ICONS.put(id, icon);
        MENU_TITLES.put(id, title);
    }

    /** The file's display name, as its provider reports it or from its path. */
    public static String getFileName(Context context, Uri file) {
        return uri.UriResolver.resolveDisplayName(context, file);
    }
}
