/*
 * Finds, replaces and inserts a single Extra in a raw list whose elements are either Extra values
 * themselves or kotlin Pairs whose second member is an Extra. asExtra unwraps both forms, so
 * findGroup and remove treat them alike. applyGroup and applyExtra first drop every Extra already
 * in the list and then append one, so calling them again replaces the entry rather than adding
 * another.
 */
package L1;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import options.AttributeSet2;

/**
 * Carries extra job settings (an Extra value) along a printer's option lists, in the same two
 * forms as AttributeHelper's marker: the value itself in a list of chosen values, or a pair
 * (values, value) in a list of option pairs.
 */
public final class ListUtils {
    /** Extra settings that are not one of the printer's options. */
    public static class Extra extends AttributeSet2.Attribute {
        public final Object value;

        public Extra(String name, Object value) {
            super(name);
            this.value = value;
        }
    }

    private ListUtils() {
    }

    /**
     * Anything that is not an Extra gives null, so plain option values and pairs with some other
     * second member are skipped.
     */
    private static Extra asExtra(Object element) {
        Object value = element instanceof Pair ? ((Pair) element).getSecond() : element;
        return value instanceof Extra ? (Extra) value : null;
    }

    /** The extra settings in the list, or null. */
    public static Object findGroup(List list) {
        // The first match in list order wins; any later Extra is ignored.
        for (Object element : list) {
            Extra extra = asExtra(element);
            if (extra != null) {
                return extra;
            }
        }
        return null;
    }

    /**
     * Same lookup as findGroup, so it works on either form of list.
     */
    public static Object extractExtra(List list) {
        return findGroup(list);
    }

    /** Puts the extra settings into a list of option pairs, replacing any there. */
    public static void applyGroup(List list, Object group) {
        remove(list);
        // The pair's first member is a one-element list holding the same object, which matches the
        // (values, value) form.
        list.add(new Pair(Collections.singletonList(group), group));
    }

    /** Puts the extra settings into a list of chosen values, replacing any there. */
    public static void applyExtra(List list, Object extra) {
        remove(list);
        list.add(extra);
    }

    private static void remove(List list) {
        // Removes through the iterator so the list can change while it is walked; every Extra is
        // removed, not just the first.
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            if (asExtra(it.next()) != null) {
                it.remove();
            }
        }
    }
}
