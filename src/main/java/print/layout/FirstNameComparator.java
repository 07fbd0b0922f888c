/*
 * Orders contacts ascending by primary name, delegating the string comparison to the supplied
 * comparator, which ContactsCanvas sets to case-insensitive order. Both arguments are cast to
 * Contact, so any other type throws ClassCastException.
 */
package print.layout;

import java.util.Comparator;

import app.conversations.ContactList;

public final class FirstNameComparator implements Comparator{
    final Comparator comparator;
    public FirstNameComparator(Comparator comparator) {
        super();
        this.comparator = comparator;
    }
    @Override
    public final int compare(Object a, Object b) {
        Object value = a;
        String  str = ((ContactList.Contact) value).getPrimaryName();
        String  left = str;
        value = b;
        str = ((ContactList.Contact) value).getPrimaryName();
        value = str;
        return this.comparator.compare(left, value);
    }
}
