package org.dorterix.file.high;

import org.dorterix.file.high.gist.Predicate;

/**
 * Matches the keys greater than or equal to a value.
 */
class IsGreatherOrEqual extends Predicate {
	byte[] value;

	IsGreatherOrEqual(final byte[] value) {
		// The array is kept by reference; changing it later changes what matches.
		this.value = value;
	}
}
