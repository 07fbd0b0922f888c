/*
 * Adapts PrintPreviewActivity.postLoadedSettingsStatic to a raw Consumer. It binds the target
 * activity, tag and enabled flag when built and forwards each accepted value as a List.
 */
package app.menu;

import com.torrofen.printhand.ui.PrintPreviewActivity;

import java.util.List;
import java.util.function.Consumer;

public final class ListConsumer implements Consumer {
    public final boolean enabled;
    public final String tag;
    public final PrintPreviewActivity target;

    public ListConsumer(final PrintPreviewActivity printPreviewActivity, final String tag, final boolean enabled) {
        this.target = printPreviewActivity;
        this.tag = tag;
        this.enabled = enabled;
    }

    @Override
    public final void accept(final Object o) {
        // The raw cast throws ClassCastException if the accepted value is not a List.
        PrintPreviewActivity.postLoadedSettingsStatic(this.target, this.tag, this.enabled, (List)o);
    }

}
