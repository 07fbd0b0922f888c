/*
 * Collects the option sets a driver adds and hands them back by class; driverData carries the
 * driver's own state beside them.
 */
package options;

import java.util.ArrayList;
import java.util.List;

/** The options a driver offers, at most one per option class, in the order the driver added them. */
public class CapabilitiesSink {
    private final List<AttributeSet2> options = new ArrayList<>();

    /**
     * What a driver's fillOptions keeps for its own jobs beside the options (for example its model
     * name, its PPD file or its settings); only the driver that sets it reads it.
     */
    public Object driverData;

    public void add(AttributeSet2 option) {
        // A second set of the same class is still added, but get then always returns the earlier
        // one.
        options.add(option);
    }

    public <T extends AttributeSet2> T get(Class<T> type) {
        for (AttributeSet2 option : options) {
            // isInstance also matches subclasses, so asking for a base class returns the first set
            // of any subtype.
            if (type.isInstance(option)) {
                return type.cast(option);
            }
        }
        return null;
    }

    public List<AttributeSet2> getOptions() {
        // The live list is returned, so changes made through it change the sink.
        return options;
    }
}
