// Stand-in for the StarIO SDK (Star Micronics, not served by any Maven repository).
package com.starmicronics.stario;

/** The printer state that a port reads at the start and the end of a checked block. */
public class StarPrinterStatus {
    /**
     * StarIO's own class has many more status fields.
     */
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}
