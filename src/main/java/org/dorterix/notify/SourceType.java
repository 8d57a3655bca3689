package org.dorterix.notify;

/**
 * Some of the major elements of the database
 * 
 */
public enum SourceType {
	
	/**
	 * The repository in Source is indexed by ordinal, so the order and count of these constants
	 * set its slots.
	 */
	DISK_CACHE,
	DATABASE_FILE,
	ENGINE,
	SCHEMA,
	RUNTIME,
	SERVER;

}
