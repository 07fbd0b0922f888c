/*
 * Maps printer, option and value objects to display strings by delegating to their own getters;
 * null options and values pass through as null.
 */
package util;

import android.content.Context;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrinterBase;

/** The text the option rows show for a printer option of the older print stack and for its values. */
public class OptionFormatter {

	/** The option's shown name; null for no option. */
	public static String formatName(Context context, Option option) {
		return option == null ? null : option.getName();
	}

	/** The value's shown name; null (no value shown) for no value. */
	public static String formatValue(Context context, OptionValue value) {
		return value == null ? null : value.getDisplayName();
	}

	/** The printer's shown name: its title. */
	public static String getPrinterName(Context context, PrinterBase printer) {
		// Unlike the option and value methods, this does not accept a null printer: getTitle is
		// called on it directly.
		return printer.getTitle();
	}

	/** The printer's shown description: its description, else the name of its driver. */
	public static String getPrinterDescription(Context context, PrinterBase printer) {
		String description = printer.getDescription();
		// An empty description counts as missing, so the driver's readable name is shown instead.
		return description != null && !description.isEmpty() ? description : printer.getDriverReadableName();
	}

	/** A paper size's shown name. */
	public static String getPaperName(Context context, OptionValue paper) {
		// Paper and resolution names take the same path as any option value, so a null value also
		// gives null.
		return formatValue(context, paper);
	}

	/** A print resolution's (printout mode's) shown name. */
	public static String getResolutionName(Context context, OptionValue resolution) {
		return formatValue(context, resolution);
	}
}
