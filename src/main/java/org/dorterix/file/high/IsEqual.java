package org.dorterix.file.high;

import org.dorterix.file.high.gist.Predicate;

/**
 * Matches the keys equal to a value.
 */
class IsEqual extends Predicate {
	byte[] value;

	IsEqual(final byte[] value) {
		// The array is kept by reference; changing it later changes what matches.
		this.value = value;
	}
}
