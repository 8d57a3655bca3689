package org.dorterix.file.high;

import org.dorterix.file.high.gist.Predicate;

/**
 * Matches the keys lower than or equal to a value.
 */
class IsLessOrEqual extends Predicate {
	byte[] value;

	IsLessOrEqual(final byte[] value) {
		// The array is kept by reference; changing it later changes what matches.
		this.value = value;
	}
}
