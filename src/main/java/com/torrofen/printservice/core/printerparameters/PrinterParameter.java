package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.OptionValue;

/**
 * The value of one device parameter (a scan option of a SANE device), as the printer reads it
 * from and writes it to its device; {@link #getValue()} is the stored form.
 */
public interface PrinterParameter extends OptionValue {
}
