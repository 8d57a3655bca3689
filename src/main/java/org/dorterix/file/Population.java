/*
 * Declares a cursor over an unordered set of tuples. The move methods shift the cursor and return
 * a Bookmark for its new place. getCurrentTuple and getCurrentPos read the tuple and place the
 * cursor is on, and setCurrentPos moves it to a saved bookmark. addTuple adds a tuple of a given
 * type name, and attachStatistics links a Statistics collection to the population.
 */
package org.dorterix.file;

/**
 * An unordered collection of tuples.
 */
public interface Population {
	public void setCurrentPos(Bookmark pos) throws FileAccessException, DatabaseException, FileOperationException;

	public void delete() throws FileAccessException, FileOperationException, DatabaseException;

	public int getCollectionId();

	public Bookmark moveFirst() throws FileAccessException, DatabaseException, FileOperationException;

	public Bookmark moveNext() throws FileAccessException, DatabaseException, FileOperationException;

	public Bookmark moveLast() throws FileAccessException, DatabaseException, FileOperationException;

	public Bookmark movePrevious() throws FileAccessException, DatabaseException, FileOperationException;

	public Bookmark getCurrentPos();

	public Tuple getCurrentTuple();

	public Tuple addTuple(String type) throws DatabaseException, FileOperationException, FileAccessException;

	public void attachStatistics(Statistics toAttach);
}
