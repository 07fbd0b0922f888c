/*
 * A set of items to prefetch, which Folder.fetch maps onto a Jakarta Mail fetch profile.
 */
package mailclient;

import java.util.EnumSet;
import java.util.Set;

/**
 * What {@link Folder#fetch} loads of the messages ahead of use: their flags, envelope (sender,
 * recipients, subject, date), structure, the text body ({@link Item#BODY_SANE}) or the whole body.
 */
public class FetchProfile {

	public enum Item {
		FLAGS,
		ENVELOPE,
		STRUCTURE,
		BODY_SANE,
		BODY
	}

	/**
	 * It is an EnumSet, so adding an item twice keeps it once.
	 */
	private final Set<Item> items = EnumSet.noneOf(Item.class);

	public void add(Item item) {
		items.add(item);
	}

	public boolean contains(Item item) {
		return items.contains(item);
	}

	/** Forgets every item added. */
	public void clear() {
		items.clear();
	}
}
