/*
 * Adds, finds and removes the single AUTO_PAPER marker in raw option lists. The marker is
 * recognised either as a list element or as the chosen half of a Pair.
 */
package x1;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import options.AttributeSet2;

/**
 * Rules over a printer's option lists. A list holds either chosen values (a job's attributes) or
 * option pairs (values, chosen value). The "auto paper" choice (pick the paper size from the
 * content, which re-sorts the sizes) travels in both kinds of list as the AUTO_PAPER marker.
 */
public final class AttributeHelper {
    /** The marker value of the auto paper choice. */
    public static final class AutoPaper extends AttributeSet2.Attribute {
        /**
         * Private, so AUTO_PAPER is the only instance and the == tests below are enough.
         */
        private AutoPaper() {
            super("auto_paper");
        }
    }

    public static final AutoPaper AUTO_PAPER = new AutoPaper();

    private AttributeHelper() {
    }

    /** The key of the option a value belongs to: one key per option class. */
    public static String getKey(AttributeSet2.Attribute attribute) {
        // Values of the same class map to one key, so a key names the option, not the value.
        return attribute.getClass().getName();
    }

    private static boolean isMarker(Object element) {
        // A list of chosen values holds the marker itself; a list of option pairs holds a Pair
        // whose second element is the marker.
        return element == AUTO_PAPER || element instanceof Pair && ((Pair) element).getSecond() == AUTO_PAPER;
    }

    public static boolean isAutoPaper(List list) {
        for (Object element : list) {
            if (isMarker(element)) {
                return true;
            }
        }
        return false;
    }

    public static boolean needsSorting(List list) {
        return isAutoPaper(list);
    }

    public static boolean needsRefresh(List list) {
        return isAutoPaper(list);
    }

    /** Turns the choice on or off in a list of chosen values. */
    public static void setAutoPaper(List list, boolean on) {
        // Removing first keeps at most one marker, so turning the choice on twice adds it only
        // once.
        removeMarker(list);
        if (on) {
            list.add(AUTO_PAPER);
        }
    }

    /** Turns the choice on or off in a list of option pairs. */
    public static void sortValues(List list, boolean on) {
        removeMarker(list);
        if (on) {
            // The pair's value list is an immutable singleton that holds only the marker.
            list.add(new Pair(Collections.singletonList(AUTO_PAPER), AUTO_PAPER));
        }
    }

    private static void removeMarker(List list) {
        // The iterator's remove avoids ConcurrentModificationException; the list must support
        // removal.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            if (isMarker(it.next())) {
                it.remove();
            }
        }
    }
}
