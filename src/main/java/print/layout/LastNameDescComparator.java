/*
 * Orders contacts descending by alternative name by swapping the arguments before delegating. For
 * example, comparing "Adams" with "Brown" checks "Brown" against "Adams", so Brown sorts first.
 */
package print.layout;

import java.util.Comparator;

import app.conversations.ContactList;

public final class LastNameDescComparator implements Comparator{
    final Comparator comparator;
    public LastNameDescComparator(Comparator comparator) {
        super();
        this.comparator = comparator;
    }
    @Override
    public final int compare(Object a, Object b) {
        Object first = b;
        String  str = ((ContactList.Contact) first).getAlternativeName();
        String  left = str;
        Object second = a;
        str = ((ContactList.Contact) second).getAlternativeName();
        second = str;
        return this.comparator.compare(left, second);
    }
}
