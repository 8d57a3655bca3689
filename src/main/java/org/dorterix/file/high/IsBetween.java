package org.dorterix.file.high;

import org.dorterix.file.high.gist.Predicate;

/**
 * Matches the keys from a lower to an upper bound, both included.
 */
class IsBetween extends Predicate {
	byte[] from;
	byte[] to;

	IsBetween(final byte[] from, final byte[] to) {
		// Both bounds are kept by reference; changing the arrays later changes what matches.
		this.from = from;
		this.to = to;
	}
}
