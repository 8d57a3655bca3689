package org.dorterix.file.high;

import org.dorterix.file.high.gist.Predicate;

/**
 * Matches the keys lower than a value.
 */
class IsLess extends Predicate {
	byte[] value;

	IsLess(final byte[] value) {
		// The array is kept by reference; changing it later changes what matches.
		this.value = value;
	}
}
