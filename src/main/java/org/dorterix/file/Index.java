package org.dorterix.file;

/**
 * A B-tree index of keys, each pointing to a record.
 */
public interface Index {
	public int getCollectionId();

	/**
	 * @return false if the key was not added, as a duplicate in a unique index
	 */
	public boolean insertKey(byte[] key, Bookmark pos) throws FileAccessException, DatabaseException, FileOperationException;

	public void deleteKey(byte[] key, Bookmark pos) throws FileAccessException, DatabaseException, FileOperationException;

	/**
	 * onResults is called once per match and may return false to stop the search.
	 */
	public void searchKey(byte[] key, ResultFound onResults) throws FileAccessException, DatabaseException, FileOperationException;
}
