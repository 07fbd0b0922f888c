package com.torrofen.printservice.core.scan;

import com.torrofen.printservice.Option;

/** An option of a scanning device, shown and chosen like a printer option. */
public interface ScanOption extends Option {
}
