/*
 * A pseudo-printer row for the settings list that carries only a title, with the type constant as
 * its printer type.
 */
package common;

import com.torrofen.printservice.core.Printer;

/**
 * The last row of the settings' printer list: not a printer but the entry that opens the printer
 * setup; the list shows only its title.
 */
public class AddPrinterItem extends Printer {

    /** No printer type of the engine: the row is never selected or printed to. */
    public static final int TYPE_ADD_PRINTER = -1;

    public AddPrinterItem(String title) {
        super(TYPE_ADD_PRINTER);
        this.title = title;
    }
}
