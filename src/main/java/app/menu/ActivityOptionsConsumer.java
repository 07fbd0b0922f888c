/*
 * Adapts ActivityOptions.postApplyFrom to a raw Consumer. It binds the options, tag and enabled
 * flag when built and passes each accepted value on as a List.
 */
package app.menu;

import com.torrofen.printhand.ui.ActivityOptions;

import java.util.List;
import java.util.function.Consumer;

public final class ActivityOptionsConsumer implements Consumer {
    public final boolean enabled;
    public final ActivityOptions options;
    public final String tag;

    public ActivityOptionsConsumer(final ActivityOptions activityOptions, final String tag, final boolean enabled) {
        this.options = activityOptions;
        this.tag = tag;
        this.enabled = enabled;
    }

    @Override
    public final void accept(final Object o) {
        // The raw cast throws ClassCastException if the accepted value is not a List.
        ActivityOptions.postApplyFrom(this.options, this.tag, this.enabled, (List)o);
    }

}
