/*
 * Holds marker row types for browse lists; the private constructor stops the holder itself from
 * being instantiated.
 */
package com.torrofen.printhand.ui.widget;

/** Row kinds of the older browse lists that are neither a printer nor a server. */
public class ListRows {

    private ListRows() {
    }

    /** The first row of a list below the top level: goes one level up. */
    public static class ParentRow {
        @Override
        public String toString() {
            // List rows display toString, so this row shows "..".
            return "..";
        }
    }
}
