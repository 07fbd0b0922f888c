/*
 * Orders contacts descending by primary name by swapping the arguments before delegating. For
 * example, "alice" against "bob" compares "bob" to "alice", and the positive result places bob
 * first.
 */
package print.layout;

import java.util.Comparator;

import app.conversations.ContactList;

public final class  FirstNameDescComparator implements Comparator{
    final Comparator comparator;
    public FirstNameDescComparator(Comparator comparator) {
        super();
        this.comparator = comparator;
    }
    @Override
    public final int compare(Object a, Object b) {
        Object first = b;
        String  str = ((ContactList.Contact) first).getPrimaryName();
        String  left = str;
        Object second = a;
        str = ((ContactList.Contact) second).getPrimaryName();
        second = str;
        return this.comparator.compare(left, second);
    }
}
