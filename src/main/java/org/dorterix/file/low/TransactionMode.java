package org.dorterix.file.low;

/**
 * transaction mode
 *
 */
public enum TransactionMode {
	/**
	 * serializable transaction
	 */
	SERIALIZABLE, 
	/**
	 * transaction are validated to be read committed
	 */
	READ_COMMITTED, 
	/**
	 * transaction are executed on a snapshot of database
	 */
	SNAPSHOT, 
	
}
