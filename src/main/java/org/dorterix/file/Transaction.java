/*
 * Declares the transactional entry point to a file's collections. begin, commit and rollback
 * bracket the work, and startInstruction marks a step inside it. Each kind of collection (index,
 * population, statistics, bitmap) has a create method and a get method that reopens it by its
 * short collection id and temporary flag. Index, statistics and bitmap collections are created
 * with an owner id. getValidator exposes the rules that are checked on the populations when the
 * transaction commits.
 */
package org.dorterix.file;

import org.dorterix.OptionList;

/**
 * A transaction on the file, through which its collections are created and reached.
 */
public interface Transaction {
	public void begin() throws FileAccessException, DatabaseException, FileOperationException;

	public void commit() throws FileAccessException, DatabaseException, FileOperationException;

	public void rollback() throws FileAccessException, DatabaseException, FileOperationException;

	public void startInstruction() throws FileAccessException, DatabaseException, FileOperationException;

	/**
	 * @return the index, or null if the collection holds none
	 */
	public Index getIndex(short collectionId, boolean temporary) throws FileAccessException, DatabaseException, FileOperationException;

	/**
	 * When allowDuplicates is false the index is unique: Index.insertKey then returns false for a
	 * duplicate key instead of adding it.
	 */
	public Index createIndex(boolean temporary, short ownerId, String name, boolean allowDuplicates, OptionList options)
			throws FileAccessException, DatabaseException, FileOperationException;

	public Population getPopulation(short collectionId, boolean temporary) throws FileAccessException, DatabaseException, FileOperationException;

	public Population createPopulation(boolean temporary) throws FileAccessException, DatabaseException, FileOperationException;

	public Statistics getStatistics(short collectionId, boolean temporary) throws FileAccessException, DatabaseException, FileOperationException;

	public Statistics createStatistics(boolean temporary, String name, short ownerId)
			throws FileAccessException, DatabaseException, FileOperationException;

	/**
	 * Unlike getIndex, no null result is documented here.
	 */
	public Bitmap getBitmap(short collectionId, boolean temporary) throws FileAccessException, DatabaseException, FileOperationException;

	public Bitmap createBitmap(boolean temporary, String name, short ownerId)
			throws FileAccessException, DatabaseException, FileOperationException;

	/**
	 * Returns an int even though collection ids in this interface are shorts.
	 */
	public int getTransactionId();

	public Validator getValidator();
}
