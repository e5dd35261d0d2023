package com.qualevik.fido.client.sdk.state;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of authenticator/user statuses.
 */
public class StatusList implements Iterable<StatusEntry> {
	private final List<StatusEntry> items = new ArrayList<>();

	/**
	 * Gets the number of status entries in this list.
	 * 
	 * @return The status list count
	 */
	public int size() {
		return items.size();
	}

	/**
	 * Package-private, so only code in this package can fill the list.
	 */
	void add(StatusEntry statusEntry) {
		items.add(statusEntry);
	}

	/**
	 * Gets an iterator over the status items. Recommended use:
	 * <pre>	for (StatusEntry entry : statusList) {
	 *		...;
	 *	}</pre>
	 *
	 * @return An iterator
	 */
	@NonNull
	@Override
	public Iterator<StatusEntry> iterator() {
		return items.iterator();
	}

	/**
	 * An empty list prints as []. Each entry goes on its own indented line, for example [\n
	 * [entry]\n].
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append('[');

		if (items.size() == 0) {
			buf.append(']');

		} else {
			for (StatusEntry e : items) {
				buf.append("\n    [");
				buf.append(e.toString());
				buf.append(']');
			}

			buf.append("\n]");
		}

		return buf.toString();
	}
}
