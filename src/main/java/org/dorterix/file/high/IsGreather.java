package org.dorterix.file.high;

import org.dorterix.file.high.gist.Predicate;

/**
 * Matches the keys greater than a value.
 */
class IsGreather extends Predicate {
	byte[] value;

	IsGreather(final byte[] value) {
		// The array is kept by reference; changing it later changes what matches.
		this.value = value;
	}
}
