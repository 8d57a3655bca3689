package org.dorterix.cache;

/**
 * <code>LockType</code> defines if a page lock is of type shared or exclusive
 */

public enum LockType {
	/**
	 * Shared lock type
	 */
	SHARED,
	/**
	 * Exclusive lock type
	 */
	EXCLUSIVE
}
