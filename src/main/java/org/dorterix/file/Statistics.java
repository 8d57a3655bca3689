/*
 * Declares a long counter for each byte-array key in one collection, read and written one key at a
 * time. It also reports whole-collection counts and page counts, including related totals read
 * through separate methods, and the collection can be deleted.
 */
package org.dorterix.file;

/**
 * A counter per key.
 */
public interface Statistics {
	public int getCollectionId();

	public long getCounter(byte[] key) throws FileAccessException, DatabaseException, FileOperationException;

	/**
	 * Setting a key's counter replaces its value instead of adding to it.
	 */
	public void setCounter(byte[] key, long count) throws FileAccessException, DatabaseException, FileOperationException;

	public void delete() throws FileAccessException, FileOperationException, DatabaseException;

	public long getCount() throws FileAccessException, DatabaseException, FileOperationException;

	public long getPageCount() throws FileAccessException, DatabaseException, FileOperationException;

	public long getRelatedCount() throws DatabaseException, FileAccessException, FileOperationException;

	public long getRelatedPageCount() throws DatabaseException, FileAccessException, FileOperationException;
}
