/*
 * A single callback asking the screen to reload its options.
 */
package listeners;

/** A screen showing the printer's options; it reads and shows them again when told they changed. */
public interface OptionsListener {

	void refreshOptions();
}
