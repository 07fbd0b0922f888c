package loaders;

import com.torrofen.printhand.ui.PrintPreviewActivity;

import java.util.List;
import java.util.function.Consumer;

/**
 * Receives the attribute groups a printer session loaded (off the main thread) and hands them to
 * the preview screen, which applies them on its main thread and hides the progress named by key.
 */
public class AttributesLoadListener implements Consumer<Object> {

    private final PrintPreviewActivity activity;
    private final String key;
    private final boolean isInitial;

    public AttributesLoadListener(PrintPreviewActivity activity, String key, boolean isInitial) {
        this.activity = activity;
        this.key = key;
        this.isInitial = isInitial;
    }

    @Override
    public void accept(Object groups) {
        PrintPreviewActivity.postLoadedSettingsStatic$p(activity, key, isInitial, (List) groups);
    }
}
