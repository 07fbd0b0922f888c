/*
 * Exposes the PDF renderer preference as a Choice, whose getValue and setValue go straight to
 * AppPreferences and whose options and default come from the renderer name list.
 */
package rendering;

import com.torrofen.printhand.AppPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * The rendering choices of the advanced settings page, kept in the app's preferences
 * ({@link AppPreferences}) where the built settings screen and the renderers read them.
 */
public class RenderingConfig {

    /** The library that draws PDF documents: one of {@link AppPreferences#getRendererNames()}. */
    public final Choice pdfLibrary;

    public RenderingConfig(final AppPreferences preferences) {
        // The Choice keeps no value of its own, so a change made through the preferences elsewhere
        // shows at the next getValue.
        pdfLibrary = new Choice() {
            @Override
            public String getValue() {
                return preferences.getPdfRenderer();
            }

            @Override
            public void setValue(String value) {
                preferences.setPdfRenderer(value);
            }
        };
    }

    /** One value out of the renderer names; the first name is the default. */
    public abstract static class Choice {
        public abstract String getValue();

        public abstract void setValue(String value);

        public String getDefault() {
            // Read from the list on each call; an empty list throws ArrayIndexOutOfBoundsException
            // here.
            return AppPreferences.getRendererNames()[0];
        }

        public List<String> getOptions() {
            return Arrays.asList(AppPreferences.getRendererNames());
        }
    }
}
