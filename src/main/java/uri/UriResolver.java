/*
 * Finds a name to show for a URI, asking the content provider first and falling back to parts of
 * the URI itself.
 */
package uri;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** The name a document is shown and cached under, from the URI it was opened by. */
public final class UriResolver {
    private UriResolver() {
    }

    /**
     * A content URI gives the display name its provider reports; any other URI (or a provider
     * that reports none) gives the last segment of its path, and a URI without one its host.
     */
    public static String resolveDisplayName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A provider that returns no row or a null name falls through to the path.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                // A failed query is logged, and the path fallback is used.
                app.diagnostics.AppLog.error(e);
            }
        }
        String name = uri.getLastPathSegment();
        // With neither a path segment nor a host the result is the text "null", since
        // String.valueOf writes null that way.
        return name != null ? name : String.valueOf(uri.getHost());
    }
}
