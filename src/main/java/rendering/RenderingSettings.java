/*
 * Exposes the PDF renderer preference as an editable choice. Reads and writes go straight to
 * AppPreferences. The choices and the default come from the same options array, so the default is
 * always that array's first entry.
 */
package rendering;

import com.torrofen.printhand.AppPreferences;

import java.util.Arrays;
import java.util.List;

/** The rendering settings as values to edit: the library that draws PDF pages. */
public class RenderingSettings {
    public final ChoiceValue pdfRenderingLibrary;

    public RenderingSettings(AppPreferences preferences) {
        pdfRenderingLibrary = new ChoiceValue(preferences);
    }

    /** One of the PDF renderers, kept in the app's preferences ("Automatic" when never chosen). */
    public static class ChoiceValue {
        private final AppPreferences preferences;

        ChoiceValue(AppPreferences preferences) {
            this.preferences = preferences;
        }

        public String getValue() {
            return preferences.getPdfRenderer();
        }

        public String getDefaultValue() {
            return AppPreferences.getPdfRendererOptions()[0];
        }

        public List<String> getValues() {
            // A fixed-size list backed by that array.
            return Arrays.asList(AppPreferences.getPdfRendererOptions());
        }

        public void setValue(String value) {
            preferences.setPdfRenderer(value);
        }
    }
}
