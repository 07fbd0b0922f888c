/*
 * Turns arrays of mail addresses into one comma-separated line, either names only for display or
 * full addresses. Null and empty entries are skipped, so no stray separators appear.
 */
package mailclient;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

/**
 * Mail addresses as text for the e-mail screens.
 */
public final class AddressFormatter {

	private AddressFormatter() {
	}

	/**
	 * The addresses by their names for reading: each one's personal name, else its address, joined
	 * by ", "; "" without any.
	 */
	public static String formatAddress(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		if (addresses != null) {
			for (Address address : addresses) {
				String text;
				// A nameless address falls back to its bare address, so one named and one unnamed
				// entry give the name, then the address.
				if (address instanceof InternetAddress) {
					InternetAddress internetAddress = (InternetAddress) address;
					text = internetAddress.getPersonal();
					if (text == null || text.length() == 0) {
						text = internetAddress.getAddress();
					}
				} else {
					// Other address types use their own toString.
					text = address != null ? address.toString() : null;
				}
				if (text == null || text.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(text);
			}
		}
		return sb.toString();
	}

	/**
	 * The addresses in full ("Name &lt;user@host&gt;", or just the address without a name), joined
	 * by ", "; "" without any.
	 */
	public static String formatAddresses(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		if (addresses != null) {
			for (Address address : addresses) {
				if (address == null) {
					continue;
				}
				// toUnicodeString keeps non-ASCII names readable, where toString would give them
				// in encoded form.
				String text = address instanceof InternetAddress
						? ((InternetAddress) address).toUnicodeString() : address.toString();
				if (text == null || text.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(text);
			}
		}
		return sb.toString();
	}
}
