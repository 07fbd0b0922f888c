/*
 * Orders contacts ascending by alternative name, which ContactsCanvas uses for last-name sorting,
 * delegating the string comparison to the supplied comparator. Arguments that are not Contact
 * throw ClassCastException.
 */
package print.layout;

import java.util.Comparator;

import app.conversations.ContactList;

public final class LastNameComparator implements Comparator{
    final Comparator comparator;
    public LastNameComparator(Comparator comparator) {
        super();
        this.comparator = comparator;
    }
    @Override
    public final int compare(Object a, Object b) {
        Object value = a;
        String  str = ((ContactList.Contact) value).getAlternativeName();
        String  left = str;
        value = b;
        str = ((ContactList.Contact) value).getAlternativeName();
        value = str;
        return this.comparator.compare(left, value);
    }
}
